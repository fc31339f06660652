/*
 * Shows a finished order as a list of its dishes followed by a summary row, under a header with
 * the short code, restaurant name and date. The launchers put either a whole serialized order or
 * only an id plus header text into the intent. onCreate checks saved state first, then a full
 * order, then an id, which starts a network fetch. Passed or fetched orders go through
 * setOrderData, which stores the order for onSaveInstanceState and fills a fresh adapter. The
 * activity is on the event bus from onCreate until onDestroy so rating prompt events can reach the
 * prompt view.
 */
package com.dordario.clickdishes.ui.orders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import app.data.OrderManager
import com.dordario.clickdishes.event.AppRatingPromptEvent
import app.events.BusProvider
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.models.order.GroupOrderModel
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.ui.orders.renderers.DishRenderer
import com.dordario.clickdishes.ui.orders.renderers.OrderSummaryRenderer
import com.dordario.clickdishes.ui.shared.BaseActivity
import app.util.AmplifyHelper
import app.util.DateTimeUtil
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.RendererAdapter

import com.squareup.otto.Subscribe

import kotlinx.android.synthetic.main.activity_completed_order.*

class CompletedOrderActivity : BaseActivity() {

    // These keys name both intent extras and saved-state entries, so onCreate reads either source
    // with the same names.
    companion object {
        private const val EXTRA_ORDER = "EXTRA_ORDER"
        private const val EXTRA_ORDER_ID = "EXTRA_ORDER_ID"
        private const val EXTRA_ORDER_SHORT_CODE = "EXTRA_ORDER_SHORT_CODE"
        private const val EXTRA_RESTAURANT_NAME = "EXTRA_RESTAURANT_NAME"
        private const val EXTRA_DATE = "EXTRA_DATE"

        fun start(context: Context, order: OrderModel) {
            val intent = Intent(context, CompletedOrderActivity::class.java)
            intent.putExtra(EXTRA_ORDER, order)
            context.startActivity(intent)
        }

        /**
         * Only the id and short code are passed, so setToolbarText receives null for the name and
         * date, and the date row is hidden until the fetched order arrives.
         */
        fun startFromGroupOrder(context: Context, order: GroupOrderModel) {
            val intent = Intent(context, CompletedOrderActivity::class.java)
            intent.putExtra(EXTRA_ORDER_ID, order.id)
            intent.putExtra(EXTRA_ORDER_SHORT_CODE, order.shortCode)
            context.startActivity(intent)
        }

        /**
         * With a null context nothing is launched, because startActivity is reached through a safe
         * call.
         */
        fun startFromBaseOrder(context: Context?, order: BaseOrder) {
            val intent = Intent(context, CompletedOrderActivity::class.java)
            intent.putExtra(EXTRA_ORDER_ID, order.id)
            intent.putExtra(EXTRA_ORDER_SHORT_CODE, order.shortCode)
            intent.putExtra(EXTRA_DATE, order.sendDate)
            intent.putExtra(EXTRA_RESTAURANT_NAME, order.name)
            context?.startActivity(intent)
        }
    }

    // order and id are what onSaveInstanceState keeps: order is set once data is shown, id as soon
    // as a fetch starts.
    private var order: OrderModel? = null
    private var id: Int? = null
    private var adapter: RendererAdapter<Any>? = null

