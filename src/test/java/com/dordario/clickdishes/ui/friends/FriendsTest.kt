package com.dordario.clickdishes.ui.friends

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.ReceivedFriendRequest
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.response.FriendsResponse
import com.dordario.clickdishes.network.service.FriendService
import com.dordario.clickdishes.ui.Screens
import com.dordario.clickdishes.ui.friends.Pals.befriend
import com.dordario.clickdishes.ui.friends.Pals.logIn
import com.dordario.clickdishes.ui.friends.Pals.row
import com.dordario.clickdishes.ui.friends.Pals.state
import com.dordario.clickdishes.ui.friends.Pals.swipe
import com.veinhorn.tagview.TagView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.server.areFriends
import stubs.server.sendFriendRequest

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @Before
    fun start() = Pals.setUp()

    /**
     * setup() takes the activity to resumed, so its list can fill with no further steps; each call
     * builds a new activity.
     */
    private fun friendsScreen() = Robolectric.buildActivity(EditFriendsActivity::class.java).setup().get()

    /**
     * Opens the add-friend dialog over a new friends screen and submits the query, since true
     * submits rather than only typing. The returned list fills later, so callers must wait on its
     * adapter.
     */
    private fun searchFor(query: String): RecyclerView {
        val dialog = AddFriendDialog(friendsScreen()).apply { show() }
        dialog.findViewById<SearchView>(R.id.search_view).setQuery(query, true)
        return dialog.findViewById(R.id.list)
    }

    @Test
    fun findByPhoneAndSendARequest() {
        // B signs in first so A, signed in last, does the search; the server must then hold a
        // pending request from A to B.
        val b = logIn()
        val a = logIn()
        val list = searchFor(b.phone)
        // Searching by B's phone must give exactly one match, and the row is only clicked once the
        // list holds it.
        Screens.waitUntil { list.adapter!!.itemCount == 1 }
        row(list, 0).findViewById<android.view.View>(R.id.add_friend).performClick()
        Screens.waitUntil { state.friends.requests.values.any { it.from == a.id && it.to == b.id && it.status == "pending" } }
    }

    @Test
    fun aQueryThatIsNeitherMailNorPhoneIsTold() {
        logIn()
        // The toast is checked at once, with no wait, so it must be shown as soon as the query is
        // submitted.
        searchFor("lunch buddies")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failure_invalid_friend_query_string), Screens.toast())
    }

    @Test
    fun acceptRejectAndUnfriend() {
        val b = logIn()
        val c = logIn()
        val a = logIn()
        // Requests from B and C to A go straight into the server, so A's screen starts with two
        // received requests.
        state.sendFriendRequest(b.token, b.id, Pals.body("friendId" to a.id))
        state.sendFriendRequest(c.token, c.id, Pals.body("friendId" to a.id))
        val list = friendsScreen().findViewById<RecyclerView>(R.id.list)
        // Reads the adapter's items anew on each call, because rows change as answers arrive;
        // positions are looked up again before each click.
        val rows = { (list.adapter as com.dordario.clickdishes.ui.friends.adapters.EditFriendsAdapter).items }
        Screens.waitUntil { rows().count { it is ReceivedFriendRequest } == 2 }
        row(list, rows().indexOfFirst { it is ReceivedFriendRequest && it.friendId == b.id })
            .findViewById<android.view.View>(R.id.accept_friend_request).performClick()
        Screens.waitUntil { state.areFriends(a.id, b.id) }
        // Swiping C's request row must leave that request rejected on the server.
        swipe(list, rows().indexOfFirst { it is ReceivedFriendRequest && it.friendId == c.id })
        Screens.waitUntil { state.friends.requests.values.any { it.from == c.id && it.status == "rejected" } }
        // B's accepted request comes back as a Friend row; swiping that row must remove the
        // friendship in both directions.
        Screens.waitUntil { rows().any { it is Friend && it.friendId == b.id } }
        swipe(list, rows().indexOfFirst { it is Friend && it.friendId == b.id })
        Screens.waitUntil { !state.areFriends(a.id, b.id) && !state.areFriends(b.id, a.id) }
    }

    @Test
    fun aFriendUpdateWithoutTheFriendChangesNothing() {
        val adapter = com.dordario.clickdishes.ui.friends.adapters.EditFriendsAdapter(RuntimeEnvironment.getApplication())
        // On an empty adapter, an update for friend id 1 with a null friend must not add a row.
        adapter.updateFriendStatus(1, null, "friend")
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun reusedRowsOfAFriendAndARequestWithoutPicturesShowTheDefaultOne() {
        val b = logIn()
        val c = logIn()
        val a = logIn()
        // A and B are friends and C has asked A, so the list holds one row of each kind to check
        // after rebinding.
        befriend(a, b)
        state.sendFriendRequest(c.token, c.id, Pals.body("friendId" to a.id))
        val list = friendsScreen().findViewById<RecyclerView>(R.id.list)
        val rows = { (list.adapter as com.dordario.clickdishes.ui.friends.adapters.EditFriendsAdapter).items }
        Screens.waitUntil { rows().any { it is Friend } && rows().any { it is ReceivedFriendRequest } }
        assertTrue(Pals.showsTheDefaultPictureWhenRebound(list, rows().indexOfFirst { it is Friend }))
        assertTrue(Pals.showsTheDefaultPictureWhenRebound(list, rows().indexOfFirst { it is ReceivedFriendRequest }))
    }

    @Test
    fun tagAFriendThenRemoveTheTag() {
        val b = logIn()
        val a = logIn()
        befriend(a, b)
        var friend: Friend? = null
        // Fetches A's friend straight from FriendService to pass to ViewFriendActivity in its
        // extra; single() fails unless A has exactly one friend.
        FriendService.create().friends(a.id).subscribe(object : NetworkObserver<FriendsResponse>(false) {
            override fun onSuccess(response: FriendsResponse) { friend = response.friends.single() }
        })
        Screens.waitUntil { friend != null }
        val controller = Robolectric.buildActivity(ViewFriendActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ViewFriendActivity::class.java).putExtra("EXTRA_FRIEND", friend)).setup()
        controller.get().findViewById<android.view.View>(R.id.add_tag).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The add-tag dialog has one text field; after typing "Lunch" and confirming, the server's
        // stored tags must read "lunch".
        Pals.allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Lunch")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Reads A's only friendship on each call, so each wait sees the server's current tags.
        val tags = { state.friends.friendships.values.single { it.owner == a.id }.tags }
        Screens.waitUntil { tags() == "lunch" }
        // a rotation keeps the friend with the new tag
        val screen = controller.recreate().get()
        // Clicking the one TagView on the recreated screen must clear the tags to an empty string
        // on the server.
        Pals.allViews(screen.window.decorView).filterIsInstance<TagView>().single().performClick()
        Screens.waitUntil { tags() == "" }
    }
}
