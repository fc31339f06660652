// Stand-in for the feedback prompt library (com.github.stkent.amplify), which no registry serves:
// asks whether the user enjoys the app, then whether they will rate it (if yes) or send feedback
// (if no), reports every answer as a PromptInteractionEvent, and hides after the second answer.
package com.github.stkent.amplify.prompt

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.github.stkent.amplify.prompt.interfaces.IPromptView
import com.github.stkent.amplify.tracking.PromptInteractionEvent
import com.github.stkent.amplify.tracking.PromptInteractionEvent.USER_DECLINED_CRITICAL_FEEDBACK
import com.github.stkent.amplify.tracking.PromptInteractionEvent.USER_DECLINED_POSITIVE_FEEDBACK
import com.github.stkent.amplify.tracking.PromptInteractionEvent.USER_GAVE_CRITICAL_FEEDBACK
import com.github.stkent.amplify.tracking.PromptInteractionEvent.USER_GAVE_POSITIVE_FEEDBACK
import com.github.stkent.amplify.tracking.PromptInteractionEvent.USER_INDICATED_CRITICAL_OPINION
import com.github.stkent.amplify.tracking.PromptInteractionEvent.USER_INDICATED_POSITIVE_OPINION
import com.github.stkent.amplify.tracking.interfaces.IEventListener

/**
 * The question and button texts here are fixed English strings, and attrs goes only to
 * LinearLayout, whereas amplify's DefaultLayoutPromptView reads its texts from layout attributes
 * or a prompt configuration.
 */
class DefaultLayoutPromptView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), IPromptView {

    private val listeners = ArrayList<IEventListener>()
    private var promptListener: IEventListener? = null
    private val question = TextView(context)
    private val yes = Button(context).apply { text = "Yes" }
    private val no = Button(context).apply { text = "No" }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = GONE
        addView(question)
        addView(LinearLayout(context).apply {
            addView(no)
            addView(yes)
        })
    }

    fun addPromptEventListener(listener: IEventListener) {
        listeners.add(listener)
    }

    override fun showPrompt(listener: IEventListener) {
        promptListener = listener
        ask("Enjoying the app?", USER_INDICATED_POSITIVE_OPINION, USER_INDICATED_CRITICAL_OPINION)
        visibility = VISIBLE
    }

    private fun ask(text: String, yesAnswer: PromptInteractionEvent, noAnswer: PromptInteractionEvent) {
        question.text = text
        yes.setOnClickListener { answer(yesAnswer) }
        no.setOnClickListener { answer(noAnswer) }
    }

    private fun answer(event: PromptInteractionEvent) {
        when (event) {
            USER_INDICATED_POSITIVE_OPINION ->
                ask("Would you rate it in the store?", USER_GAVE_POSITIVE_FEEDBACK, USER_DECLINED_POSITIVE_FEEDBACK)
            USER_INDICATED_CRITICAL_OPINION ->
                ask("Would you tell us what to improve?", USER_GAVE_CRITICAL_FEEDBACK, USER_DECLINED_CRITICAL_FEEDBACK)
            else -> visibility = GONE
        }
        listeners.forEach { it.notifyEventTriggered(event) }
        promptListener?.notifyEventTriggered(event)
    }
}
