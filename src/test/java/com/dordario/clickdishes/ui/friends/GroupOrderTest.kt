package com.dordario.clickdishes.ui.friends

import app.data.NetworkService
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.data.OrderManager
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.InvitedFriend
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.status.Invitation
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.ui.Screens
import com.dordario.clickdishes.ui.friends.Pals.Pal
import com.dordario.clickdishes.ui.friends.Pals.befriend
import com.dordario.clickdishes.ui.friends.Pals.body
import com.dordario.clickdishes.ui.friends.Pals.logIn
import com.dordario.clickdishes.ui.friends.Pals.row
import com.dordario.clickdishes.ui.friends.Pals.state
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.orders.CompletedOrderActivity
import com.dordario.clickdishes.ui.orders.OrderStatusActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.restaurants.dialogs.ShareLinkDialog
import com.dordario.clickdishes.ui.shared.BranchNavigationActivity
import com.dordario.clickdishes.ui.shared.InvitationAlertDialog
import com.google.gson.JsonArray
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererViewHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.createInGroup
import stubs.server.hostGone
import stubs.server.invite
import stubs.server.makeJoinable
import stubs.server.respond
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

/** A hosts a group order at restaurant 1 and B, A's friend, is invited to it. */
@RunWith(RobolectricTestRunner::class)
class GroupOrderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: Pal
    private lateinit var b: Pal
    /**
     * Id of A's group order, made anew in start(); 0 until then.
     */
    private var order = 0

    @Before
    fun start() {
        Pals.setUp()
        // OrderManager keeps one current order across screens, so it is cleared before any test
        // builds one.
        OrderManager.clearOrder()
        // B signs in first and A last, so A is the signed-in user when each test begins.
        b = logIn()
        a = logIn()
        befriend(a, b)
        order = state.createInGroup(a.token, a.id, body("restaurantId" to 1))["Id"].asInt
    }

    /**
     * single() throws unless there is exactly one such invitation, so call this only after B has
     * been invited.
     */
    private fun invitation() = state.groups.invites.values.single { it.hostOrderId == order && it.guestId == b.id }

    /**
     * B's id is the only contact, so exactly one invitation is made.
     */
    private fun inviteB() = state.invite(a.token, a.id, order, body().apply { add("contacts", JsonArray().apply { add(b.id) }) })

    /**
     * Returns the id of the guest order the server made for B on accepting.
     */
    private fun bAccepts(): Int {
        inviteB()
        state.respond(b.token, b.id, invitation().id, body("status" to "accepted"))
        return invitation().guestOrderId
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Drains the activity's started intents on each round until one targets the named class.
     * Intents for other classes are consumed on the way, so a later call won't see them.
     */
    private fun started(activity: Activity, name: String): Intent {
        var found: Intent? = null
        Screens.waitUntil {
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == name }?.let { found = it }
            found != null
        }
        return found!!
    }

    /** The dialog for an invitation to hostOrder; one left over from an earlier invitation may show first. */
    private fun invitationDialog(hostOrder: Int = order): InvitationAlertDialog {
        // Matches on the invitation's orderId; the default argument looks for the order made in
        // start().
        Screens.waitUntil { (ShadowDialog.getLatestDialog() as? InvitationAlertDialog)?.invitation?.orderId == hostOrder }
        return ShadowDialog.getLatestDialog() as InvitationAlertDialog
    }

    private fun inviteScreen() = Robolectric.buildActivity(InviteFriendsActivity::class.java,
        Intent(app, InviteFriendsActivity::class.java).putExtra("EXTRA_ORDER_ID", order)).setup().get()

    /**
     * The observer, with hasDefaultActions off, only records the answer. A response that never
     * arrives ends in waitUntil's ten-second timeout.
     */
    private fun <T> fetch(call: (NetworkObserver<T>) -> Unit): T {
        var got: T? = null
        call(object : NetworkObserver<T>(false, hasDefaultActions = false) { override fun onSuccess(response: T) { got = response } })
        Screens.waitUntil { got != null }
        return got!!
    }

    /** A picks B on the invite screen; the menu sends what comes back. */
    private fun aInvitesThroughTheScreens(pick: Boolean) {
        // The menu is built from OrderManager.order through createReorderIntent, so A's order is
        // fetched from the server first.
        OrderManager.order = fetch<OrderModel> { OrderService.create().getOrder(a.id, order).subscribe(it) }
        val screen = inviteScreen()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        Screens.waitUntil { list.adapter!!.itemCount == 2 }
        // Once loaded, the list holds two rows, and clicking row 1 picks B, as the next assertion
        // requires.
        if (pick) row(list, 1).performClick()
        screen.findViewById<View>(R.id.send_invites).performClick()
        // Send finishes the screen with the picked friends in EXTRA_FRIENDS; with no pick that
        // list must be empty.
        val friends = shadowOf(screen).resultIntent.getSerializableExtra("EXTRA_FRIENDS") as ArrayList<*>
        assertEquals(if (pick) listOf(b.id) else emptyList<Int>(), friends.map { (it as Friend).friendId })
        val menu = Robolectric.buildActivity(RestaurantActivity::class.java, RestaurantActivity.createReorderIntent(app, OrderManager.order!!)).setup().get()
        shadowOf(menu).callOnActivityResult(257, Activity.RESULT_OK, shadowOf(screen).resultIntent)
    }

    @Test
    fun bAcceptsAndSeesAsOrder() {
        aInvitesThroughTheScreens(pick = true)
        // The invitation is sent asynchronously, so the test waits for the server to hold it
        // before switching to B.
        Screens.waitUntil { state.groups.invites.values.any { it.hostOrderId == order && it.guestId == b.id } }
        logIn(b.phone)
        val home = home()
        // Yes on B's dialog must open the menu with an order whose hostOrderId is A's order.
        invitationDialog().findViewById<View>(R.id.yes)!!.performClick()
        val menu = started(home, RestaurantActivity::class.java.name)
        assertEquals(order, (menu.getSerializableExtra("EXTRA_ORDER") as OrderModel).hostOrderId)
    }

    @Test
    fun invitingNoFriendsSendsNothing() {
        aInvitesThroughTheScreens(pick = false)
        // A check that is already true makes waitUntil idle the main looper once, so any queued
        // send runs before the server is checked for invitations.
        Screens.waitUntil { true }
        assertTrue(state.groups.invites.values.none { it.hostOrderId == order })
    }

    @Test
    fun theInviteListSearchesNamesAndTags() {
        // Tags A's friendship with B on the server so the search can match on the tag.
        state.friends.friendships.values.single { it.owner == a.id }.tags = "lunch"
        val screen = inviteScreen()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        Screens.waitUntil { list.adapter!!.itemCount == 2 }
        val search = screen.findViewById<androidx.appcompat.widget.SearchView>(R.id.search_view)
        // The search ignores case, so "LUNCH" keeps both rows, while a query that matches nobody
        // leaves a single row.
        search.setQuery("LUNCH", false)
        assertEquals(2, list.adapter!!.itemCount)
        search.setQuery("nobody", false)
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun bRejects() {
        inviteB()
        logIn(b.phone)
        home()
        // B declines with the no button; the server must then mark the invitation rejected.
        invitationDialog().findViewById<View>(R.id.no)!!.performClick()
        Screens.waitUntil { invitation().status == "rejected" }
    }

    @Test
    fun onlyTheNewestInvitationOfAHostIsShown() {
        inviteB()
        // A invites B to a second group order too. Home must show the dialog for the second one,
        // and the first invitation must end rejected without B answering it.
        val second = state.createInGroup(a.token, a.id, body("restaurantId" to 1))["Id"].asInt
        state.invite(a.token, a.id, second, body().apply { add("contacts", JsonArray().apply { add(b.id) }) })
        logIn(b.phone)
        home()
        invitationDialog(second)
        Screens.waitUntil { invitation().status == "rejected" }
    }

    @Test
    fun aSharedLinkJoinsAsOrder() {
        OrderManager.clearOrder()
        val screen = Robolectric.buildActivity(EditFriendsActivity::class.java).setup().get()
        val share = ShareLinkDialog(screen, 1, "Lanzhou Noodle House", "").apply { show() }
        val link = share.findViewById<TextView>(R.id.join_link)!!
        Screens.waitUntil { link.text.startsWith("https://links.example/join?joinToken=") }
        // After copying, OrderManager holds the order the share dialog works with, and its id is
        // kept as the host order B must join.
        share.findViewById<View>(R.id.copy_link)!!.performClick()
        val hostOrder = OrderManager.order!!.id

        logIn(b.phone)
        // Cleared so that B starts without A's order.
        OrderManager.clearOrder()
        // Opening the link as a VIEW intent must lead to HomeActivity with pageTag HomePage and
        // the link's parameters in branchParams.
        val opened = Robolectric.buildActivity(BranchNavigationActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link.text.toString()))).setup().get()
        val toHome = started(opened, HomeActivity::class.java.name)
        assertEquals("HomePage", toHome.getStringExtra("pageTag"))
        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        // Waits for a plain AlertDialog that is not an invitation dialog and confirms it; the menu
        // must then start with the joinToken from branchParams.
        Screens.waitUntil { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true && ShadowDialog.getLatestDialog() !is InvitationAlertDialog }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val join = started(home, RestaurantActivity::class.java.name)
        assertEquals(JSONObject(toHome.getStringExtra("branchParams")!!).getString("joinToken"), join.getStringExtra("EXTRA_JOIN_TOKEN"))
        Robolectric.buildActivity(RestaurantActivity::class.java, join).setup()
        // Building the menu from that intent must give B a server order whose HostOrderId is A's
        // order.
        Screens.waitUntil { state.cart.orders.values.any { it["CustomerId"].asInt == b.id && it.get("HostOrderId")?.asInt == hostOrder } }
    }

    @Test
    fun aCancelsAndBsAcceptIsToldSo() {
        inviteB()
        logIn(b.phone)
        // B's invitations are fetched before A cancels, so the dialog later built from them shows
        // one the server no longer has open.
        val pending: Array<Invitation> = fetch { NetworkService.instance.getListOfInvites(b.id).subscribe(it) }
        logIn(a.phone)
        val screen = inviteScreen()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // Three rows once B's invitation is listed; clicking row 1 asks to cancel it, and the
        // positive button confirms.
        Screens.waitUntil { list.adapter!!.itemCount == 3 }
        row(list, 1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitUntil { invitation().status == "cancelled" }

        logIn(b.phone)
        val home = home()
        InvitationAlertDialog(home, pending.single(), home).apply { show() }.findViewById<View>(R.id.yes)!!.performClick()
        // Accepting the stale invitation must end in the invite_cancelled toast.
        Screens.waitUntil { Screens.toast() == app.getString(R.string.invite_cancelled) }
    }

    @Test
    fun reusedRowsShowTheirOwnFriend() {
        val c = logIn()
        val d = logIn()
        // A signs in again last, so A runs the invite screen after befriending C and D.
        logIn(a.phone)
        befriend(a, c)
        befriend(a, d)
        // B and C are invited while D is only a friend; the list must reach five rows.
        state.invite(a.token, a.id, order, body().apply { add("contacts", JsonArray().apply { add(b.id); add(c.id) }) })
        val list = inviteScreen().findViewById<RecyclerView>(R.id.list)
        Screens.waitUntil { list.adapter!!.itemCount == 5 }
        assertTrue(Pals.showsTheDefaultPictureWhenRebound(list, 1))
        assertTrue(Pals.showsTheDefaultPictureWhenRebound(list, 4))
        // A cancels the first invitation, and its row shows the second one before the answer comes
        val cancelled = (list.adapter as RendererAdapter<*>).items[1] as InvitedFriend
        row(list, 1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs main-looper tasks one at a time only until the cancel reaches the server, rather
        // than idling, so later queued tasks are still waiting when the row is rebound.
        while (state.groups.invites.values.none { it.hostOrderId == order && it.status == "cancelled" }) shadowOf(Looper.getMainLooper()).runOneTask()
        (list.adapter as RendererAdapter<*>).onBindViewHolder(list.findViewHolderForAdapterPosition(1) as RendererViewHolder, 2)
        Screens.waitUntil { Screens.toast() != null }
        // The toast must name the friend of the cancelled invitation, captured before the rebind,
        // not the one the row now shows.
        assertEquals(app.getString(R.string.canceled_invitation, cancelled.displayName), Screens.toast())
    }

    @Test
    fun bAcceptsTheNewPickupTime() {
        val guestOrder = bAccepts()
        // Tomorrow in the server's zone, moved on to Monday when that is a Sunday; the pickup is
        // noon that day, written as an ISO instant.
        var day = LocalDate.now(state.cart.zone).plusDays(1)
        if (day.dayOfWeek == DayOfWeek.SUNDAY) day = day.plusDays(1)
        val time = day.atTime(LocalTime.NOON).atZone(state.cart.zone).toInstant().toString()
        // A schedules the group order for tomorrow noon
        state.cart.orders.getValue(order).apply { addProperty("PickupTimeType", "SCHEDULED"); addProperty("PickupTime", time) }

        logIn(b.phone)
        // any screen shows the host's update
        Robolectric.buildActivity(EditFriendsActivity::class.java).setup()
        // The host-update dialog is found by its neutral button reading submit_solo_order. The
        // negative button must keep B accepted and copy the host's pickup time onto B's order.
        Screens.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEUTRAL)?.text?.toString() == app.getString(R.string.submit_solo_order) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Screens.waitUntil { invitation().status == "accepted" }
        assertEquals(state.cart.orders.getValue(order)["PickupTime"], state.cart.orders.getValue(guestOrder)["PickupTime"])
    }

    @Test
    fun bWhoJoinedByTheLinkGoesSoloWhenAsOrderIsGone() {
        // B joins with the token from A's deep link, then A's order is deleted and marked gone on
        // the server.
        val link = state.makeJoinable(a.token, order)["JoinDeepLink"].asString
        val guestOrder = state.createInGroup(b.token, b.id, body("restaurantId" to 1, "joinToken" to link.substringAfter("joinToken=")))["Id"].asInt
        state.cart.delete(a.token, a.id, order)
        state.hostGone(order)
        logIn(b.phone)
        val mine: OrderModel = fetch { OrderService.create().getOrder(b.id, guestOrder).subscribe(it) }
        Robolectric.buildActivity(RestaurantActivity::class.java, RestaurantActivity.createReorderIntent(app, mine)).setup()
        // B's menu offers going solo on the positive button; pressing it must turn B's order into
        // a non-guest order.
        Screens.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text?.toString() == app.getString(R.string.submit_solo_order) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitUntil { state.cart.orders.getValue(guestOrder)["IsGuest"].asBoolean.not() }
    }

    @Test
    fun aSeesBsPart() {
        val guestOrder = bAccepts()
        // Each part gets one dish and is paid, which sends it, so the status screen shows both.
        state.cart.addDish(b.token, b.id, guestOrder, body("dishId" to 102))
        Screens.pay(b.token, guestOrder)
        state.cart.addDish(a.token, a.id, order, body("dishId" to 103))
        Screens.pay(a.token, order)
        logIn(a.phone)
        val status = Robolectric.buildActivity(OrderStatusActivity::class.java, Intent(app, OrderStatusActivity::class.java).putExtra("EXTRA_ORDER_ID", order)).setup().get()
        val list = status.findViewById<RecyclerView>(R.id.list)
        // the guests' avatars on the status rows, laid out
        val avatars = { Pals.row(list, 0); Pals.allViews(list).filter { it.id == R.id.scrollviewOrderStatusHostPictures }.flatMap { Pals.allViews(it).drop(1) } }
        Screens.waitUntil { list.adapter!!.itemCount > 0 && avatars().isNotEmpty() }
        // The only avatar is B's; clicking it opens CompletedOrderActivity, whose dish list must
        // show B's part alone, the one dish named below.
        avatars().single().performClick()
        val receipt = Robolectric.buildActivity(CompletedOrderActivity::class.java, started(status, CompletedOrderActivity::class.java.name)).setup().get()
        val dishes = receipt.findViewById<RecyclerView>(R.id.list)
        Screens.waitUntil { (dishes.adapter as RendererAdapter<*>).items.filterIsInstance<OrderDish>().map { it.name } == listOf("Cold Sesame Noodles") }
    }
}