    // OrderDish items render as dish rows and the OrderModel itself as the summary row; items of
    // other classes have no renderer bound.
    private fun initAdapter() {
        adapter =
            com.pedrogomez.renderers.RendererBuilder.create<Any>()
                .bind(OrderDish::class.java, DishRenderer())
                .bind(OrderModel::class.java, OrderSummaryRenderer())
                .build()

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    // Null short code and null name both become empty strings before formatting, so the row is
    // hidden only when the formatted resource text is blank.
    private fun setToolbarText(shortCode: String?, restaurantName: String?, sendDate: String?) {
        val text = getString(R.string.short_code_and_restaurant_name, shortCode.orEmpty(), restaurantName.orEmpty())
        if (text.isNotBlank()) {
            restaurant.text = text
            restaurant.visibility = View.VISIBLE
        } else {
            restaurant.text = ""
            restaurant.visibility = View.GONE
        }

        if (sendDate == null || sendDate.isBlank()) {
            date.text = ""
            date.visibility = View.GONE
        } else {
            date.text = sendDate
            date.visibility = View.VISIBLE
        }
    }

    // Cart items are added before the order itself, so the summary row always ends the list.
    private fun setOrderData(order: OrderModel) {
        this.order = order

        // A null or blank orderDate gives an empty string, which setToolbarText treats as no date.
        val date = order.orderDate?.takeIf(String::isNotBlank)?.let { DateTimeUtil.formatDateTime(it, locale) }.orEmpty()
        setToolbarText(order.shortCode, order.restaurantName, date)
        initAdapter()
        adapter?.addAllAndNotify(order.cartItems)
        adapter?.addAndNotify(order)
    }

    // The id is recorded before the request, so a rotation mid-fetch saves it and onCreate fetches
    // again; on network failure the empty view offers a retry that calls getOrder with the same
    // id.
    private fun getOrder(id: Int) {
        this.id = id
        empty.visibility = View.GONE
        OrderManager.get(id, object : NetworkObserver<OrderModel>(showProgress = true, progressBarView = progress_bar, showMessageOnFailure = false) {
            override fun onSuccess(response: OrderModel) = setOrderData(response)
            override fun onNetworkFailure(message: String) {
                empty.showNoInternetView {getOrder(id)}
                empty.visibility = View.VISIBLE
            }
        })
    }

    // Called by the Otto bus only while this activity is registered.
    @Subscribe
    fun onAppRatingPromptEvent(event: AppRatingPromptEvent) = AmplifyHelper.showPromptIfNeeded(prompt_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed_order)
        setHomeActionBar(homeUpIndicator = R.drawable.ic_close_black)

        BusProvider.bus.register(this)
        prompt_view.addPromptEventListener(PromptEventListener)

        initAdapter()

        // Saved state takes priority over the intent, and a saved order beats a saved id, so an
        // order already loaded is not fetched again.
        if (savedInstanceState != null) {
            when {
                savedInstanceState.containsKey(EXTRA_ORDER) -> {
                    val order = savedInstanceState.getSerializable(EXTRA_ORDER) as OrderModel
                    setOrderData(order)
                }
                savedInstanceState.containsKey(EXTRA_ORDER_ID) -> {
                    val id = savedInstanceState.getInt(EXTRA_ORDER_ID)
                    getOrder(id)
                }
            }
        } else if (intent.hasExtra(EXTRA_ORDER)) {
            val order = intent.getSerializableExtra(EXTRA_ORDER) as OrderModel
            setOrderData(order)
        } else if (intent.hasExtra(EXTRA_ORDER_ID)) {
            // The -1 default is not reached here, since hasExtra has just confirmed the key.
            val id = intent.getIntExtra(EXTRA_ORDER_ID, -1)
            this.getOrder(id)

            val shortCode = intent.getStringExtra(EXTRA_ORDER_SHORT_CODE)
            val restaurantName = intent.getStringExtra(EXTRA_RESTAURANT_NAME)
            // The header from extras shows while the fetch runs; a successful fetch replaces it
            // through setOrderData.
            val date = intent.getStringExtra(EXTRA_DATE)?.let { DateTimeUtil.formatDateTime(it, locale) }.orEmpty()
            setToolbarText(shortCode, restaurantName, date)
        }

        done.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        BusProvider.bus.unregister(this)
        super.onDestroy()
    }

    // Both values can be saved together; onCreate then restores from the order and skips the
    // fetch.
    override fun onSaveInstanceState(outState: Bundle) {
        if (order != null) {
            outState.putSerializable(EXTRA_ORDER, order)
        }

        if (id != null) {
            outState.putInt(EXTRA_ORDER_ID, id!!)
        }

        super.onSaveInstanceState(outState)
    }
}
