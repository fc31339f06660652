/*
 * Backs the edit-friends list, showing received requests and then friends, each section as a
 * header followed by its rows. When both shown lists are empty, the list is a single EmptyList row
 * instead. Full lists come from setFriends and setReceivedFriendRequests, and search derives the
 * shown lists from them using the last query. Every public entry point updates these lists and
 * ends in refreshElements, which rebuilds the adapter's collection and dispatches a DiffUtil
 * result. updateFriendStatus edits the full lists according to a status string, then reapplies the
 * stored query.
 */
package com.dordario.clickdishes.ui.friends.adapters

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.EmptyList
import com.dordario.clickdishes.models.SectionHeader
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.ReceivedFriendRequest
import com.dordario.clickdishes.ui.friends.renderers.EditableFriendRenderer
import com.dordario.clickdishes.ui.friends.renderers.EmptyFriendRenderer
import com.dordario.clickdishes.ui.friends.renderers.ReceivedFriendRequestRenderer
import com.dordario.clickdishes.ui.friends.renderers.SectionHeaderRenderer
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererBuilder

/**
 * An adapter for the Edit Friends list.
 */
class EditFriendsAdapter(val context: Context) :
        RendererAdapter<Any>(FriendRendererBuilder().getRendererBuilder()) {

    /**
     * Both headers are built once from string resources, and the same instances are reused on
     * every refresh.
     */
    private val friendsHeader = SectionHeader(context.getString(R.string.friends_title), context.getString(R.string.friends_description))
    private val receivedFriendRequestsHeader = SectionHeader(context.getString(R.string.received_friend_requests_title), context.getString(R.string.received_friend_requests_description))

    /**
     * Remembered so that updateFriendStatus can re-filter with the query currently shown.
     */
    private var mostRecentSearchQuery: String = ""

    /**
     * The full lists hold all data, while the next two hold what is displayed. After a blank
     * search each shown field refers to the same list object as its full counterpart.
     */
    private var fullFriendsList: ArrayList<Friend> = ArrayList()
    private var fullReceivedFriendRequestsList: ArrayList<ReceivedFriendRequest> = ArrayList()

    private var friendsList: ArrayList<Friend> = ArrayList()
    private var receivedFriendRequestsList: ArrayList<ReceivedFriendRequest> = ArrayList()

    /**
     * With no requests and friends f1 and f2 this yields [friendsHeader, f1, f2]. With request r1
     * and no friends it yields [receivedFriendRequestsHeader, r1, friendsHeader]. With both empty
     * it yields [EmptyList].
     */
    private fun getHeadersAndRows(): ArrayList<Any?> {
        val itemList: ArrayList<Any?> = ArrayList()

        if (receivedFriendRequestsList.isNotEmpty()) {
            itemList.add(receivedFriendRequestsHeader)
            itemList.addAll(receivedFriendRequestsList)
        }

        itemList.add(friendsHeader)
        itemList.addAll(friendsList)

        if (friendsList.isEmpty() && receivedFriendRequestsList.isEmpty()) {
            itemList.clear()
            itemList.add(EmptyList())
        }

        return itemList
    }

    private fun refreshElements() {
        val filteredList = getHeadersAndRows()
        clearAndNotify()
        val result = DiffUtil.calculateDiff(object: DiffUtil.Callback() {
            override fun getNewListSize(): Int {
                return filteredList.size
            }

            override fun getOldListSize(): Int {
                return collection.size
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return false
            }

            // Headers, requests and the empty row never match, so the diff reports them as
            // removals and insertions rather than moves.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = collection[oldItemPosition]
                val newItem = filteredList[newItemPosition]
                return oldItem is Friend && newItem is Friend
            }
        })
        collection.clear()
        collection.addAll(filteredList)
        result.dispatchUpdatesTo(this)
    }


    /**
     * fullFriendsList keeps the caller's list object, so the reverse below also reorders the
     * caller's list. The shown list is not filtered by mostRecentSearchQuery until the query next
     * changes or a status update runs.
     */
    fun setFriends(friends: ArrayList<Friend>) {
        // Each field holds its own list, so each is reversed once.
        fullFriendsList = friends
        friendsList = ArrayList(friends)

        fullFriendsList.reverse()
        friendsList.reverse()

        refreshElements()
    }

    /**
     * Same handling as setFriends: the caller's list is kept and reversed, and the shown list is
     * an unfiltered copy.
     */
    fun setReceivedFriendRequests(receivedFriendRequests: ArrayList<ReceivedFriendRequest>) {
        fullReceivedFriendRequestsList = receivedFriendRequests
        receivedFriendRequestsList = ArrayList(receivedFriendRequests)

        fullReceivedFriendRequestsList.reverse()
        receivedFriendRequestsList.reverse()

        refreshElements()
    }

    private fun search(text: String) {
        // A blank query makes the shown fields refer to the full lists themselves rather than to
        // copies.
        if (text.isBlank()) {
            friendsList = fullFriendsList
            receivedFriendRequestsList = fullReceivedFriendRequestsList
        } else {
            val filteredFriends = ArrayList<Friend>()
            // A friend matches when the text appears case-insensitively in tags, displayName,
            // firstName or lastName; null tags or lastName never match. For example, "ann" matches
            // firstName "Anna".
            fullFriendsList.forEach { friend ->
                if (friend.tags?.contains(text, ignoreCase = true) == true ||
                        friend.displayName.contains(text, ignoreCase = true) ||
                        friend.firstName.contains(text, ignoreCase = true) ||
                        friend.lastName?.contains(text, ignoreCase = true) == true) {
                    filteredFriends.add(friend)
                }
            }

            val filteredRequests = ArrayList<ReceivedFriendRequest>()
            fullReceivedFriendRequestsList.forEach { friendRequest ->
                if (friendRequest.name.contains(text, ignoreCase = true)) {
                    filteredRequests.add(friendRequest)
                }
            }

            friendsList = filteredFriends
            receivedFriendRequestsList = filteredRequests
        }
    }

    /**
     * The query is stored before filtering so that later status updates reuse it.
     */
    fun onQueryTextChange(text: String) {
        mostRecentSearchQuery = text
        search(text)
        refreshElements()
    }

    fun updateFriendStatus(friendId: Int, friend: Friend? = null, status: String) {
        // A "friend" update without a friend object has no row to add, so it changes nothing.
        if (status == "friend" && friend == null) {
            return
        }

        // Both indices are found before any change. Each branch removes at most one item from each
        // of two different lists, so neither index is shifted by the other removal.
        val friendIndex = fullFriendsList.indexOfFirst { aFriend -> aFriend.friendId == friendId }
        val receivedFriendRequestIndex = fullReceivedFriendRequestsList.indexOfFirst { receivedFriendRequest -> receivedFriendRequest.friendId == friendId }

        when (status) {
            "friend" -> {
                if (friendIndex < 0)
                    // The guard at the top makes friend non-null here. A new friend is appended to
                    // the end of the full list.
                    fullFriendsList.add(friend!!)

                if (receivedFriendRequestIndex >= 0)
                    fullReceivedFriendRequestsList.removeAt(receivedFriendRequestIndex)
            }

            "request_received_pending" -> {
                // A pending received request removes the person from friends but adds nothing to
                // the request list.
                if (friendIndex >= 0)
                    fullFriendsList.removeAt(friendIndex)
            }

            "not_friend", "request_received_rejected", "request_sent" -> {
                // Status strings not handled by any branch change nothing, but the list is still
                // re-filtered and redrawn.
                if (friendIndex >= 0)
                    fullFriendsList.removeAt(friendIndex)

                if (receivedFriendRequestIndex >= 0)
                    fullReceivedFriendRequestsList.removeAt(receivedFriendRequestIndex)
            }
        }

        // search rebuilds the shown lists, which are then reversed. With a blank query the shown
        // fields are the full lists, so full [a, b] becomes [b, a] in both. With a non-blank query
        // only the filtered copies are reversed.
        search(mostRecentSearchQuery)
        friendsList.reverse()
        receivedFriendRequestsList.reverse()

        refreshElements()
    }

    companion object {
        /**
         * Renderer builder for [EditFriendsAdapter].
         */
        class FriendRendererBuilder : RendererBuilder.BaseRendererBuilder<Any> {
            override fun getRendererBuilder(): RendererBuilder<Any> {
                // One renderer is bound for each row type that getHeadersAndRows can produce.
                return RendererBuilder.create<Any>()
                        .bind(EmptyList::class.java, EmptyFriendRenderer())
                        .bind(SectionHeader::class.java, SectionHeaderRenderer())
                        .bind(Friend::class.java, EditableFriendRenderer())
                        .bind(ReceivedFriendRequest::class.java, ReceivedFriendRequestRenderer())
                        .rendererBuilder
            }
        }
    }


}
