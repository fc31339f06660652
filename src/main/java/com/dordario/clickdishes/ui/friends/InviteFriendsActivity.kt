package com.dordario.clickdishes.ui.friends

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import app.constants.Timeouts
import app.data.AppSession
import app.events.BusProvider
import app.friends.events.DeselectFriendEvent
import app.friends.events.InviteCancelledEvent
import app.friends.events.SelectFriendEvent
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.InvitableFriend
import com.dordario.clickdishes.models.status.SentInvitation
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.response.FriendsResponse
import com.dordario.clickdishes.network.service.FriendService
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.ui.friends.adapters.InviteFriendsAdapter
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_invite_friends.*

/**
 * Friends to invite to the order EXTRA_ORDER_ID, and those already invited to it. Returns the
 * chosen friends as EXTRA_FRIENDS; the caller sends the invitations.
 */
class InviteFriendsActivity : BaseActivity() {
    override val mIsLoginRequired: Boolean = true

    private lateinit var adapter: InviteFriendsAdapter
    private val selectedFriends = ArrayList<Friend>()
    private var orderId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)
        setHomeActionBar(getString(R.string.dialog_invite_friends_title), R.drawable.ic_back_black)

        // Callers pass order?.id, so a screen with no order yet puts a null here
        orderId = intent.getSerializableExtra("EXTRA_ORDER_ID") as? Int
        adapter = InviteFriendsAdapter(this, orderId ?: 0)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = onQueryTextChange(query)

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.onQueryTextChange(newText)
                return true
            }
        })
        send_invites.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_FRIENDS", ArrayList(selectedFriends)))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        loadFriends()
    }

    override fun onStart() {
        super.onStart()
        BusProvider.bus.register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.bus.unregister(this)
    }

    /** The friends, then the invitations already sent for the order, if there is one. */
    private fun loadFriends() {
        val customerId = AppSession.getUser().id
        FriendService.create().friends(customerId)
            .timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<FriendsResponse>(true, this@InviteFriendsActivity) {
                override fun onSuccess(response: FriendsResponse) {
                    val friends = ArrayList(response.friends.map { InvitableFriend(it, selectedFriends.contains(it)) })
                    val id = orderId
                    if (id == null) {
                        adapter.setFriendsAndInvitations(friends, ArrayList())
                        return
                    }
                    OrderService.create().getSentInvitations(customerId, id)
                        .timeout(10L, Timeouts.timeUnit)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : NetworkObserver<ArrayList<SentInvitation>>(true, this@InviteFriendsActivity) {
                            override fun onSuccess(response: ArrayList<SentInvitation>) {
                                adapter.setFriendsAndInvitations(friends, response)
                            }
                        })
                }
            })
    }

    @Subscribe
    fun onSelectFriendEvent(event: SelectFriendEvent) {
        if (!selectedFriends.contains(event.friend)) selectedFriends.add(event.friend)
    }

    @Subscribe
    fun onDeselectFriendEvent(event: DeselectFriendEvent) {
        selectedFriends.remove(event.friend)
    }

    @Subscribe
    fun onInviteCancelledEvent(event: InviteCancelledEvent) {
        adapter.uninviteFriend(event.friend)
    }
}
