/*
 * Exercises ordering from menu to payment: quick add against dish details for required options,
 * summary totals after a removal, promo codes, tips, a scheduled pickup, network loss, delivery
 * location search and paging, sending free and WeChat-paid orders, drafts and saved cards. Each
 * test signs in a new customer, opens all restaurants all day, builds orders through OrderManager
 * as the menu does, and reads the server's copy from state.cart. rows lays a RecyclerView out so
 * its children exist; swipe calls ItemTouchHelper's callback directly; network toggles
 * Screens.offline and broadcasts CONNECTIVITY_ACTION so the started screens react.
 */
package com.dordario.clickdishes.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.data.AppSession
import app.data.OrderManager
import app.events.BusProvider
import app.events.DishItemEvent
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.StandIn
import com.dordario.clickdishes.ui.Screens.click
import com.dordario.clickdishes.ui.Screens.next
import com.dordario.clickdishes.ui.Screens.state
import com.dordario.clickdishes.ui.Screens.toast
import com.dordario.clickdishes.ui.Screens.waitUntil
import com.dordario.clickdishes.ui.home.Discovery.views
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.orders.CompletedOrderActivity
import com.dordario.clickdishes.ui.orders.DeliverySelectActivity
import com.dordario.clickdishes.ui.orders.DeliveryViewModel
import com.dordario.clickdishes.ui.orders.OrderStatusActivity
import com.dordario.clickdishes.ui.orders.OrderSummaryActivity
import com.dordario.clickdishes.ui.orders.SelectCardActivity
import com.dordario.clickdishes.ui.orders.renderers.PickupTime
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.restaurants.dish.DishDetailsActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class OrderingTest {
    /**
     * JUnit makes a new instance for each test, so phone is 13900000000 when signIn runs and the
     * nano clock part varies the number.
     */
    private var phone = 13900000000L
    private var customerId = 0

    /** A signed-in customer, and restaurants open every day all day so the clock doesn't matter. */
    @Before
    fun signIn() {
        // The order left in OrderManager by an earlier test is cleared first.
        OrderManager.clearOrder()
        // The number is phone plus the nano clock modulo a million, e.g. 13900000000 + 123456 =
        // 13900123456.
        customerId = StandIn.logIn((phone++ + (System.nanoTime() % 1000000)).toString())!!.customer!!.id
        Screens.openAllDay()
    }

    /**
     * Restaurant ids are 1-based positions in the seed's Restaurants array.
     */
    private fun restaurant(id: Int): Restaurant = Gson().fromJson(state.seed.getAsJsonArray("Restaurants")[id - 1], Restaurant::class.java)

    /**
     * The dish is searched for by Id across every category of that restaurant.
     */
    private fun menuDish(restaurantId: Int, dishId: Int): OrderDish = Gson().fromJson(
        state.seed.getAsJsonArray("Restaurants")[restaurantId - 1].asJsonObject.getAsJsonArray("Categories")
            .flatMap { it.asJsonObject.getAsJsonArray("Dishes") }.first { it.asJsonObject["Id"].asInt == dishId }, OrderDish::class.java)

    /** An order made through OrderManager, as the menu makes it. */
    private fun order(restaurantId: Int, vararg dishes: OrderDish): OrderModel {
        // The observer overrides nothing; the helper waits on OrderManager.order instead of on
        // callbacks.
        OrderManager.create(restaurantId, dishes = arrayOf(*dishes), observer = object : NetworkObserver<OrderModel>(false) {})
        waitUntil { OrderManager.order != null }
        return OrderManager.order!!
    }

    /**
     * getValue throws once the server has deleted the order.
     */
    private fun serverOrder(id: Int) = state.cart.orders.getValue(id)

    private fun summary() = Robolectric.buildActivity(OrderSummaryActivity::class.java).setup()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun rows(list: RecyclerView): List<View> {
        // measure(0, 0) passes UNSPECIFIED specs; the layout to 1000 by 4000 then binds the rows
        // that fit.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun swipe(list: RecyclerView, position: Int) {
        // ItemTouchHelper attaches itself as an item decoration, which is how it is found.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // The swipe callback is a private field of ItemTouchHelper, read by reflection so onSwiped
        // can be called without a touch gesture.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Layout comes first so the view holder at the position exists.
        rows(list)
        callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
    }

    private fun dialogInput(text: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input).setText(text)
        // The done button of the latest dialog submits whatever the input holds.
        dialog.findViewById<View>(R.id.done).performClick()
    }

    @Test
    fun aDishWithoutOptionsIsQuickAddedFromTheMenu() {
        val menu = Robolectric.buildActivity(RestaurantActivity::class.java, Intent().putExtra("EXTRA_RESTAURANT_ID", 1)).setup().get()
        waitUntil { app.data.RestaurantManager.restaurant != null }
        // Posting the event is what a menu row's add does; dish 103 has no required option, so it
        // goes straight into the order.
        BusProvider.bus.post(DishItemEvent(menuDish(1, 103), true))
        waitUntil { OrderManager.order != null }
        val line = serverOrder(OrderManager.order!!.id).getAsJsonArray("CartItems").single().asJsonObject
        assertEquals(103, line["DishId"].asInt)
        // Dish 103 costs 6.
        assertEquals(6.0, line["Price"].asDouble, 0.0)
        // No details screen is started for a quick add.
        assertNotEquals(DishDetailsActivity::class.java.name, next(menu))
    }

    @Test
    fun aDishWithARequiredOptionOpensItsDetailsInsteadOfBeingQuickAdded() {
        val menu = Robolectric.buildActivity(RestaurantActivity::class.java, Intent().putExtra("EXTRA_RESTAURANT_ID", 1)).setup().get()
        var row: View? = null
        waitUntil {
            // The menu loads asynchronously, so the rows are searched again on each pass until the
            // named dish shows.
            row = menu.views<RecyclerView>().flatMap { rows(it) }.firstOrNull { it.findViewById<TextView>(R.id.name)?.text == "Dan Dan Noodles" }
            row != null
        }
        row!!.findViewById<View>(R.id.add).performClick()
        assertEquals(DishDetailsActivity::class.java.name, next(menu))
        // Add on a dish with a required option opens the details and leaves the order unmade.
        assertNull(OrderManager.order)
    }

    @Test
    fun aDishWithARequiredOptionIsAddedOnlyOnceItIsChosen() {
        val details = Robolectric.buildActivity(DishDetailsActivity::class.java,
            DishDetailsActivity.newIntent(RuntimeEnvironment.getApplication(), restaurant(1), menuDish(1, 101), false, true, false)).setup().get()
        waitUntil { details.findViewById<View>(R.id.add).isEnabled }
        click(details, R.id.add)
        // The refusal toast names the required option group.
        assertTrue(toast()!!.contains("Noodle shape"))
        assertNull(OrderManager.order)

        rows(details.findViewById(R.id.list)).mapNotNull { it.findViewById<CheckBox>(R.id.option) }.first { it.text == "Triangle" }.performClick()
        // 200 characters run past the special-requests limit, which a toast reports.
        rows(details.findViewById(R.id.list)).mapNotNull { it.findViewById<EditText>(R.id.special_requests) }.single().setText("x".repeat(200))
        assertEquals(details.getString(R.string.special_requests_up_limit_tips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        click(details, R.id.add)
        waitUntil { details.isFinishing }
        val line = serverOrder(OrderManager.order!!.id).getAsJsonArray("CartItems").single().asJsonObject
        // With the option chosen, the line goes to the server at 29.
        assertEquals(29.0, line["Price"].asDouble, 0.0)

        // editing the line from the summary opens it with its option ticked, and it updates as it is
        val summary = summary().get()
        // Tapping the dish line on the summary starts its details screen for editing.
        rows(summary.findViewById(R.id.list)).first { it.findViewById<View>(R.id.name) != null && text(it, R.id.name) == "Beef Noodle Soup" }.performClick()
        val edit = Robolectric.buildActivity(DishDetailsActivity::class.java, shadowOf(summary).nextStartedActivity).setup().get()
        waitUntil { edit.findViewById<View>(R.id.add).isEnabled }
        assertTrue(rows(edit.findViewById(R.id.list)).mapNotNull { it.findViewById<CheckBox>(R.id.option) }.single { it.text == "Triangle" }.isChecked)
        click(edit, R.id.add)
        waitUntil { edit.isFinishing }
        // Exactly one option is selected on the server, id 1013, the one ticked above.
        assertEquals(1013, serverOrder(OrderManager.order!!.id).getAsJsonArray("CartItems").single().asJsonObject.getAsJsonArray("DishOptions")
            .flatMap { it.asJsonObject.getAsJsonArray("Options") }.single { it.asJsonObject["Selected"].asBoolean }.asJsonObject["Id"].asInt)
    }

    @Test
    fun theSummaryTotalFollowsARemovedDish() {
        // Dishes 103 and 102 together give a total of 22; removing 103, priced 6, leaves 16.
        order(1, menuDish(1, 103), menuDish(1, 102))
        val activity = summary().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        waitUntil { rows(list).any { it.findViewById<TextView>(R.id.summary_total)?.text?.contains("22") == true } }
        // The adapter's collection mixes dishes with other rows, so the dish's index is looked up
        // there.
        swipe(list, (list.adapter as com.pedrogomez.renderers.RendererAdapter<*>).collection.indexOfFirst { it is OrderDish && it.dishId == 103 })
        waitUntil { rows(list).any { it.findViewById<TextView>(R.id.summary_total)?.text?.contains("16") == true } }
        assertEquals(16.0, serverOrder(OrderManager.order!!.id)["TotalCost"].asDouble, 0.0)
    }

    /** A rewards dish bought with points: the order costs nothing. */
    private fun freeOrder(): OrderModel {
        // 300 points cover the rewards dish.
        state.customers.getValue(customerId).rewardPoints = 300
        // Prices are dropped and the price type set to partial so the dish is paid in points, with
        // option 2011 chosen.
        val dish = menuDish(2, 201).apply { prices = null; priceType = "partial"; optionIds = arrayListOf(2011); dishOptions = null }
        return order(2, dish)
    }

    private fun scheduleRow(list: RecyclerView) = rows(list).first { it.findViewById<View>(R.id.schedule_pickup_info) != null }

    @Test
    fun aScheduledPickupTimeIsKeptOnTheSummaryAndTheSentOrder() {
        val order = freeOrder()
        val first = summary()
        val list = first.get().findViewById<RecyclerView>(R.id.list)
        // Tomorrow at 12:00; seconds and milliseconds stay those of now.
        val tomorrowNoon = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
        scheduleRow(list).findViewById<View>(R.id.schedule_button).performClick()
        val pickup = (list.adapter as com.pedrogomez.renderers.RendererAdapter<*>).collection.filterIsInstance<PickupTime>().single()
        // trySetPickupTime returns true when the time is accepted.
        assertTrue(pickup.trySetPickupTime(tomorrowNoon.time))
        // the summary's sync brings the server's copy of the order before the customer leaves and comes back
        val local = OrderManager.order
        // Eleven seconds of looper time go by, and the wait holds until OrderManager.order is a
        // different object, the server's copy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        waitUntil { OrderManager.order !== local }
        // The first summary is destroyed so the second is built fresh from the kept order.
        first.pause().stop().destroy()
        val controller = summary()
        // The new summary shows the same pickup time text.
        assertEquals(controller.get().getString(R.string.pickup_time_text, pickup.getDisplayTime()), text(scheduleRow(controller.get().findViewById(R.id.list)), R.id.schedule_pickup_info))
        click(controller.get(), R.id.send_order)
        waitUntil { serverOrder(order.id)["OrderStatus"].asString == "pending" }
        assertEquals("SCHEDULED", serverOrder(order.id)["PickupTimeType"].asString)
        // Both times are cut to whole minutes, since the Calendar above keeps the current seconds.
        assertEquals(tomorrowNoon.timeInMillis / 60000, java.time.Instant.parse(serverOrder(order.id)["PickupTime"].asString).toEpochMilli() / 60000)
    }

    @Test
    fun aPromoCodeLowersTheTotalAndAWrongOrEmptyOneIsTold() {
        val order = order(1, menuDish(1, 103))
        val activity = summary().get()
        val promo = rows(activity.findViewById(R.id.list)).first { it.findViewById<View>(R.id.summary_promo) != null }.findViewById<View>(R.id.summary_promo)

        promo.performClick()
        // An empty code closes the dialog without a toast.
        dialogInput("")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        promo.performClick()
        dialogInput("NOPE")
        waitUntil { toast() == "The promo code NOPE is not valid" }
        // A wrong code keeps the dialog open for another try.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        dialogInput("noodle5")
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        // The code takes 5 off the 6 dish, leaving 1.
        assertEquals(1.0, serverOrder(order.id)["TotalCost"].asDouble, 0.0)
        val totals = rows(activity.findViewById(R.id.list)).first { it.findViewById<View>(R.id.summary_total) != null }
        assertTrue(text(totals, R.id.summary_total).contains("1.00"))
        // Once a code is applied, the promo entry is hidden.
        assertEquals(View.GONE, totals.findViewById<View>(R.id.summary_promo).visibility)
    }

    @Test
    fun aTipIsAddedToTheTotalAndChargedOnce() {
        val order = order(1, menuDish(1, 103))
        val activity = summary().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        rows(list).first { it.findViewById<View>(R.id.summary_tip) != null }.findViewById<View>(R.id.summary_tip).performClick()
        // a typed digit cleared at once leaves an empty field
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.input).apply { setText("5"); setText("") }
        // The typed 150 becomes a tip of 1.5, so the input is read in hundredths; 6 plus 1.5 gives
        // the 7.50 total.
        dialogInput("150")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1.5f, OrderManager.order!!.tipAmount!!, 0f)
        assertTrue(text(rows(list).first { it.findViewById<View>(R.id.summary_total) != null }, R.id.summary_total).contains("7.50"))

        // With payType 1 the send goes through the payment that state.cart.payments records.
        AppSession.config.payType = 1
        click(activity, R.id.send_order)
        waitUntil { state.cart.payments.containsKey(order.id) }
        // The charge recorded is 7.5, tip included.
        assertEquals(7.5, state.cart.payments.getValue(order.id).first, 0.0)
        // Marking the payment paid lets the receipt show the finished order.
        state.cart.pay(order.id)
        val receipt = Robolectric.buildActivity(CompletedOrderActivity::class.java,
            Intent().putExtra("EXTRA_ORDER_ID", order.id).putExtra("EXTRA_ORDER_SHORT_CODE", order.shortCode)).setup().get()
        waitUntil { receipt.findViewById<RecyclerView>(R.id.list).adapter?.itemCount == 2 }
        assertTrue(text(rows(receipt.findViewById(R.id.list)).first { it.findViewById<View>(R.id.summary_total) != null }, R.id.summary_total).contains("7.50"))
        assertEquals(7.5, serverOrder(order.id)["TotalCost"].asDouble, 0.0)
    }

    /**
     * Holds the undo returned by Screens.offline, run when the network comes back.
     */
    private var online: () -> Unit = {}

    /** The device loses its network or gets it back, and CONNECTIVITY_ACTION tells the started screens. */
    private fun network(on: Boolean) {
        if (on) online() else online = Screens.offline()
        // The broadcast tells the started screens that connectivity changed.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSummaryHidesItsProgressOnceItsSyncAfterAReconnectAnswers() {
        order(1, menuDish(1, 103))
        val screen = summary()
        val content = screen.get().findViewById<ViewGroup>(android.R.id.content)
        // The number of children before, which the progress view adds to while shown.
        val views = content.childCount
        var shown = false
        // Any child added to the content marks the progress as shown.
        content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) { shown = true }
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
        network(false)
        network(true)
        // the progress shows and the reconnect's sync answer hides it
        waitUntil { shown && content.childCount == views }
        // The summary is destroyed so its sync stops with it.
        screen.pause().stop().destroy()
    }

    @Test
    fun aDeliveryLocationIsChosenFromASearch() {
        val order = order(1, menuDish(1, 103))
        val activity = Robolectric.buildActivity(DeliverySelectActivity::class.java, Intent().putExtra("EXTRA_RESTAURANT_ID", 1)).setup().get()
        // a search made while the network is gone fails, and the next one still searches
        network(false)
        activity.findViewById<EditText>(R.id.search).setText("raffles")
        // Two rounds of 300 ms and an idle give the offline search time to run and fail.
        repeat(2) { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() }
        network(true)
        activity.findViewById<EditText>(R.id.search).setText("museum")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // A row is either the TextView itself or holds one under R.id.name.
        waitUntil { rows(list).singleOrNull()?.let { (it as? TextView ?: it.findViewById(R.id.name))?.text?.contains("Museum") } == true }
        rows(list).single().performClick()
        waitUntil { activity.isFinishing }
        // The chosen location goes to the server order and to the recent locations, newest first.
        assertEquals("D1-03", serverOrder(order.id)["DeliveryTenantId"].asString)
        assertEquals("D1-03", AppSession.getRecentDeliveryLocations().first().id)
    }

    @Test
    fun aPageLoadingForTheOldQueryIsDroppedByANewOne() {
        val locations = state.seed.getAsJsonObject("DeliveryLocations")
        // Restaurant 3 gets 60 locations, Stop 1 to Stop 60; the finally removes them from the
        // shared seed.
        locations.add("3", JsonArray().apply { (1..60).forEach { add(JsonObject().apply { addProperty("Id", "D3-$it"); addProperty("Name", "Stop $it") }) } })
        try {
            val model = DeliveryViewModel(3)
            // The first page holds at least 50 of them.
            waitUntil { model.locations.value.orEmpty().size >= 50 }
            model.search("Stop 1")
            // the query is taken on the main thread, after the second page was asked for
            Thread.sleep(300)
            // loadMore asks for the next page of the old list after the new query has been taken.
            model.loadMore()
            waitUntil { model.locations.value.orEmpty().any { it.name == "Stop 19" } }
            // The names starting with Stop 1 are Stop 1 and Stop 10 to 19, 11 in all, so no page
            // of the old list was kept.
            assertEquals(11, model.locations.value!!.filter { it.name.startsWith("Stop") }.size)
        } finally {
            locations.remove("3")
        }
    }

    @Test
    fun aFreeOrderIsSentAndAWeChatOneStaysUnpaid() {
        val free = freeOrder()
        val screen = summary()
        val sent = screen.get()
        click(sent, R.id.send_order)
        waitUntil { sent.isFinishing }
        // the finished summary goes away as on a phone, and its order sync with it
        screen.pause().stop().destroy()
        // A free order is sent without payment and the status screen follows.
        assertEquals(OrderStatusActivity::class.java.name, next(sent))
        assertEquals("pending", serverOrder(free.id)["OrderStatus"].asString)
        // Of the 300 points, the order used 250, leaving 50.
        assertEquals(50, state.customers.getValue(customerId).rewardPoints)

        // payType 1 sends the next order through the payment state.cart.payments records.
        AppSession.config.payType = 1
        val paid = order(1, menuDish(1, 103))
        val activity = summary().get()
        click(activity, R.id.send_order)
        waitUntil { state.cart.payments.containsKey(paid.id) }
        // Two seconds of looper time pass with the payment still unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(6.0 to false, state.cart.payments.getValue(paid.id))
        // An unpaid order stays a draft and the summary stays open.
        assertEquals("draft", serverOrder(paid.id)["OrderStatus"].asString)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun openingTheMenuKeepsOneDraftThereAndDeletesTheOther() {
        // Two drafts for restaurant 1 are left on the server with OrderManager cleared.
        val older = order(1, menuDish(1, 103))
        OrderManager.clearOrder()
        val newer = order(1, menuDish(1, 102))
        OrderManager.clearOrder()
        Robolectric.buildActivity(RestaurantActivity::class.java, Intent().putExtra("EXTRA_RESTAURANT_ID", 1)).setup()
        // Opening the menu deletes the older draft and keeps the newer one as the current order.
        waitUntil { !state.cart.orders.containsKey(older.id) }
        assertEquals("draft", serverOrder(newer.id)["OrderStatus"].asString)
        assertEquals(newer.id, OrderManager.order!!.id)
    }

    @Test
    fun aDraftFoundOnTheServerIsOfferedAndDeleted() {
        val draft = order(1, menuDish(1, 103))
        OrderManager.clearOrder()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Home finds the draft on the server and offers it in a dialog.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { !state.cart.orders.containsKey(draft.id) }
        waitUntil { toast() == home.getString(R.string.order_deleted) }
    }

    @Test
    fun aCardIsMadeDefaultAndDeletedWithUndo() {
        val activity = Robolectric.buildActivity(SelectCardActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Finds a card's row by the last four digits in its description, or -1 while it is not
        // shown.
        val card = { last4: String -> rows(list).indexOfFirst { it.findViewById<TextView>(R.id.description)?.text?.contains(last4) == true } }
        waitUntil { card("5454") >= 0 }
        // Tapping a card makes it the only default on the server.
        rows(list)[card("5454")].performClick()
        waitUntil { state.cart.wallets.getValue(customerId).single { it["IsDefault"].asBoolean }["Last4"].asString == "5454" }

        swipe(list, card("4242"))
        shadowOf(Looper.getMainLooper()).idle()
        // The snackbar's undo puts the swiped card back before anything is deleted on the server.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(card("4242") >= 0)
        // Both cards are still on the server after the undo.
        assertEquals(2, state.cart.wallets.getValue(customerId).size)

        swipe(list, card("4242"))
        // Five seconds of looper time with no undo let the delete go through, leaving only the
        // 5454 card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { state.cart.wallets.getValue(customerId).singleOrNull()?.get("Last4")?.asString == "5454" }
    }
}
