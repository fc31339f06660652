/*
 * Non-cancelable dialog that shows an invitation with yes and no buttons. Either button shows a
 * spinner, starts the accept or reject request and dismisses the dialog at once, so outcomes reach
 * the optional listener after the dialog is gone. Accepting first sends the acceptance, then
 * fetches the order by the returned id and reports that fetched order. When the dialog's context
 * implements SwitchableProgressBar, it is handed to each NetworkObserver.
 */
package com.dordario.clickdishes.ui.shared

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.bitmaps.ResourceIds
import app.data.InvitationManager
import app.data.OrderManager
import app.util.DateTimeUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.status.Invitation
import com.dordario.clickdishes.network.NetworkObserver
import java.util.Locale

class InvitationAlertDialog(context: Context, val invitation: Invitation, private val listener: OnInvitationStatusChangedListener?) :
        AlertDialog(context) {
    private val view: View = LayoutInflater.from(context).inflate(R.layout.alert_invite, null)
    init {
        val name: String = invitation.name
        val restaurant: String = invitation.restaurant
        // A null or blank pickup time becomes "", which selects the unscheduled message; any other
        // value is formatted with the default locale and placed in the scheduled message as the
        // third argument.
        val pickupTime: String = invitation.pickupTime?.run {
            if (isNullOrBlank()) {
                ""
            } else {
                DateTimeUtil.formatTime(this, Locale.getDefault())
            }
        } ?: ""

        if (pickupTime.isNullOrBlank()) {
            view.findViewById<TextView>(ResourceIds.description).apply {
                text = context.getString(R.string.msg_invitation_gng, name, restaurant)
            }
        } else {
            view.findViewById<TextView>(ResourceIds.description).apply {
                text = context.getString(R.string.msg_invitation_gng_scheduled, name, restaurant, pickupTime)
            }
        }
        view.findViewById<Button>(ResourceIds.yes)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@InvitationAlertDialog.showProgress()
                        this@InvitationAlertDialog.accept()
                    }
                })
        view.findViewById<Button>(ResourceIds.no)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@InvitationAlertDialog.showProgress()
                        this@InvitationAlertDialog.reject()
                    }
                })
        // Back presses and outside touches cannot close the dialog, so the user has to answer yes
        // or no.
        setCancelable(false)
        setView(view)
    }

    /**
     * Callbacks the owner receives once a request finishes; every call passes the invitation that
     * was shown.
     */
    interface OnInvitationStatusChangedListener {

        fun onAccepted(invitation: Invitation, order: OrderModel)

        fun onRejected(invitation: Invitation)

        fun onAcceptFailed(invitation: Invitation, message: String)
    }

    /**
     * isSwitchable and the cast both depend on the dialog's context, and the same check is
     * repeated for the nested order fetch.
     */
    private fun accept() {
        val isSwitchable = context is SwitchableProgressBar
        val activity: SwitchableProgressBar? = if (isSwitchable) context as SwitchableProgressBar else null


        InvitationManager.acceptInvitation(invitation, object : NetworkObserver<OrderModel>(isSwitchable, activity) {
            override fun onSuccess(response: OrderModel) {
                // refresh order info
                val orderId = response.id

                val activity = if (isSwitchable) context as SwitchableProgressBar else null
                OrderManager.get(orderId, object : NetworkObserver<OrderModel>(isSwitchable, activity) {
                    override fun onSuccess(response: OrderModel) {
                        listener?.onAccepted(invitation, response)
                    }

                    // Acceptance has already succeeded at this point, yet the listener hears
                    // onAcceptFailed with the order-not-found text.
                    override fun onFailure() {
                        val message = context.getString(R.string.order_not_found)
                        listener?.onAcceptFailed(invitation, message)
                    }
                })
            }

            // Error codes 409 and 404 are reported with the localized invite-cancelled text; for
            // any other code the server's message is passed through unchanged.
            override fun showMessage(code: Int, message: String) {
                if (code == 409 || code == 404) {
                    val message = context.getString(R.string.invite_cancelled)
                    listener?.onAcceptFailed(invitation, message)
                } else {
                    listener?.onAcceptFailed(invitation, message)
                }
            }
        })

        // Dismisses without waiting for the request, which keeps running with its own observer.
        dismiss()
    }

    private fun reject() {
        val activity: SwitchableProgressBar? = if (context is SwitchableProgressBar) context as SwitchableProgressBar else null

        // activity is SwitchableProgressBar is true exactly when activity is non-null.
        InvitationManager.rejectInvitation(invitation, object : NetworkObserver<OrderModel>(activity is SwitchableProgressBar, activity) {
            // Rejection is reported from onComplete rather than onSuccess, and no response body is
            // used.
            override fun onComplete() {
                listener?.onRejected(invitation)
            }
        })

        dismiss()
    }

    /**
     * INVISIBLE keeps the content's space in the layout, so the dialog does not resize while the
     * spinner shows.
     */
    private fun showProgress() {
        view.findViewById<ProgressBar>(ResourceIds.progress)
                .visibility = View.VISIBLE
        view.findViewById<LinearLayout>(ResourceIds.content)
                .visibility = View.INVISIBLE
    }

    companion object
}
