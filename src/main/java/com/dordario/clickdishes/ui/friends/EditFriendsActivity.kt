/*
 * Shows the signed-in user's friends and received friend requests in one list, filters that list
 * by search text, and lets the user swipe rows away to unfriend someone or reject a request.
 * loadFriends starts two independent network calls, and each result is pushed into the shared
 * EditFriendsAdapter before the current search text is applied again. A swipe removes the row at
 * once and then calls the server; if the call fails, a toast appears and both lists are reloaded.
 * Bus events update the status of single rows, and local broadcasts trigger a full reload. Both
 * are registered in onStart and unregistered in onStop.
 */
package com.dordario.clickdishes.ui.friends

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.clickdishescn.clickdishes.R
import app.bitmaps.IntentBitmapUtils
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.events.BusProvider
import app.friends.events.AcceptReceivedFriendRequestEvent
import app.friends.events.RejectReceivedFriendRequestEvent
import app.friends.events.SendFriendRequestEvent
import app.friends.events.UnfriendEvent
import app.util.SmartBrandedToast
import app.util.SwipeForegroundCallback
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.ReceivedFriendRequest
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.RejectFriendRequestRequest
import com.dordario.clickdishes.network.request.UnfriendRequest
import com.dordario.clickdishes.network.response.FriendsResponse
import com.dordario.clickdishes.network.service.FriendService
import com.dordario.clickdishes.notification.NotificationAction
import com.dordario.clickdishes.ui.friends.adapters.EditFriendsAdapter
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.ShowsNetworkError
import com.jakewharton.rxbinding3.appcompat.queryTextChanges
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_edit_friends.*
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class EditFriendsActivity : BaseActivity(), ShowsNetworkError {
    override val mIsLoginRequired: Boolean = true

    private lateinit var adapter: EditFriendsAdapter
    /**
     * Reloads both lists on every broadcast it receives; onStart registers it only for the
     * invite-accepted and invite-rejected actions.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            com.orhanobut.logger.Logger.d("Received " + intent.toString())
            loadFriends()
        }
    }


    /**
     * Swaps the list for the empty view's no-internet state and wires pull-to-refresh on that view
     * to the retry callback it was given. isRefreshing is set to false so the empty view's spinner
     * does not stay on after a pull.
     */
    override fun showNetworkError(onRefresh: () -> Unit) {
        body_swipe_refresh.visibility = View.GONE

        empty.showNoInternetView(onRefresh)
        empty_swipe_refresh.visibility = View.VISIBLE
        empty_swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                onRefresh.invoke()
            }
        })
        empty_swipe_refresh.isRefreshing = false
    }

    /**
     * Called on every success and on non-network failures, so a server error still leaves the body
     * list visible rather than the offline view.
     */
    override fun hideNetworkError() {
        body_swipe_refresh.visibility = View.VISIBLE

        empty_swipe_refresh.visibility = View.GONE
    }


    /**
     * Both requests run in parallel, on the io scheduler with callbacks on the main thread, and
     * each has a timeout of 10 in the unit from Timeouts. The two flags are locals captured by
     * both observers, so each call to loadFriends gets a fresh pair.
     */
    private fun loadFriends() {
        val uid = AppSession.getUser().id
        var friendsLoaded = false
        var requestsLoaded = false
        val service = FriendService.Factory.create()

        // Fetch all friends.
        service.friends(uid)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<FriendsResponse>(false, null, null, false) {
                    override fun onSuccess(response: FriendsResponse) {
                        hideNetworkError()
                        friendsLoaded = true

                        if (body_swipe_refresh.isRefreshing) body_swipe_refresh.isRefreshing = friendsLoaded && requestsLoaded

                        // Friends are copied into a new ArrayList before being handed over, and
                        // the search text is applied again afterwards so newly loaded rows respect
                        // the visible filter.
                        adapter.setFriends(ArrayList(response.friends))
                        restoreCurrentQuery()
                    }

                    override fun onFailure() {
                        hideNetworkError()
                    }

                    // A retry from the offline view runs the whole loadFriends again, which
                    // repeats both requests, not only the one that failed.
                    override fun onNetworkFailure(message: String) {
                        showNetworkError { loadFriends() }
                    }
                })

        // Fetch all the received friend requests.
        service.friendRequests(uid)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<ArrayList<ReceivedFriendRequest>>(false, null, null, false) {
                    override fun onSuccess(response: ArrayList<ReceivedFriendRequest>) {
                        hideNetworkError()
                        requestsLoaded = true

                        if (body_swipe_refresh.isRefreshing) body_swipe_refresh.isRefreshing = friendsLoaded && requestsLoaded

                        // Received requests go to the adapter separately from friends, so either
                        // half of the list can update without waiting for the other.
                        adapter.setReceivedFriendRequests(response)
                        restoreCurrentQuery()
                    }

                    override fun onFailure() {
                        hideNetworkError()
                    }

                    override fun onNetworkFailure(message: String) {
                        showNetworkError { loadFriends() }
                    }
                })
    }

    /**
     * Applies the search text again only when the adapter has rows and the text is not blank. For
     * example, a query of "  " or an empty adapter leaves the list unfiltered.
     */
    private fun restoreCurrentQuery() {
        val query = search_view.query.toString()
        if (adapter.itemCount > 0 && !query.isBlank()) adapter.onQueryTextChange(query)
    }

    /**
     * setSearchView subscribes before the adapter exists. This works because debounce delays every
     * emission, including the initial one, by one second, and setAdapter runs in the same onCreate
     * before then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_friends)
        setHomeActionBar(null, R.drawable.ic_back_black)

        setSearchView()
        setAdapter()

        AnalyticsTracker.trackActivityView()
    }


    /**
     * The Disposable returned by subscribe is not kept, which is what the CheckResult suppression
     * covers.
     */
    @SuppressLint("CheckResult")
    private fun setSearchView() {
        // Filtering waits until typing pauses for one second. For example, typing "ann" quickly
        // gives a single onQueryTextChange("ann") call instead of three.
        search_view.queryTextChanges()
                .debounce(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CharSequence> {
                    override fun accept(charSequence: CharSequence) {
                        adapter.onQueryTextChange(charSequence.toString())
                    }
                })
    }

    /**
     * Builds the list, its pull-to-refresh, and the swipe handling. The adapter is lateinit, so
     * this must run before any load, search or bus callback touches it.
     */
    private fun setAdapter() {
        list.layoutManager = LinearLayoutManager(this)
        adapter = EditFriendsAdapter(this)
        list.adapter = adapter

        body_swipe_refresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        body_swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadFriends()
            }
        })

        // Swipe to delete or reject friend request.
        val callback = object : SwipeForegroundCallback() {

            // The position can be NO_POSITION when the holder is no longer bound, so the swipe is
            // ignored then. Otherwise the row type picks unfriend or reject. The row is removed
            // before the request is sent, and on failure a full reload brings it back.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition

                if (position == RecyclerView.NO_POSITION) return

                if (adapter.items[position] is Friend) {
                    val friend = adapter.items[position] as Friend

                    adapter.removeAt(position)

                    // Unfriend.
                    val uid = AppSession.getUser().id
                    FriendService.Factory.create().unfriend(uid, UnfriendRequest(friend.friendId)).timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            object : NetworkObserver<Any?>(false, null, null, false) {
                                override fun onSuccess(response: Any?) {
                                    super.onSuccess(response)
                                    // This activity is registered on the same bus while started,
                                    // so onUnfriendEvent below also receives this event and marks
                                    // the person "not_friend".
                                    BusProvider.bus.post(UnfriendEvent(friend.friendId))
                                }

                                override fun onFailure() {
                                    super.onFailure()
                                    SmartBrandedToast.showBrandedToast(this@EditFriendsActivity, this@EditFriendsActivity.getString(R.string.failure_unfriend, friend.displayName))
                                    loadFriends()
                                }
                            })
                } else if (adapter.items[position] is ReceivedFriendRequest) {
                    val receivedFriendRequest = adapter.items[position] as ReceivedFriendRequest

                    // Reject received friend request.
                    adapter.removeAt(position)
                    val uid = AppSession.getUser().id
                    // The request is identified by its requestId, while the event posted on
                    // success carries the sender's friendId so that status updates can match the
                    // person.
                    FriendService.Factory.create().rejectFriendRequest(uid, RejectFriendRequestRequest(receivedFriendRequest.requestId)).timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            object : NetworkObserver<Any?>(false, null, null, false) {
                                override fun onSuccess(response: Any?) {
                                    super.onSuccess(response)
                                    BusProvider.bus.post(RejectReceivedFriendRequestEvent(receivedFriendRequest.friendId))
                                }

                                override fun onFailure() {
                                    super.onFailure()
                                    SmartBrandedToast.showBrandedToast(this@EditFriendsActivity, this@EditFriendsActivity.getString(R.string.failure_reject_friend_request, receivedFriendRequest.name))
                                    loadFriends()
                                }
                            })
                }
            }

            // Only Friend and ReceivedFriendRequest rows can be swiped; returning 0 turns swiping
            // off for every other row type. An unbound holder falls back to the default
            // directions.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val position = viewHolder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return super.getSwipeDirs(recyclerView, viewHolder)

                if (adapter.items[position] is Friend || adapter.items[position] is ReceivedFriendRequest)
                    return super.getSwipeDirs(recyclerView, viewHolder)
                else
                    return 0
            }
        }

        // Attaching the helper is what makes the callback's swipe rules take effect on the list.
        ItemTouchHelper(callback).attachToRecyclerView(list)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_friends_menu, menu)

        return true
    }


    /**
     * Only action_add is handled here; every other item, such as the home arrow set in onCreate,
     * is passed to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_add) {
            showAddFriendsDialog()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showAddFriendsDialog() {
        val dialog = AddFriendDialog(this)
        dialog.show()
    }

    /**
     * The list reloads every time the screen comes back to the foreground. This also catches up on
     * broadcasts and bus events missed while the screen was stopped.
     */
    override fun onResume() {
        super.onResume()

        // Update with any changes.
        restoreCurrentQuery()
        loadFriends()
    }

    /**
     * Registration is paired with onStop, so the receiver and the bus subscriber are active only
     * while the activity is started.
     */
    override fun onStart() {
        super.onStart()

        // Listen for the result of sent invites.
        val filter = IntentBitmapUtils.intentFilterOf(NotificationAction.INVITE_ACCEPTED, NotificationAction.INVITE_REJECTED)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        BusProvider.bus.register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.bus.unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    /**
     * Each bus handler turns an event into a status string for the adapter, keyed by friendId.
     * Only the accept event passes a full Friend object; the other handlers pass null.
     */
    @Subscribe
    fun onSendFriendRequestEvent(event: SendFriendRequestEvent) {
        adapter.updateFriendStatus(event.friendId, null, "request_sent")
    }

    @Subscribe
    fun onAcceptReceivedFriendRequestEvent(event: AcceptReceivedFriendRequestEvent) {
        adapter.updateFriendStatus(event.friend.friendId, event.friend, "friend")
    }

    @Subscribe
    fun onRejectReceivedFriendRequestEvent(event: RejectReceivedFriendRequestEvent) {
        adapter.updateFriendStatus(event.friendId, null, "request_received_rejected")
    }

    @Subscribe
    fun onUnfriendEvent(event: UnfriendEvent) {
        adapter.updateFriendStatus(event.friendId, null, "not_friend")
    }

    companion object

}
