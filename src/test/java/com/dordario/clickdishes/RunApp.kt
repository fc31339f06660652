package com.dordario.clickdishes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clickdishescn.clickdishes.wxapi.WXEntryActivity
import com.dordario.clickdishes.ui.Screens
import com.dordario.clickdishes.ui.login.LoginActivity
import com.dordario.clickdishes.ui.shared.SplashActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

/**
 * Starts the app as a user would: the stand-in backend on 127.0.0.1 (port from -Dstub.port, a free one
 * by default), then App and SplashActivity under Robolectric, following each screen the app opens, and
 * prints the screen it lands on. `mvn test -Dtest=RunApp` (the name is outside surefire's test patterns).
 * With -Dwechat.code=CODE it plays the WeChat app on the login screen: WeChat's sign-in answer with that code.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val server = StandInServer()
        val port = server.start(Integer.getInteger("stub.port", 0))
        System.setProperty("clickdishes.api.url", "http://127.0.0.1:$port/")
        try {
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            var weChatCode: String? = System.getProperty("wechat.code")
            for (hop in 0 until 5) {
                if (activity is LoginActivity && weChatCode != null) {
                    Robolectric.buildActivity(WXEntryActivity::class.java, Screens.weChatAnswer(BaseResp.ErrCode.ERR_OK, weChatCode)).setup()
                    weChatCode = null
                }
                val next = shadowOf(activity).nextStartedActivity ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, next).setup().get()
                ShadowLooper.idleMainLooper()
            }
            println("Landed on ${activity.javaClass.simpleName} (stand-in backend on port $port)")
            print(activity.window.decorView, "")
        } finally {
            server.stop()
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            JUnitCore.runClasses(RunApp::class.java)
        }
    }
}
