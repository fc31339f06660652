package com.dordario.clickdishes.ui.friends.renderers

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.constants.Timeouts
import app.data.AppSession
import app.events.BusProvider
import app.friends.events.SendFriendRequestEvent
import app.util.SmartBrandedToast
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.OtherUser
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.SendFriendRequestRequest
import com.dordario.clickdishes.network.service.FriendService
import com.pedrogomez.renderers.Renderer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Row for a user found by e-mail or phone: the add button for someone who is not a friend yet,
 * else how they stand to the user.
 */
class OtherUserRenderer : Renderer<OtherUser>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_other_user, parent, false)
    }

    override fun hookListeners(rootView: View?) {
        rootView?.findViewById<Button>(R.id.add_friend)?.setOnClickListener {
            val friendId = content.friendId
            FriendService.create().sendFriendRequest(AppSession.Instance.customer.id, SendFriendRequestRequest(friendId))
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Any?>(showProgress = false, showMessageOnFailure = false) {
                    override fun onSuccess(response: Any?) {
                        BusProvider.bus.post(SendFriendRequestEvent(friendId))
                    }

                    override fun onFailure() {
                        SmartBrandedToast.showBrandedToast(context as Activity, context.getString(R.string.failure_send_friend_request))
                    }
                })
        }
    }

    override fun render(payloads: MutableList<Any>?) {
        rootView.findViewById<TextView>(R.id.name).text = content.displayName
        val status = when (content.status) {
            "friend" -> R.string.friend_status_friend
            "request_sent" -> R.string.friend_status_request_sent
            "request_received_pending" -> R.string.friend_status_request_received
            else -> null
        }
        rootView.findViewById<TextView>(R.id.status).text = status?.let { context.getString(it) } ?: ""
        rootView.findViewById<Button>(R.id.add_friend).visibility = if (status == null) View.VISIBLE else View.GONE
    }
}
