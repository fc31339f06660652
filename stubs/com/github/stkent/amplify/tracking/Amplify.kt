// Stand-in for the feedback prompt library (com.github.stkent.amplify), which no registry serves:
// decides whether to prompt, remembers the user's answers, and hands the user who agrees to give
// feedback to the collectors (positive feedback to the store, critical feedback by email).
package com.github.stkent.amplify.tracking

import android.app.Application
import com.github.stkent.amplify.feedback.IFeedbackCollector
import com.github.stkent.amplify.prompt.interfaces.IPromptView
import com.github.stkent.amplify.tracking.interfaces.IEvent

/** The answers a prompt reports; each tracking key is the name. */
enum class PromptInteractionEvent : IEvent {
    USER_INDICATED_POSITIVE_OPINION,
    USER_INDICATED_CRITICAL_OPINION,
    USER_GAVE_POSITIVE_FEEDBACK,
    USER_GAVE_CRITICAL_FEEDBACK,
    USER_DECLINED_POSITIVE_FEEDBACK,
    USER_DECLINED_CRITICAL_FEEDBACK;

    override fun getTrackingKey() = name
}

class Amplify private constructor(private val application: Application) {
    private val preferences = application.getSharedPreferences("amplify", Application.MODE_PRIVATE)
    private var positiveCollectors: List<IFeedbackCollector> = emptyList()
    private var criticalCollectors: List<IFeedbackCollector> = emptyList()
    private var rulesApplied = false

    fun setPositiveFeedbackCollectors(vararg collectors: IFeedbackCollector): Amplify {
        positiveCollectors = collectors.toList()
        return this
    }

    fun setCriticalFeedbackCollectors(vararg collectors: IFeedbackCollector): Amplify {
        criticalCollectors = collectors.toList()
        return this
    }

    /**
     * From now on the user is not prompted again once they have given feedback, nor within a week
     * of declining to.
     */
    fun applyAllDefaultRules(): Amplify {
        rulesApplied = true
        return this
    }

    fun shouldPrompt(): Boolean = !rulesApplied ||
        !preferences.getBoolean(KEY_GAVE_FEEDBACK, false) &&
        System.currentTimeMillis() - preferences.getLong(KEY_DECLINED_AT, 0L) >= DECLINE_COOLDOWN_MS

    fun promptIfReady(promptView: IPromptView) {
        if (shouldPrompt()) promptView.showPrompt { onPromptEvent(it) }
    }

    private fun onPromptEvent(event: IEvent) {
        when (event) {
            PromptInteractionEvent.USER_GAVE_POSITIVE_FEEDBACK -> collect(positiveCollectors)
            PromptInteractionEvent.USER_GAVE_CRITICAL_FEEDBACK -> collect(criticalCollectors)
            PromptInteractionEvent.USER_DECLINED_POSITIVE_FEEDBACK,
            PromptInteractionEvent.USER_DECLINED_CRITICAL_FEEDBACK ->
                preferences.edit().putLong(KEY_DECLINED_AT, System.currentTimeMillis()).apply()
        }
    }

    private fun collect(collectors: List<IFeedbackCollector>) {
        preferences.edit().putBoolean(KEY_GAVE_FEEDBACK, true).apply()
        // The first collector that the device can open takes the feedback.
        collectors.firstOrNull { it.collectFeedback(application) }
    }

    companion object {
        private const val KEY_GAVE_FEEDBACK = "gave_feedback"
        private const val KEY_DECLINED_AT = "declined_at"
        private const val DECLINE_COOLDOWN_MS = 7 * 24 * 60 * 60 * 1000L
        private var sharedInstance: Amplify? = null

        @JvmStatic
        fun initSharedInstance(application: Application): Amplify =
            Amplify(application).also { sharedInstance = it }

        @JvmStatic
        fun getSharedInstance(): Amplify =
            sharedInstance ?: throw IllegalStateException("Amplify.initSharedInstance was not called")
    }
}
