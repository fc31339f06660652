/*
 * Lists friends for inviting to an order in two sections, invited friends and friends who can
 * still be invited, each under a section header, and filters both sections by a search query.
 * setFriendsAndInvitations splits the incoming friends into two full lists by matching them
 * against sent invitations. search derives the visible lists from the full lists,
 * getHeadersAndRows flattens them with the headers into one list, and refreshElements swaps that
 * list into the adapter's items. The last query is stored so that uninviteFriend can reapply the
 * same filter after moving a friend.
 */
package com.dordario.clickdishes.ui.friends.adapters

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.DiffUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.SectionHeader
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.InvitableFriend
import com.dordario.clickdishes.models.friends.InvitedFriend
import com.dordario.clickdishes.models.status.SentInvitation
import com.dordario.clickdishes.ui.friends.EditFriendsActivity
import com.dordario.clickdishes.ui.friends.renderers.InvitableFriendRenderer
import com.dordario.clickdishes.ui.friends.renderers.InvitedFriendRenderer
import com.dordario.clickdishes.ui.friends.renderers.SectionHeaderRenderer
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererBuilder

/**
 * Items are typed Any because headers and both friend types share one list, and the builder picks
 * a renderer from each item's class.
 */
class InviteFriendsAdapter(val context: Context, val orderId: Int) : RendererAdapter<Any>(FriendRendererBuilder().build()) {
    private val friendsHeader: SectionHeader
    private val invitedFriendsHeader: SectionHeader
    /**
     * The full lists hold all the data, while friendsList and invitedFriendsList hold what is
     * shown and may be the very same objects as the full lists.
     */
    private var fullFriendsList = ArrayList<InvitableFriend>()
    private var fullInvitedFriendsList = ArrayList<InvitedFriend>()
    private var friendsList = ArrayList<InvitableFriend>()
    private var invitedFriendsList = ArrayList<InvitedFriend>()
    private var mostRecentSearchQuery = ""

    init {
        val mainTitle = context.getString(R.string.invitable_friends_title)
        val mainDesc = context.getString(R.string.invitable_friends_description)
        val editLabel = context.getString(R.string.edit_friends)
        // Only the invitable section's header carries an edit label and a click action, which
        // starts EditFriendsActivity with the adapter's context.
        friendsHeader = SectionHeader(mainTitle, mainDesc, editLabel, object : View.OnClickListener {
            override fun onClick(view: View) {
                val activityIntent = Intent(context, EditFriendsActivity::class.java)
                context.startActivity(activityIntent)
            }
        })

        val invitedTitle = context.getString(R.string.invited_friends_title)
        val invitedDescription = context.getString(R.string.invited_friends_description)
        invitedFriendsHeader = SectionHeader(
            invitedTitle,
            invitedDescription
        )
    }

    private fun search(query: String) {
        // A null, empty or whitespace-only query shows everything by pointing the visible lists at
        // the full lists themselves, not at copies.
        if (query.isNullOrBlank()) {
            friendsList = fullFriendsList
            invitedFriendsList = fullInvitedFriendsList

            return
        }

        // filter the friends list based on the query
        var newFriendsList = ArrayList<InvitableFriend>()

        // An invitable friend matches on a case-insensitive substring of tags, display name, first
        // name or last name, and null tags or last names are skipped; for example, "an" matches
        // first name "Ann".
        for (friend in fullFriendsList) {
            if (( friend.tags != null && friend.tags.contains(query, true) ) ||
                    friend.displayName.contains(query, true) ||
                    friend.firstName.contains(query, true) ||
                    (friend.lastName != null && friend.lastName.contains(query, true))
                ) {
                newFriendsList.add(friend)
            }
        }

        // filter the invited friends list based on the query
        var newInvitedFriendsList = ArrayList<InvitedFriend>()

        // Invited friends match only on tags and display name.
        for (invitedFriend in fullInvitedFriendsList) {
            if ((invitedFriend.tags != null && invitedFriend.tags.contains(query, true)) ||
                invitedFriend.displayName.contains(query, true)
            ) {
                newInvitedFriendsList.add(invitedFriend)
            }
        }

        friendsList = newFriendsList
        invitedFriendsList = newInvitedFriendsList
    }

