/*
 * Checks where the splash sends a user: to LoginActivity with no customer in AppSession, to
 * HomeActivity once one is set.
 */
package com.dordario.clickdishes.ui.shared

import app.data.AppSession
import com.dordario.clickdishes.models.Customer
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun nextScreen(): String? {
        // Only create runs, so the splash must finish and start the next screen within onCreate;
        // the name comes from the intent's component, null for an implicit intent.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun aLoggedOutUserIsSentToLogin() {
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    @Test
    fun aLoggedInUserIsSentHome() {
        AppSession.setCustomer(Customer(3, "Bo", null, null, null, null, 0))
        assertEquals(HomeActivity::class.java.name, nextScreen())
    }
}
