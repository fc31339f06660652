/*
 * A dialog without a title bar that lets the user search for people and shows each person's friend
 * status. Submitting a search hands the query to AddFriendsAdapter, while any edit of the search
 * text empties the list until the next submit. Between onStart and onStop the dialog is registered
 * on the shared Otto bus. Each friend event it receives then rewrites one entry's status in the
 * adapter, so the list follows actions taken elsewhere.
 */
package com.dordario.clickdishes.ui.friends

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import app.events.BusProvider
import app.friends.events.AcceptReceivedFriendRequestEvent
import app.friends.events.RejectReceivedFriendRequestEvent
import app.friends.events.SendFriendRequestEvent
import app.friends.events.UnfriendEvent

import com.dordario.clickdishes.ui.friends.adapters.AddFriendsAdapter
import com.clickdishescn.clickdishes.R

import com.squareup.otto.Subscribe

import kotlinx.android.synthetic.main.dialog_add_friend.*

class AddFriendDialog(private val context: Context) : Dialog(context), SearchView.OnQueryTextListener {

  private lateinit var adapter: AddFriendsAdapter


  // The adapter is created here, before the bus registration in onStart, so the lateinit field is
  // set by the time any subscribed handler uses it.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.requestWindowFeature(Window.FEATURE_NO_TITLE)

    super.setContentView(R.layout.dialog_add_friend)

    setupRecyclerView()
    setupSearchView()
  }

  override fun onStart() {
    super.onStart()

    // This registration is paired with unregistration in onStop, so events are delivered only
    // while the dialog is started.
    BusProvider.bus.register(this)
  }

  override fun onStop() {
    super.onStop()

    BusProvider.bus.unregister(this)
  }

  private fun setupRecyclerView() {
    list.layoutManager = LinearLayoutManager(context)

    adapter = AddFriendsAdapter(context)

    list.adapter = adapter
  }

  @SuppressLint("CheckResult")
  private fun setupSearchView() {
    search_view.setOnQueryTextListener(this)
  }

  override fun onQueryTextSubmit(query: String): Boolean {
    adapter.onQueryTextChange(query)
    return true
  }

  // Every change to the text clears the list instead of searching; results appear again only after
  // a submit.
  override fun onQueryTextChange(newText: String?): Boolean {
    adapter.clearElements()
    return true
  }

  @Subscribe
  fun onRejectReceivedFriendRequestEvent(event: RejectReceivedFriendRequestEvent) {
    adapter.updateFriendStatus(event.friendId, "request_received_rejected")
  }

  @Subscribe
  fun onUnfriendEvent(event: UnfriendEvent) {
    adapter.updateFriendStatus(event.friendId, "not_friend")
  }

  @Subscribe
  fun onSendFriendRequestEvent(event: SendFriendRequestEvent) {
    adapter.updateFriendStatus(event.friendId, "request_sent")
  }

  @Subscribe
  fun onAcceptReceivedFriendRequestEvent(event: AcceptReceivedFriendRequestEvent) {
    adapter.updateFriendStatus(event.friend.friendId, "friend")
  }
}
