/*
 * Configures the Amplify rating library at startup and later shows its prompt at most once per
 * process; initAmplify has to run first, because showPromptIfNeeded only queries the shared
 * instance that initAmplify set up.
 */
package app.util

import android.app.Application
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wrapper for Amplify SDK.
 */
object AmplifyHelper {
    /**
     * Set by the first call that passes shouldPrompt and never cleared, even if promptIfReady then
     * shows nothing.
     */
    private val promptShown = AtomicBoolean(false)

    fun initAmplify(application: Application) {
        val amplify = com.github.stkent.amplify.tracking.Amplify.initSharedInstance(application)
        amplify.setPositiveFeedbackCollectors(com.github.stkent.amplify.feedback.GooglePlayStoreFeedbackCollector())
        amplify.setCriticalFeedbackCollectors(com.github.stkent.amplify.feedback.DefaultEmailFeedbackCollector("feedback@app.example"))
        amplify.applyAllDefaultRules()
    }

    fun showPromptIfNeeded(promptView: com.github.stkent.amplify.prompt.interfaces.IPromptView) {
        if (com.github.stkent.amplify.tracking.Amplify.getSharedInstance().shouldPrompt()) {
            // If the prompt hasn't already been displayed for this session:
            if (!promptShown.getAndSet(true)) {
                com.github.stkent.amplify.tracking.Amplify.getSharedInstance().promptIfReady(promptView)
            }
        }
    }

}
