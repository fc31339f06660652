package app.util

import android.app.Application
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wrapper for Amplify SDK.
 */
object AmplifyHelper {
    private val amplifyInitialized = AtomicBoolean(false)

    fun initAmplify(application: Application) {
        val amplify = d.e.a.a.m.a_2.a(application)
        amplify.b(d.e.a.a.k.c_2())
        amplify.a(d.e.a.a.k.b_2("feedback@app.example"))
        amplify.b()
    }

    fun showPromptIfNeeded(promptView: com.github.stkent.amplify.prompt.k.b_2) {
        if (d.e.a.a.m.a_2.e().c()) {
            // If the prompt hasn't already been displayed for this session:
            if (!amplifyInitialized.getAndSet(true)) {
                d.e.a.a.m.a_2.e().a(promptView)
            }
        }
    }

}
