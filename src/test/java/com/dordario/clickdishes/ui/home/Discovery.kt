package com.dordario.clickdishes.ui.home

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.data.LocationManager
import com.dordario.clickdishes.models.Location
import com.dordario.clickdishes.network.StandIn
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Discovery tests start here: the stand-in backend, background calls run in place, and the chosen
 * location People's Square, where the seed's restaurants lie 0.1, 0.9 and 1.9 km away.
 */
object Discovery {
    val peoplesSquare = Location(31.2304, 121.4737, "People's Square", null, 1)

    fun setUp() {
        StandIn.port
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationManager.customLocation = peoplesSquare
    }

    /** Runs the main looper until the condition holds, for answers that come back on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> AppCompatActivity.views(): List<T> = allViews(window.decorView).filterIsInstance<T>()
}
