/*
 * Renders one BaseOrder as a list row showing its image, name, price, date, dishes and a status
 * block whose text, colour and button depend on the status string. Tapping the row opens either
 * the completed-order screen or the live status screen. The button on paid or completed orders
 * starts a reorder, first asking food-truck orders to confirm the address. The reorder request
 * runs on the io scheduler and is observed on the main thread; on success it opens
 * RestaurantActivity with OrderSummaryActivity above it, and the hosting context must implement
 * SwitchableProgressBar.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.app.TaskStackBuilder
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.util.CurrencyUtil
import app.util.DateTimeUtil
import app.util.FirebaseLoggingUtil
import app.util.SpanTextUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.ui.orders.CompletedOrderActivity
import com.dordario.clickdishes.ui.orders.OrderStatusActivity
import com.dordario.clickdishes.ui.orders.OrderSummaryActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.SwitchableProgressBar
import com.pedrogomez.renderers.Renderer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class OrderRenderer (private val locale: Locale) : Renderer<BaseOrder>(){
    /**
     * One shared listener, reachable only through instance, that just closes the dialog it is
     * attached to.
     */
    private class DismissListener private constructor() : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val instance = DismissListener()
        }
    }

    /**
     * attachToRoot is false because the renderer library adds the row to its parent.
     */
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup): View = inflater.inflate(R.layout.item_order, parent, false)
    override fun render(payloads: MutableList<Any>?) {

        // Listeners are set again on every render because row views are reused, and the lambdas
        // read content when clicked, so they always act on the order currently bound.
        rootView.setOnClickListener {
            // A paid order counts as finished once hasPassedPickupTimeOneHour() returns true; for
            // example, status "paid" with that check true opens the completed screen instead of
            // the status screen.
            if (content.status == "completed" || (content.status == "paid" && content.hasPassedPickupTimeOneHour())){
                startCompletedOrderActivity()
            } else startOrderStatusActivity()
        }
        // Only paid or completed orders reorder from the button; any other status forwards the tap
        // to the row's own click handling.
        rootView.findViewById<Button>(R.id.pickup).setOnClickListener {
            if (content.status == "paid" || content.status == "completed") {
                confirmReorder(content.id)
            } else rootView.callOnClick()
        }
        Glide.with(context).load(content.url).apply(RequestOptions().placeholder(R.drawable.card_background_gradient).centerCrop()).transition(DrawableTransitionOptions.withCrossFade()).into(rootView.findViewById<ImageView>(R.id.image))
        rootView.findViewById<TextView>(R.id.name).text = content.name
        rootView.findViewById<TextView>(R.id.price).text = CurrencyUtil.formatCurrency(content.price, content.currency)

        // The when below overrides this for every status it lists: subheader mode sets the button
        // to GONE and action mode sets it to VISIBLE, so only a status outside the when keeps
        // INVISIBLE.
        val shouldBeVisible = content.status == "accepted"
        rootView.findViewById<Button>(R.id.pickup).visibility = if(shouldBeVisible) VISIBLE else INVISIBLE

        rootView.findViewById<TextView>(R.id.date).text = DateTimeUtil.formatDate(content.sendDate, locale)
        // "paid" and "completed" share the same complete label with a reorder button, while
        // "rejected" puts the order message on the button text.
        when(content.status) {
            "accepted" -> showStatusWithSubheader(
                context.getString(R.string.accepted),
                content.message,
                R.color.colorPrimary
            )
            "pending" -> showStatusWithSubheader(
                context.getString(R.string.waiting),
                context.getString(R.string.for_restaurant),
                R.color.grey_dark
            )
            "paid" -> showActionStatus(context.getString(R.string.complete), context.getString(R.string.reorder), R.color.colorPrimary)
            "completed" -> showActionStatus(context.getString(R.string.complete), context.getString(R.string.reorder), R.color.colorPrimary)
            "rejected" -> showActionStatus(context.getString(R.string.rejected), content.message, R.color.grey_dark)
            "preparing" -> showStatusWithSubheader(
                context.getString(R.string.preparing),
                content.message,
                R.color.colorPrimary
            )
        }
        // A null dish list shows an empty string; otherwise dishes are joined with the default ",
        // " separator.
        rootView.findViewById<TextView>(R.id.dishes).text = content.dishes?.joinToString() ?: ""
    }
    /**
     * Subheader mode shows the second line as text and removes the button from the layout.
     */
    private fun showStatusWithSubheader(status: String, subheader: String?, colour: Int){
        rootView.findViewById<TextView>(R.id.status).text = status
        rootView.findViewById<TextView>(R.id.status_subheader).text = subheader
        rootView.findViewById<TextView>(R.id.status_subheader).visibility = VISIBLE
        rootView.findViewById<Button>(R.id.pickup).visibility = GONE
        setStatusColor(colour)
    }
    /**
     * Action mode hides the subheader and shows the second line as the button's label.
     */
    private fun showActionStatus(status: String, action: String?, colour: Int) {
        rootView.findViewById<TextView>(R.id.status).text = status
        rootView.findViewById<Button>(R.id.pickup).text = action
        rootView.findViewById<TextView>(R.id.status_subheader).visibility = GONE
        rootView.findViewById<Button>(R.id.pickup).visibility = VISIBLE
        setStatusColor(colour)
    }
    private fun setStatusColor(colour: Int){
        // colour is a resource id, resolved here to a colour value that is applied to both the
        // status and the subheader.
        val colorValue = ContextCompat.getColor(context, colour)

        rootView.findViewById<TextView>(R.id.status).setTextColor(colorValue)
        rootView.findViewById<TextView>(R.id.status_subheader).setTextColor(colorValue)
    }

    private fun startOrderStatusActivity()
    {
        val intent = Intent(context, OrderStatusActivity::class.java)
        // Only the order id is passed, so the status screen works from that id rather than from
        // the order object.
        intent.putExtra("EXTRA_ORDER_ID", content.id)
        context?.startActivity(intent)
    }

    private fun startCompletedOrderActivity()
    {
        CompletedOrderActivity.startFromBaseOrder(context, content)
    }
    private fun confirmReorder(orderId: Int)
    {
        // Food truck orders ask the user to confirm the truck's address before reordering
        if (content.restaurantIsFoodTruck != 0 && !content.name.isBlank()){
            // The dialog is used only when both the name and the displayed address are non-blank;
            // otherwise the code falls through to an immediate reorder.
            val address = content.displayedAddress();
            if (!address.isBlank()){
                val message = rootView.context.getString(R.string.food_truck_reorder_confirmation, content.name, address);

                if (context is BaseActivity){
                    val activity = context as BaseActivity;
                    // Showing a dialog on a finishing or destroyed activity fails, so this path
                    // returns without reordering. isDestroyed exists only from API 17, hence the
                    // version check.
                    if (activity.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
                        return;
                    }
                }

                val builder = AlertDialog.Builder(rootView.context, R.style.AlertDialogTheme);
                builder.setTitle(R.string.location_confirm_title);
                // Marks the restaurant name and the address as bold inside the message.
                builder.setMessage(SpanTextUtil.setTextBold(message, content.name, address));
                builder.setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        // The confirm button dismisses the dialog first and then reorders with the
                        // captured order id.
                        reorder(orderId)
                    }
                })
                builder.setNegativeButton(R.string.dismiss, DismissListener.instance);
                builder.show();
                // Returning here means the reorder runs only from the confirm button.
                return
            }
        }

        reorder(orderId);
    }
    private fun reorder(orderId: Int){
        val clientId = AppSession.Instance.client.id

        // The request gives up after 10 units of Timeouts.timeUnit. It runs on the io scheduler
        // and delivers results on the main thread, so onSuccess can start activities.
        val observable = OrderService.Factory.create()
            .reorder(clientId, orderId)
            .timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // Throws ClassCastException if the hosting context does not implement
        // SwitchableProgressBar.
        val progressBar = context as SwitchableProgressBar

        // On success the reorder is logged to Firebase, the restaurant summary is opened and the
        // order view is tracked, in that order.
        observable.subscribe(object : NetworkObserver<OrderModel>(true, progressBar) {
            override fun onSuccess(response: OrderModel) {
                FirebaseLoggingUtil.logReOrder(context, response.restaurantId)
                openRestaurantSummary(response)
                AnalyticsTracker.trackOrderView(response);
            }
        })
    }
    private fun openRestaurantSummary(order: OrderModel)
    {
        val restaurantIntent = RestaurantActivity.createReorderIntent(context, order, true)
        val summaryIntent = Intent(context, OrderSummaryActivity::class.java)
        summaryIntent.putExtra("EXTRA_ORDER", order)

        // TaskStackBuilder starts both activities as one stack with the summary on top, so
        // pressing back from the summary returns to the restaurant screen.
        val taskBuilder = TaskStackBuilder.create(context)
        taskBuilder.addNextIntent(restaurantIntent)
        taskBuilder.addNextIntent(summaryIntent)
        taskBuilder.startActivities()
}
}
