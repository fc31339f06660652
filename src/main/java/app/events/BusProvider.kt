/*
 * Shares one Otto bus through the companion object, and that bus hands every posted event to
 * subscribers on the main thread.
 */
package app.events

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus

class BusProvider {

    companion object {

        val bus = MainThreadBus()
    }

    // Bus that always delivers posted events on the main thread
    class MainThreadBus : Bus() {

        private val mHandler = Handler(Looper.getMainLooper())

        override fun post(event: Any) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event)
            } else {
                // From another thread, delivery is queued on the main looper, so it runs after
                // post returns.
                mHandler.post { super.post(event) }
            }
        }
    }

}
