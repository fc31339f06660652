// Stand-in for the feedback prompt library (com.github.stkent.amplify), which no registry serves:
// a view that asks the user for feedback.
package com.github.stkent.amplify.prompt.interfaces

import com.github.stkent.amplify.tracking.interfaces.IEventListener

interface IPromptView {
    /** Shows the prompt and reports each answer to [listener] as well as to the view's own listeners. */
    fun showPrompt(listener: IEventListener)
}
