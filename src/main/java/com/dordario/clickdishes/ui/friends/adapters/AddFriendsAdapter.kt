/*
 * Backs the add-friends list, which holds at most one user found by a search. onQueryTextChange
 * checks that the query is an email or phone number and asks the friend service on an IO thread.
 * On the main thread it keeps the returned user unless that user is the signed-in account.
 * refreshElements then copies otherUserList into the adapter's collection through a DiffUtil pass,
 * and updateFriendStatus edits a held entry's status in place before redrawing the same way.
 */
package com.dordario.clickdishes.ui.friends.adapters

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.OtherUser
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.FindFriendsRequest
import com.dordario.clickdishes.network.service.FriendService
import com.dordario.clickdishes.ui.friends.renderers.OtherUserRenderer
import app.constants.Timeouts
import app.data.AppSession
import app.util.EmailUtil
import app.util.PhoneNumberUtil
import app.util.SmartBrandedToast
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererBuilder

/**
 * An adapter for the Add Friends list.
 */
class AddFriendsAdapter(val context: Context) :
        RendererAdapter<Any>(AddFriendsRendererBuilder().getRendererBuilder()) {

    /**
     * Source list for the rows; each refresh rebuilds the adapter's collection from it rather than
     * editing the collection directly.
     */
    private var otherUserList: ArrayList<OtherUser> = ArrayList()

    /**
     * Creates a copy of the otherUserList.
     */
    private fun getHeadersAndRows(): List<Any?> {
        // The predicate accepts every element, so the result is a new list with the same items in
        // the same order, untouched when the collection is later cleared.
        return otherUserList.filterIndexed { index: Int, otherUser: OtherUser -> true }
    }

    private fun refreshElements() {
        val filteredList = getHeadersAndRows()
        clearAndNotify()
        // Only pairs where both items are Friend instances count as the same item. Because
        // areContentsTheSame always returns false, each such pair is also reported as changed and
        // is rebound.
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

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = collection[oldItemPosition]
                val newItem = filteredList[newItemPosition]
                return oldItem is Friend && newItem is Friend
            }
        })
        // The diff has to be calculated before these two lines overwrite collection, because the
        // callbacks above read the old items from it.
        collection.clear()
        collection.addAll(filteredList)
        result.dispatchUpdatesTo(this)
    }

    /**
     * Resets the source without a diff pass, so the next refreshElements diffs against whatever
     * the collection then holds.
     */
    fun clearElements() {
        otherUserList = ArrayList()
        clearAndNotify()
    }

    /**
     * A query is valid if it is a valid email or phone number.
     */
    private fun isSearchQueryValid(query: String): Boolean {
        // A blank query is rejected before either validator runs; otherwise passing either check
        // is enough, for example a well-formed email that fails the phone check.
        return if (query.isBlank()) false
        else EmailUtil.isValidEmail(query) || PhoneNumberUtil.isValidPhone(query)
    }

    /**
     * Search users with the query to see who we can add as a friend.
     */
    fun onQueryTextChange(text: String) {
        // A cleared search empties the results and redraws without a network call or toast.
        if (text.isBlank()) {
            otherUserList = ArrayList()
            refreshElements()
            return
        }

        if (!isSearchQueryValid(text)) {
            // The adapter must be built with an Activity context, since this cast throws for any
            // other Context.
            SmartBrandedToast.showBrandedToast(context as Activity , context.getString(R.string.failure_invalid_friend_query_string))
            return
        }

        // The request times out after 10 units of Timeouts.timeUnit. Work runs on the IO scheduler
        // and results arrive on the main thread, so the list and adapter are only changed there.
        FriendService.Factory.create().findUsers(FindFriendsRequest(text))
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<OtherUser>(false, null, null, false) {
                    override fun onSuccess(user: OtherUser) {
                        // We can only ever find 1 user to add as a friend
                        otherUserList = arrayListOf(user)

                        // filter out the current user
                        val currentUserId = AppSession.getCurrentAuthenticatedUser().id
                        // Drops the found user when their friendId equals the signed-in user's id,
                        // so searching your own email leaves the list empty.
                        otherUserList = arrayListOf(*otherUserList.filter { otherUser: OtherUser -> otherUser.friendId != currentUserId }.toTypedArray())

                        // With zero or one element this reversal leaves the order unchanged.
                        otherUserList.reverse()
                        refreshElements()
                    }
                })
    }

    /**
     * An unknown friendId changes no status, but the list is still reversed and redrawn.
     */
    fun updateFriendStatus(friendId: Int, status: String) {
        val friendIndex = otherUserList.indexOfFirst { friend -> friend.friendId == friendId }

        if (friendIndex >= 0) {
            val updatedFriend = otherUserList[friendIndex]
            updatedFriend.status = status
            otherUserList[friendIndex] = updatedFriend
        }

        otherUserList.reverse()
        refreshElements()
    }

    companion object {

        /**
         * Renderer builder for [AddFriendsAdapter].
         */
        class AddFriendsRendererBuilder : RendererBuilder.BaseRendererBuilder<Any> {
            /**
             * Only OtherUser is bound to a renderer, so otherUserList must contain only OtherUser
             * rows.
             */
            override fun getRendererBuilder(): RendererBuilder<Any> {
                return RendererBuilder.create<Any>()
                        .bind(OtherUser::class.java, OtherUserRenderer())
                        .rendererBuilder
            }
        }
    }


}
