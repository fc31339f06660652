/*
 * Passes every rating prompt event to analytics tracking; CompletedOrderActivity attaches this
 * listener to its prompt view.
 */
package com.dordario.clickdishes.ui.orders

import app.analytics.AnalyticsTracker
import com.github.stkent.amplify.tracking.interfaces.IEvent
import com.github.stkent.amplify.tracking.interfaces.IEventListener

internal object PromptEventListener : IEventListener {
    override fun notifyEventTriggered(event: IEvent) {
        AnalyticsTracker.trackFeedbackEvent(event)
    }
}
