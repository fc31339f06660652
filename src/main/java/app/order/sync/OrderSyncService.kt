/*
 * Immutable event holding the Friend whose received request is accepted.
 */
package app.order.sync

import android.os.CountDownTimer
import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.orhanobut.logger.Logger

class OrderSyncService(
    var orderId: Int,
    private val duration: Long = 10000,
    private val tickInterval: Long = 1000,
    var syncListener: SyncListener? = null
) {
    /**
     * Non-null only while polling is active; the sync callbacks test this to decide whether to
     * schedule another round.
     */
    private var syncTimer: CountDownTimer? = null

    fun stopSyncTimer() {
        syncTimer?.cancel()
        // Clearing the reference, not just cancelling, keeps a fetch already in flight from
        // starting the timer again when it completes.
        syncTimer = null
    }

    fun sync() {
        OrderManager.get(orderId, object : NetworkObserver<OrderModel>(false, showMessageOnFailure = false) {
                override fun onSuccess(model: OrderModel) {
                    super.onSuccess(model)
                    Logger.log(
                        Logger.DEBUG,
                        "OrderSyncService",
                        "Successfully synchronized local order with server order",
                        null
                    )
                    syncListener?.onSyncSuccess(model)
                    if (syncTimer != null) {
                        startSyncTimer()
                    }
                }

                override fun onNetworkFailure(message: String) {
                    super.onNetworkFailure(message)
                    syncListener?.onNetworkFailure(message)
                }

                override fun onFailure(errorCode: Int) {
                    super.onFailure(errorCode)

                    Logger.log(
                        Logger.DEBUG,
                        "OrderSyncService",
                        "Failed to synchronize local order with server order",
                        null
                    )
                    syncListener?.onSyncFailure(errorCode, orderId)
                    if (syncTimer != null) {
                        startSyncTimer()
                    }
                }
            })
    }

    fun startSyncTimer() {
        // An existing timer is cancelled and started again, so the full countdown restarts, e.g.
        // 10000 ms from this call.
        if (syncTimer != null) {
            syncTimer?.cancel()
        } else {
            syncTimer = object : CountDownTimer(duration, tickInterval) {
                // Only onFinish matters here; ticks are ignored.
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    sync()
                }
            }
        }

        syncTimer?.start()
    }

    interface SyncListener {
        fun onSyncSuccess(order: OrderModel)

        fun onSyncFailure(errorCode: Int, orderId: Int)

        fun onNetworkFailure(message: String)
    }

    companion object
}
