/*
 * Screen where a user rates an order's restaurant with stars and an optional message, then returns
 * to the home screen. Launcher.start packs the order id, restaurant id and restaurant name into
 * intent extras, and onCreate reads them back before setUpViews builds the title and listeners.
 * When the current order has a user entry, that user's earlier rating and message prefill the
 * form, and the submit label shows whether this is an update. Submitting sends the rating through
 * OrderService; success, or the back button, opens HomeActivity and finishes this one.
 */
package com.dordario.clickdishes.ui.restaurants

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import app.bitmaps.ResourceIds
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.data.OrderManager
import app.events.BusProvider
import app.events.ToastMessageEvent
import app.util.AmplifyHelper
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.RatingRequest
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.view.ShapeDrawableRatingBar
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView
import com.github.stkent.amplify.tracking.interfaces.IEventListener

class RatingActivity: BaseActivity() {
    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    companion object Launcher {
        fun start(context: Context, order: OrderModel, fromCurrentOrder: Boolean) {
            val intent = Intent(context, RatingActivity::class.java)
            intent.putExtra("EXTRA_ORDER_ID", order.id)
            intent.putExtra("EXTRA_RESTAURANT_ID", order.restaurantId)
            intent.putExtra("EXTRA_RESTAURANT_NAME", order.restaurantName)
            intent.putExtra("EXTRA_FROM_CURRENT_ORDER", fromCurrentOrder)
            context.startActivity(intent)
        }
    }

    /**
     * These stay 0 when the intent lacks the matching extra.
     */
    private var restaurantId: Int = 0
    private var orderId: Int = 0
    private var restaurantName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)

        orderId = intent.getIntExtra("EXTRA_ORDER_ID", 0)
        restaurantId = intent.getIntExtra("EXTRA_RESTAURANT_ID", 0)
        restaurantName = intent.getStringExtra("EXTRA_RESTAURANT_NAME")

        // A missing or empty name falls back to a fixed label, which is used in both the title
        // text and the action bar.
        if (null == restaurantName || "" == restaurantName) {
            restaurantName = "Restaurant"
        }

        setUpViews()

        // Every event from the feedback prompt view is forwarded to analytics.
        findViewById<DefaultLayoutPromptView>(ResourceIds.prompt_view).addPromptEventListener(IEventListener { event ->
            AnalyticsTracker.trackFeedbackEvent(event)
        })

        setHomeActionBar(restaurantName, R.drawable.ic_close_black)
    }

    private fun setUpViews() {
        findViewById<TextView>(ResourceIds.add_rating_title).text = getString(R.string.add_rating, restaurantName)
        // Any change to below one star is lifted back to one, and that assignment re-enters this
        // listener with fromUser false.
        findViewById<ShapeDrawableRatingBar>(ResourceIds.rating).onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                if (rating < 1f) {
                    ratingBar.rating = 1f
                }

                // If explicit user interaction and 5 star given item, show prompt if needed
                if (fromUser && rating.compareTo(5f) == 0) {
                    AmplifyHelper.showPromptIfNeeded(findViewById(ResourceIds.prompt_view))
                }
            }
        }

        findViewById<Button>(ResourceIds.submit).setOnClickListener {
            // Both values are read at click time, so they reflect the latest edits.
            val rating: Float = findViewById<ShapeDrawableRatingBar>(ResourceIds.rating).rating
            val message: String = findViewById<EditText>(ResourceIds.message).text.toString()
            sendRating(rating, message)
        }

        // Prefill runs after the listener is attached, so a stored rating below one star is also
        // lifted to one.
        OrderManager.order?.currentUser?.let {
            findViewById<EditText>(ResourceIds.message).setText(it.ratingMessage)
            findViewById<ShapeDrawableRatingBar>(ResourceIds.rating).rating = it.rating
            if (it.hasRated()) {
                findViewById<Button>(ResourceIds.submit).setText(R.string.update_rating)
            } else {
                findViewById<Button>(ResourceIds.submit).setText(R.string.submit_rating)
            }
        }
    }

    private fun startHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP removes any activities above an existing HomeActivity, and finish also drops
        // this screen from the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun sendRating(rating: Float, review: String) {
        // A zero rating means no star was chosen; it posts a toast event and sends no request.
        if (rating == 0f) {
            BusProvider.bus.post(ToastMessageEvent(R.string.select_star_rating))
            return
        }

        val userId = AppSession.getInstance().user.id
        // The request runs on the io scheduler and its result is observed on the main thread, so
        // startHomeActivity can touch the UI; it gives up after 10 units of Timeouts.timeUnit.
        OrderService.Factory.create().orderAddRating(userId, restaurantId, orderId, RatingRequest(rating, review))
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Int>(false) {
                    // Only success navigates away; any failure is handled by NetworkObserver, and
                    // the user stays on this screen.
                    override fun onSuccess(t: Int) {
                        startHomeActivity()
                    }
                })
    }

    /**
     * Backing out sends nothing but still lands on HomeActivity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startHomeActivity()
    }
}
