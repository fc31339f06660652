/*
 * Renders one received friend request as a list row with the sender's name, a circular photo and
 * an accept button. inflate builds the row, hookListeners attaches the accept click to that view,
 * and render fills the fields for whichever request is bound, so one view can show different
 * requests over time. Accepting calls the friend service for the signed-in customer on an IO
 * thread and handles the result on the main thread. On success the returned Friend is posted on
 * the shared bus; on failure a toast names the sender.
 */
package com.dordario.clickdishes.ui.friends.renderers

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.constants.Timeouts
import app.data.AppSession
import app.events.BusProvider
import app.friends.events.AcceptReceivedFriendRequestEvent
import app.util.SmartBrandedToast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.ReceivedFriendRequest
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.AcceptFriendRequestRequest
import com.dordario.clickdishes.network.service.FriendService
import com.pedrogomez.renderers.Renderer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReceivedFriendRequestRenderer: Renderer<ReceivedFriendRequest>() {

    /**
     * Passing false leaves attaching the row to the list; parent only supplies the layout params.
     */
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_received_friend_request, parent, false)
    }

    override fun hookListeners(rootView: View?) {
        rootView?.findViewById<Button>(R.id.accept_friend_request)?.apply {
            setOnClickListener {
                // The request id is read from `content` when the click fires, not when the
                // listener is hooked, so it always belongs to the item bound at tap time. The
                // name is kept then too, for a failure that arrives after the row is reused.
                val name = content.name
                // The call is made for the customer held in AppSession, with the row's request id
                // in the body; a response that does not arrive within 10 units of
                // Timeouts.timeUnit ends the stream with an error.
                FriendService.create().acceptFriendRequest(
                    AppSession.Instance.customer.id,
                    AcceptFriendRequestRequest(
                        content.requestId
                    )
                )
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: NetworkObserver<Friend>(showProgress = false, showMessageOnFailure = false){
                    // The row itself is not changed here; the accepted Friend goes out as an
                    // AcceptReceivedFriendRequestEvent for whatever subscribes on the bus.
                    override fun onSuccess(response: Friend) {
                        super.onSuccess(response)
                        BusProvider.bus.post(AcceptReceivedFriendRequestEvent(response))
                    }

                    // The renderer's context is cast to Activity, so this renderer only works in a
                    // list hosted by an Activity; any other context throws ClassCastException
                    // here.
                    override fun onFailure() {
                        super.onFailure()
                        // the renderer's context, not the button's
                        SmartBrandedToast.showBrandedToast(
                            this@ReceivedFriendRequestRenderer.context as Activity,
                            this@ReceivedFriendRequestRenderer.context.getString(R.string.failure_accept_friend_request, name)
                        )
                    }
                })
            }
        }
    }

    /**
     * Runs on every bind and ignores payloads, so each bind redraws both the name and the picture.
     */
    override fun render(payloads: MutableList<Any>?) {
        rootView.findViewById<TextView>(R.id.name).apply {
            this.text = content.name
        }

        // Shows ic_user while the photo loads, then crops it to a circle and cross-fades it in.
        fun loadImage(url: String) {
            Glide.with(context)
                .load(url)
                .apply(RequestOptions().placeholder(R.drawable.ic_user).circleCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(rootView.findViewById<ImageView>(R.id.image))
        }

        // A null or blank picture shows the default one, so a reused row drops the earlier
        // person's photo.
        if (!content.displayPicture.isNullOrBlank()) {
            loadImage(content.displayPicture!!)
        } else {
            // Clearing cancels any load still pending for this view, so a slow earlier request
            // cannot finish later and replace the default picture.
            Glide.with(context).clear(rootView.findViewById<ImageView>(R.id.image))
            rootView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_user)
        }
    }

}