    private fun getHeadersAndRows(): ArrayList<Any> {
        var headersAndRows = ArrayList<Any>() // display for UI
        // The invited section, including its header, is left out when empty, but the friends
        // header is always added; with no invited friends and two invitable ones the result is
        // [friendsHeader, f1, f2].
        if (!invitedFriendsList.isEmpty()) { // invited friends
            headersAndRows.add(invitedFriendsHeader)

            for (invitedFriend in invitedFriendsList) {
                headersAndRows.add(invitedFriend)
            }
        }

        // invitable friends
        headersAndRows.add(friendsHeader)

        for (friend in friendsList) {
            headersAndRows.add(friend)
        }
        return headersAndRows
    }

    private fun refreshElements() {
        val headersAndRows = getHeadersAndRows()
        val diffUtilCallback = object : DiffUtil.Callback() {
            // Any two InvitableFriend positions count as the same item whatever their identity.
            // Together with areContentsTheSame returning false, such pairs are dispatched as
            // changes, while headers and invited rows are always removed and inserted.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldElement = items.get(oldItemPosition)
                val newElement = headersAndRows.get(newItemPosition)
                return (oldElement is InvitableFriend) && (newElement is InvitableFriend)
            }

            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return headersAndRows.size
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return false
            }
        }

        // The diff must run before items is replaced, because the callback reads the old rows from
        // items.
        var result = DiffUtil.calculateDiff(diffUtilCallback)

        // update all the items
        items.clear()
        items.addAll(headersAndRows)

        // Dispatching after the items are swapped keeps the notifications consistent with the new
        // data.
        result.dispatchUpdatesTo(this)
    }

    fun setFriendsAndInvitations(friends: ArrayList<InvitableFriend>, sentInvitations: ArrayList<SentInvitation>) {
        fullFriendsList = ArrayList<InvitableFriend>()
        fullInvitedFriendsList = ArrayList<InvitedFriend>()

        // Each friend is matched by a linear scan of the invitations, and the first userId match
        // wins. The status is empty when the invitation has no orderInviteStatus.
        for (invitableFriend in friends) {
            var isInvited = false
            var status = ""
            for (sentInvitation in sentInvitations) {
                if (sentInvitation.userId == invitableFriend.friendId) {
                    isInvited = true
                    status = sentInvitation.orderInviteStatus?.translatedStatus ?: ""
                    break
                }
            }
            if (isInvited) {
                val invitedFriend = InvitedFriend(invitableFriend.toFriend(), orderId, status)
                fullInvitedFriendsList.add(invitedFriend)
            } else {
                fullFriendsList.add(invitableFriend)
            }
        }

        // After sorting, the visible lists are reset to the full lists, so any stored query is not
        // applied here.
        fullFriendsList.sort()
        fullInvitedFriendsList.sort()

        friendsList = fullFriendsList
        invitedFriendsList = fullInvitedFriendsList

        refreshElements()
    }

    fun uninviteFriend(friend: Friend) {
        // This does nothing when the friend is not in the invited list.
        val invitedFriend = fullInvitedFriendsList.firstOrNull { invitedFriend -> invitedFriend.friendId == friend.friendId } ?: return

        // remove from the "invited friends list"
        fullInvitedFriendsList.remove(invitedFriend)

        // add to the "friends list"
        fullFriendsList.add(InvitableFriend(invitedFriend.toFriend(), false))

        // re-sort the "friends list"
        fullFriendsList.sort()

        // The stored query is reapplied so that the moved friend appears or is hidden consistently
        // with the current filter.
        search(mostRecentSearchQuery)
        refreshElements()
    }

    /**
     * The query is stored before filtering so that later calls to uninviteFriend reuse it.
     */
    fun onQueryTextChange(text: String) {
        mostRecentSearchQuery = text
        search(text)
        refreshElements()
    }

    companion object {
        private class FriendRendererBuilder() {
            fun build(): RendererBuilder<Any> {
                val builder = RendererBuilder.create<Any>()
                    .bind(SectionHeader::class.java, SectionHeaderRenderer()) // section headers
                    .bind(InvitableFriend::class.java, InvitableFriendRenderer()) // items that you can invite
                    .bind(InvitedFriend::class.java, InvitedFriendRenderer()) // items that have already been invited
                // The configured builder's rendererBuilder is what the adapter's constructor
                // receives.
                return builder.rendererBuilder
            }
        }
    }

}
