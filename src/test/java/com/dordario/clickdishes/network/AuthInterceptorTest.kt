package com.dordario.clickdishes.network

import app.data.AppSession
import com.dordario.clickdishes.network.request.UpdateProfileRequest
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.shared.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {

    @Test
    fun callsCarryTheSessionsBearerToken() {
        val login = StandIn.logIn("13900000002")!!
        assertEquals(login.token, AppSession.Instance.session.token)

        val update = StandIn.Recorder<LoginResponse>()
        UserService.create().updateProfile(UpdateProfileRequest(name = "Ann")).subscribe(update)

        assertEquals(listOf("success"), update.calls)
        assertEquals("Ann", StandIn.server.state.customer(login.token).name)
    }

    @Test
    fun unauthorizedCallWithARevokedTokenLogsOutToSplash() {
        val login = StandIn.logIn("13900000003")!!
        StandIn.server.state.endSessions(login.customer!!.id)

        val update = StandIn.Recorder<LoginResponse>()
        UserService.create().updateProfile(UpdateProfileRequest(name = "Bob")).subscribe(update)
        assertEquals("failure -3", update.calls.last())

        // The token check runs on OkHttp's own thread.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started = app.nextStartedActivity
        val deadline = System.currentTimeMillis() + 5000
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            started = app.nextStartedActivity
        }
        assertEquals(SplashActivity::class.java.name, started?.component?.className)
        assertNull(AppSession.Instance.session.token)
    }
}
