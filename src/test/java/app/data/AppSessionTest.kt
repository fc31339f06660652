package app.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.dordario.clickdishes.models.Customer
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.response.LoginResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSessionTest {

    @Test
    fun loginLivesInThePreferencesAndIsReadBackInANewProcess() {
        val customer = Customer(7, "Ann", null, null, "ann@example.com", null, 0)
        object : NetworkObserver<LoginResponse>(false) {}.onSuccessDefaultActions(LoginResponse("token-7", "ann@example.com", customer))
        assertTrue(AppSession.Instance.isLoggedIn)

        // A new process has only the preference files: keep what they hold, end the session,
        // then put the files back as the next start would find them.
        val files = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
        val saved = files.all.toMap()
        AppSession.clear()
        assertFalse(AppSession.Instance.isLoggedIn())
        files.edit().apply { saved.forEach { (key, value) -> putString(key, value as String) } }.commit()

        assertTrue(AppSession.isLoggedIn)
        assertFalse(AppSession.isGuest)
        assertEquals(7, AppSession.getInstance().user.id)
        assertEquals("token-7", AppSession.Instance.session.token)
    }
}
