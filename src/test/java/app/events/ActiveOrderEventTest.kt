package app.events

import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActiveOrderEventTest {

    @Test
    fun aNewCurrentOrderReachesTheOrderStatusSubscriber() {
        var received = 0
        // Subscribes as OrderStatusActivity.onChangeActiveOrderEvent does.
        val subscriber = object {
            @Subscribe
            fun onChangeActiveOrderEvent(event: ActiveOrderEvent) {
                received++
            }
        }
        BusProvider.bus.register(subscriber)
        try {
            OrderManager.order = OrderModel().apply { id = 5 }
        } finally {
            BusProvider.bus.unregister(subscriber)
            OrderManager.order = null
        }
        assertEquals(1, received)
    }
}
