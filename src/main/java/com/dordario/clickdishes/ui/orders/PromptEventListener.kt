package com.dordario.clickdishes.ui.orders

import app.analytics.AnalyticsTracker
import d.e.a.a.m.f.d_2
import d.e.a.a.m.f.f_2

/**
 * Sends every prompt event to analytics unchanged.
 */
internal object PromptEventListener : f_2 {
    override fun a(event: d_2) {
        AnalyticsTracker.trackFeedbackEvent(event)
    }
}
