/*
 * Shows a dialog that gets a join link for the current order and lets the user copy it to the
 * clipboard or send it through the system share chooser. onCreate wires both buttons, disables
 * them, then calls generateDeepLink, which writes the link into join_link and re-enables the
 * buttons once a link is known. The link comes from one of three paths: creating a new order when
 * OrderManager is empty, making the existing order joinable when it has no link yet, or reusing
 * the link already stored on the order. Both click handlers read join_link at click time.
 */
package com.dordario.clickdishes.ui.restaurants.dialogs

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Toast
import app.analytics.AnalyticsTracker
import app.data.AppSession
import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.ui.shared.SwitchableProgressBar
import com.clickdishescn.clickdishes.R
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.dialog_share_link.*

class ShareLinkDialog(context: Context, restaurantId: Int, restaurantName: String, pickupTime: String) : AlertDialog(context) {

    // The constructor values are kept as fields so the click listeners and network callbacks set
    // up later can read them.
    private val mContext: Context = context
    private val mRestaurantId: Int = restaurantId
    private val mRestaurantName: String = restaurantName
    private val mPickupTime: String = pickupTime

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature must be requested before content is set, or Android throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The copy_link, share and join_link views resolve only after this layout is set.
        super.setContentView(R.layout.dialog_share_link)

        copy_link.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Whatever generateDeepLink last wrote into join_link is what gets copied.
                val link = join_link.text.toString()

                val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("My Order Link", link)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(mContext, mContext.getString(R.string.msg_code_copied), Toast.LENGTH_SHORT)
                        .show()

                // Copy and share are tracked under different labels, "Copy-Code" and "Share".
                AnalyticsTracker.trackShare("Copy-Code")
            }
        })

        share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // A pickup time that is empty or only whitespace picks the plain invitation. Any
                // other value picks the scheduled one, which takes the pickup time as an extra
                // argument after the session restaurant name, this dialog's restaurant name and
                // the link.
                val shareTextMessage: String = if (mPickupTime.isBlank()) {
                    mContext.resources.getString(R.string.join_order_invitation, AppSession.Instance.restaurant.name, mRestaurantName, join_link.text.toString())
                } else {
                    mContext.resources.getString(R.string.join_order_invitation_scheduled, AppSession.Instance.restaurant.name, mRestaurantName, join_link.text.toString(), mPickupTime)
                }

                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, shareTextMessage)
                // The chooser lists every app that accepts text/plain.
                mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share)))

                AnalyticsTracker.trackShare("Share")
            }
        })

        // Disabling first means neither button can act on an empty link. If the link is already
        // known, generateDeepLink re-enables them at once.
        disableSharingControls()
        generateDeepLink()
    }

    private fun disableSharingControls() {
        copy_link.isEnabled = false
        share.isEnabled = false
    }

    private fun enableSharingControls() {
        copy_link.isEnabled = true
        share.isEnabled = true
    }

    private fun generateDeepLink() {

        if (OrderManager.isEmpty()) {
            // With no order yet, one is created for mRestaurantId. On failure only a log entry is
            // written and both buttons stay disabled.
            OrderManager.create(mRestaurantId, true, observer = object : NetworkObserver<OrderModel>(true, mContext as SwitchableProgressBar) {
                override fun onSuccess(response: OrderModel) {
                    join_link.text = response.joinDeepLink!!
                    enableSharingControls()
                }

                override fun onFailure(errorCode: Int) {
                    Logger.e("Failed to create joinable order")
                }
            })
        } else {

            // An existing order with no link is asked to become joinable before anything can be
            // shared.
            if (OrderManager.order?.joinDeepLink == null) {
                OrderManager.makeOrderJoinable(OrderManager.order!!.id, object : NetworkObserver<OrderModel>(true, mContext as SwitchableProgressBar, showMessageOnFailure = false) {
                    override fun onSuccess(response: OrderModel) {
                        join_link.text = response.joinDeepLink ?: ""
                        enableSharingControls()

                        // Storing the link on the order lets a later opening of this dialog take
                        // the branch with no network call.
                        OrderManager.order?.joinDeepLink = response.joinDeepLink
                    }

                    override fun onFailure(errorCode: Int) {
                        Logger.e("Failed to make existing order joinable")
                    }
                })
            } else {
                // The link is already known, so it is shown without a request.
                join_link.text = OrderManager.order?.joinDeepLink
                        ?: ""
                enableSharingControls()
            }

        }
    }
}
