/*
 * Lets the user pick a delivery location for a restaurant's order from a searchable, endlessly
 * scrolling list backed by DeliveryViewModel. Search text flows into the view model, and its
 * observed locations feed the adapter, the scroll listener's loading state and the empty-results
 * view. Choosing a location records it among recent locations, sends it to OrderManager, and
 * closes the screen once the order update succeeds.
 */
package com.dordario.clickdishes.ui.orders

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.DeliveryLocation
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.ui.orders.adapters.DeliveryAdapter
import com.dordario.clickdishes.ui.shared.BaseActivity
import app.util.EndlessScrollListener
import app.data.AppSession
import app.data.OrderManager
import kotlinx.android.synthetic.main.activity_delivery_select.*

class DeliverySelectActivity : BaseActivity() {

    private lateinit var viewModel: DeliveryViewModel
    private lateinit var adapter: DeliveryAdapter

    private var restaurantId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_select)
        setSupportActionBar(toolbar)
        setHomeActionBar(homeUpIndicator = R.drawable.ic_back_black)

        // The saved state takes priority over the launching intent; -1 is the fallback when
        // neither supplies an id.
        restaurantId =
            savedInstanceState?.getInt(EXTRA_RESTAURANT_ID) ?: intent.getIntExtra(EXTRA_RESTAURANT_ID, -1)

        adapter = DeliveryAdapter(object : DeliveryAdapter.OnLocationSelectedListener {
            override fun onLocationSelected(location: DeliveryLocation) {
                val id = location.id
                updateRecentLocations(location)
                // The screen finishes only in onSuccess, so a failed update leaves the user on the
                // list to try again.
                OrderManager.updateDelivery(id, object : NetworkObserver<OrderModel>(
                    true, this@DeliverySelectActivity
                ) {
                    override fun onSuccess(response: OrderModel) {
                        super.onSuccess(response)
                        this@DeliverySelectActivity.finish()
                    }
                })
            }
        })

        // The factory is how restaurantId reaches the view model's constructor, since the default
        // provider cannot pass arguments.
        viewModel = ViewModelProviders.of(this, DeliveryViewModelFactory(restaurantId))
            .get(DeliveryViewModel::class.java)
        val scrollListener = object : EndlessScrollListener(25) {
            override fun onLoadMore() {
                viewModel.loadMore()
            }
        }

        list.adapter = adapter
        viewModel.locations.observe(this, Observer {
            adapter.submitList(it)
            // Passing the current item count lets the listener leave its loading state before it
            // requests another page.
            scrollListener.finishLoading(adapter.items.size)

            // The no-results view appears only for a non-blank query with nothing found; an empty
            // list with no query keeps it hidden.
            if (adapter.isEmpty() && search.text.isNotBlank()) {
                empty.visibility = View.VISIBLE
                empty.showNoResultsView(search.text.toString())
            } else {
                empty.visibility = View.GONE
            }
        })

        list.addOnScrollListener(scrollListener)
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Resetting before searching clears the scroll listener's paging progress, so
                // scrolling through the new result set starts fresh.
                scrollListener.reset()
                viewModel.search(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // no-op
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The id is written before calling super, so it is in the bundle that onCreate reads back
        // after recreation.
        outState.putInt(EXTRA_RESTAURANT_ID, restaurantId)
        super.onSaveInstanceState(outState)
    }

    // Puts the chosen location first and keeps at most five distinct recent locations
    fun updateRecentLocations(location: DeliveryLocation) {
        val newList = ArrayList<DeliveryLocation>()
        newList.addAll(viewModel.recent)

        newList.add(0, location)

        // For example, recent [A,B,C,D,E] with C chosen gives [C,A,B,C,D,E], and distinctBy keeps
        // the first C, yielding [C,A,B,D,E]; a new X gives [X,A,B,C,D,E], and take(5) drops E.
        AppSession.getInstance().saveRecentLocations(
            newList.distinctBy { it.id }.take(5)
        )
    }

    class DeliveryViewModelFactory(private val restaurantId: Int) :
        ViewModelProvider.Factory {
        /**
         * modelClass is ignored and a DeliveryViewModel is always returned, so this factory only
         * suits requests for that class.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DeliveryViewModel(restaurantId) as T
        }
    }

    companion object {
        private const val EXTRA_RESTAURANT_ID = "EXTRA_RESTAURANT_ID"
    }
}
