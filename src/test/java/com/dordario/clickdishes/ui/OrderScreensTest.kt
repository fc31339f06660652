/*
 * Checks the order screens against StandIn's order state: the status screen following the server's
 * steps, cancelling, the accepted-order menu, paged history, the receipt with reorder, rating, and
 * the refund text of a rejected order. Each test runs as a new customer whose token is set in
 * logIn. sent makes an order through Screens.sent and sets the system property stub.orderStepMs,
 * the time the server takes per status step; steps clears it after each test. Tests sleep real
 * time so the server's order moves on, and idle the main looper so the screens poll and lay out.
 */
package com.dordario.clickdishes.ui

import app.data.OrderHistoryManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.data.OrderManager
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.StandIn
import com.dordario.clickdishes.receiver.TaskStarts
import com.dordario.clickdishes.ui.Screens.click
import com.dordario.clickdishes.ui.Screens.next
import com.dordario.clickdishes.ui.Screens.state
import com.dordario.clickdishes.ui.Screens.toast
import com.dordario.clickdishes.ui.Screens.waitUntil
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.home.adapters.OrdersAdapter
import com.dordario.clickdishes.ui.home.fragments.OrdersFragment
import com.dordario.clickdishes.ui.orders.CompletedOrderActivity
import com.dordario.clickdishes.ui.orders.OrderStatusActivity
import com.dordario.clickdishes.ui.orders.OrderSummaryActivity
import com.dordario.clickdishes.ui.restaurants.RatingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var token: String
    /**
     * The id is looked up from the token in the server state on every read.
     */
    private val customerId get() = state.customer(token).id

    @Before
    fun logIn() {
        StandIn.port
        // a new customer for each test, so that one test's orders stay out of another's history
        token = StandIn.logIn("139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))!!.token!!
    }

    @After
    fun steps() {
        // Clearing the property keeps a step time set in one test out of the next.
        System.clearProperty("stub.orderStepMs")
    }

    /** An order of one dish, paid and so sent now; the restaurant's side then takes stepMs a status. */
    private fun sent(restaurantId: Int = 1, stepMs: Long = 60_000): Int {
        System.setProperty("stub.orderStepMs", stepMs.toString())
        // The dish id is restaurantId times 100 plus 2: 102 for restaurant 1 and 202 for
        // restaurant 2.
        val body = """{"restaurantId":$restaurantId,"customers":[{"dishes":[{"dishId":${restaurantId * 100 + 2}}]}]}"""
        // The returned value is the new order's id.
        return Screens.sent(token, body)
    }

    /**
     * The server's JSON for the order, read with this customer's token and id.
     */
    private fun order(id: Int) = state.orders.get(token, customerId, id)

    /**
     * The screen gets the order id through the EXTRA_ORDER_ID extra.
     */
    private fun statusScreen(id: Int) = Robolectric.buildActivity(OrderStatusActivity::class.java,
        Intent(app, OrderStatusActivity::class.java).putExtra("EXTRA_ORDER_ID", id)).setup().get()

    private fun title(screen: OrderStatusActivity) = screen.findViewById<TextView>(R.id.toolbar_title).text.toString()

    /** The status screen's menu sits on its toolbar, the support action bar. */
    private fun menu(screen: OrderStatusActivity) = screen.findViewById<Toolbar>(R.id.toolbar).menu

    /** The orders tab of the home screen, and its list. */
    private fun history(): Pair<HomeActivity, RecyclerView> {
        // Tab index 2 is the orders tab.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottom_navigation).setCurrentItem(2)
        // The tab change swaps the fragment under the currentFragment tag, so this waits until it
        // is the orders fragment.
        waitUntil { home.supportFragmentManager.findFragmentByTag("currentFragment") is OrdersFragment }
        return home to home.supportFragmentManager.findFragmentByTag("currentFragment")!!.requireView().findViewById(R.id.list)
    }

    /** The row's view once the list has laid it out; layout waits for the next frame. */
    private fun row(list: RecyclerView, position: () -> Int): View {
        // Each pass runs 20 ms of main-looper time so a pending layout frame can run; position is
        // a lambda read again each pass, as the item count may change meanwhile.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            list.findViewHolderForAdapterPosition(position()) != null
        }
        return list.findViewHolderForAdapterPosition(position())!!.itemView
    }

    /** Taps a button of the newest dialog; the dialog hands the tap on through the main looper. */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // The click's result is posted to the main looper, so idling runs it before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun statusScreenFollowsTheServerFromSentToReady() {
        val screen = statusScreen(sent())
        // A new order first shows as waiting.
        waitUntil { title(screen) == app.getString(R.string.waiting) }
        // the restaurant now takes a second a status: completed four seconds after sending, which the screen shows as ready
        System.setProperty("stub.orderStepMs", "1000")
        // 4.1 s of real time lets the server's order step to completed; the main looper's clock
        // does not move with it.
        Thread.sleep(4100)
        // the next poll comes 10 s after the last answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { title(screen) == app.getString(R.string.ready) }
    }

    @Test
    fun anUnknownOrderGoesHome() {
        // No order has this id, so the screen gives up and goes home.
        val screen = statusScreen(999_999)
        waitUntil { screen.isFinishing }
        assertEquals(HomeActivity::class.java.name, next(screen))
    }

    @Test
    fun cancelBeforeAcceptanceGoesHomeAndIsRefusedAfter() {
        val pending = statusScreen(sent())
        // The cancel item appears once the order's state has loaded, and tapping it asks for
        // confirmation.
        waitUntil { menu(pending).findItem(R.id.action_cancel) != null }
        menu(pending).performIdentifierAction(R.id.action_cancel, 0)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { pending.isFinishing }
        assertEquals(HomeActivity::class.java.name, next(pending))

        // With 3 s a step, 3.1 s later the order has been accepted.
        val accepted = sent(stepMs = 3000)
        Thread.sleep(3100)
        val recorder = StandIn.Recorder<Unit>()
        // OrderManager.cancel is called directly, since an accepted order's menu has no cancel
        // item; the Recorder lists the callbacks it gets.
        OrderManager.cancel(state.gson.fromJson(order(accepted), OrderModel::class.java), recorder)
        waitUntil { recorder.calls.isNotEmpty() }
        assertFalse(recorder.calls.contains("success"))
        // The refused cancel leaves the order accepted on the server.
        assertEquals("accepted", order(accepted)["OrderStatus"].asString)
    }

    @Test
    fun anAcceptedOrderOffersACallAndDirections() {
        val id = sent(stepMs = 3000)
        // a name with an ampersand and a hash, which the map links carry as one parameter
        state.cart.orders.getValue(id).addProperty("RestaurantName", "Noodles & Dumplings #2")
        Thread.sleep(3100)
        val screen = statusScreen(id)
        // An accepted order offers modify instead of cancel.
        waitUntil { menu(screen).findItem(R.id.action_modify) != null }
        assertEquals(null, menu(screen).findItem(R.id.action_cancel))
        menu(screen).performIdentifierAction(R.id.action_modify, 0)
        // Confirming the modify dialog starts a dial intent to the restaurant.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertTrue(dial.data.toString().startsWith("tel:"))

        menu(screen).performIdentifierAction(R.id.action_map, 0)
        val map = shadowOf(screen).nextStartedActivity.data.toString()
        // Without the map app the link is a web marker at the restaurant's position.
        assertTrue(map, map.startsWith("https://uri.amap.com/marker?position=121.474,31.231"))
        // getQueryParameter decodes the value, so the full name coming back shows that the
        // ampersand and hash were encoded into one parameter.
        assertEquals("Noodles & Dumplings #2", Uri.parse(map).getQueryParameter("name"))
        // with the map app installed, its own link
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        menu(screen).performIdentifierAction(R.id.action_map, 0)
        assertEquals("Noodles & Dumplings #2", shadowOf(screen).nextStartedActivity.data.getQueryParameter("poiname"))
    }

    @Test
    fun historyShowsNewestFirstAndPagesOnScroll() {
        // Twelve orders, 2 ms apart so their times differ and the newest-first order is fixed.
        val ids = (1..12).map { sent().also { Thread.sleep(2) } }
        val (_, list) = history()
        // The first page holds 10 of the 12.
        waitUntil { list.adapter?.itemCount == 10 }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // the first layout shows every row and so reaches the end of the list, as a scroll does
        list.scrollBy(0, 100)
        // The scroll loads the second page, bringing the count to 12.
        waitUntil { list.adapter?.itemCount == 12 }
        val first = (list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name)).text.toString()
        assertEquals("Lanzhou Noodle House", first)
        // The newest order, the last sent, leads both the list and OrderHistoryManager.
        assertEquals(ids.last(), OrderHistoryManager.orders.first().id)
    }

    @Test
    @Config(shadows = [TaskStarts::class])
    fun aCompletedOrderShowsItsReceiptAndReorders() {
        // At 50 ms a step an order completes after four steps, 200 ms, so the 250 ms sleep leaves
        // it completed.
        val id = sent(stepMs = 50)
        Thread.sleep(250)
        val receipt = Robolectric.buildActivity(CompletedOrderActivity::class.java,
            Intent(app, CompletedOrderActivity::class.java).putExtra("EXTRA_ORDER_ID", id)).setup().get()
        // the dish row and the summary row
        waitUntil { receipt.findViewById<RecyclerView>(R.id.list).adapter?.itemCount == 2 }

        val (home, list) = history()
        // this customer's one sent order, once the server's answer replaces the cached history
        waitUntil { ((list.adapter as OrdersAdapter).items.singleOrNull() as? BaseOrder)?.id == id }
        // The pickup button on the history row reorders the past order as a new draft.
        row(list) { 0 }.findViewById<View>(R.id.pickup).performClick()
        // a first start of home also shows the tutorial
        val started = mutableListOf<Intent>()
        val summary = OrderSummaryActivity::class.java.name
        // Every start recorded on home is drained into started until one of them is the summary.
        waitUntil { generateSequence { shadowOf(home).nextStartedActivity }.toCollection(started).any { it.component?.className == summary } }
        val draft = started.last { it.component?.className == summary }
            .getSerializableExtra("EXTRA_ORDER") as OrderModel
        // The reorder is a new draft with its own id and the same dish, 102.
        assertTrue(draft.isDraft)
        assertTrue(draft.id != id)
        assertEquals(listOf(102), draft.cartItems.map { it.dishId })
    }

    @Test
    fun aRatingIsStoredAndNoStarIsRefused() {
        val id = sent(stepMs = 50)
        Thread.sleep(250)
        val rating = Robolectric.buildActivity(RatingActivity::class.java,
            Intent(app, RatingActivity::class.java).putExtra("EXTRA_ORDER_ID", id).putExtra("EXTRA_RESTAURANT_ID", 1)).setup().get()
        // Submit with no star is refused with a toast.
        click(rating, R.id.submit)
        waitUntil { toast() == app.getString(R.string.select_star_rating) }

        rating.findViewById<android.widget.RatingBar>(R.id.rating).rating = 4f
        rating.findViewById<TextView>(R.id.message).text = "Quick and hot"
        click(rating, R.id.submit)
        waitUntil { rating.isFinishing }
        assertEquals(HomeActivity::class.java.name, next(rating))
        val user = order(id).getAsJsonObject("CurrentUser")
        // The rating and message are stored on the customer's part of the order on the server.
        assertEquals(4f, user["Rating"].asFloat)
        assertEquals("Quick and hot", user["RatingMessage"].asString)
    }

    @Test
    fun aRejectedOrderShowsTheRefundCall() {
        // the seed's second restaurant is busy and refuses orders
        val screen = statusScreen(sent(restaurantId = 2, stepMs = 100).also { Thread.sleep(150) })
        waitUntil { title(screen) == app.getString(R.string.rejected) }
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // The refund note is in the list's last row.
        val refund = row(list) { list.adapter!!.itemCount - 1 }.findViewById<TextView>(R.id.description)
        assertTrue(refund.text.startsWith(app.getString(R.string.full_refund_has_been_issued)))
        val text = refund.text as Spanned
        // The text's single clickable span starts a dial intent.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(refund)
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).nextStartedActivity.action)
    }
}
