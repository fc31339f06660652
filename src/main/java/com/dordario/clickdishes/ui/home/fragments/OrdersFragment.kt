/*
 * Displays the orders held by OrdersViewModel in a RecyclerView, with pull-to-refresh, paging
 * triggered by scrolling, and a server refresh whenever an order notification is broadcast
 * locally. Data flows from the view model's orders LiveData through an observer into
 * OrdersAdapter. Fetch failures come back through the OrderFetchNetworkResults callbacks: a failed
 * refresh swaps the list for a placeholder, and a failed page load shows a snackbar. The view
 * model listens to OrderHistoryManager only between onResume and onPause, while the broadcast
 * receiver stays registered from onActivityCreated until onDestroy.
 */
package com.dordario.clickdishes.ui.home.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.bitmaps.IntentBitmapUtils
import app.data.OrderHistoryManager
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.notification.NotificationAction
import com.dordario.clickdishes.ui.home.OrdersViewModel
import com.dordario.clickdishes.ui.home.adapters.OrdersAdapter
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.dordario.clickdishes.view.EmptyView
import com.google.android.material.snackbar.Snackbar

class OrdersFragment : BaseFragment(), OrdersViewModel.OrderFetchNetworkResults {

    override val mIsLoginRequired = true
    /**
     * Lazily scoped to this fragment, so the same instance survives until the fragment is finally
     * destroyed and is first created when a callback touches it.
     */
    private val viewModel: OrdersViewModel by lazy {
        ViewModelProviders.of(this).get(OrdersViewModel::class.java)
    }

    /**
     * Number of items from the end at which the next page is requested.
     */
    private val loadThreshold = 2
    private lateinit var adapter: OrdersAdapter

    /**
     * Any broadcast matching the order filter built in onActivityCreated triggers a full reload,
     * not a partial update.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.refreshFromServer()
        }
    }

    companion object {
        fun createFragment(): OrdersFragment {
            return OrdersFragment()
        }
    }

    override fun onDestroy() {
        // Drops the view model's reference to this fragment so results arriving after destruction
        // have nowhere to go.
        viewModel.setListener(null)
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
            super.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with addListener in onResume, so history changes reach the view model only while
        // the fragment is in the foreground.
        OrderHistoryManager.removeListener(viewModel)
    }

    override fun onResume() {
        super.onResume()
        OrderHistoryManager.addListener(viewModel)
        // Runs the change handler once right after re-listening, so the view model is poked even
        // if history changed while no listener was attached.
        viewModel.onOrderHistoryChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The spinner stays visible until the first orders emission hides it in the observer
        // below.
        requireView().findViewById<FrameLayout>(R.id.progress_bar).visibility = View.VISIBLE

        adapter = OrdersAdapter(locale)

        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter

        viewModel.setListener(this)

        // Each emission ends both loading states (the initial spinner and the pull-to-refresh
        // indicator) before the adapter receives the new list.
        viewModel.orders.observe(this, Observer {
            requireView().findViewById<FrameLayout>(R.id.progress_bar).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.body_swipe_refresh).isRefreshing = false
            adapter.submitList(requireView().findViewById(R.id.list), it)
        })

        activity?.let {
            it.findViewById<SwipeRefreshLayout>(R.id.body_swipe_refresh)
                .setColorSchemeColors(ContextCompat.getColor(it, R.color.colorPrimary))

            it.findViewById<SwipeRefreshLayout>(R.id.empty_swipe_refresh)
                .setColorSchemeColors(ContextCompat.getColor(it, R.color.colorPrimary))
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.body_swipe_refresh)
            .setOnRefreshListener {
                viewModel.refreshFromServer()
            }

        // Loads the next page once the last visible item is within loadThreshold of the end
        requireView().findViewById<RecyclerView>(R.id.list)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisible = lm.findLastVisibleItemPosition()
                    // With 20 items and a threshold of 2, loadMore fires once the last visible
                    // position reaches 18. The itemCount guard matters because an empty list gives
                    // -1 >= 0 - 2, which would otherwise request a page. The check runs on every
                    // scroll event near the end, so loadMore can be called repeatedly.
                    if (adapter.itemCount > 0 && lastVisible >= adapter.itemCount - loadThreshold) {
                        viewModel.loadMore()
                    }
                }
            })

        // The filter covers every order notification action listed here, so each of them leads to
        // a refresh.
        val filter = IntentBitmapUtils.intentFilterOf(NotificationAction.ORDER_SENT).apply {
            IntentBitmapUtils.addTypeAction(this, NotificationAction.ORDER_ACCEPTED)
            IntentBitmapUtils.addTypeAction(this, NotificationAction.ORDER_REMOVED)
            IntentBitmapUtils.addTypeAction(this, NotificationAction.ORDER_COMPLETED)
            IntentBitmapUtils.addTypeAction(this, NotificationAction.ORDER_REJECTED)
            IntentBitmapUtils.addTypeAction(this, NotificationAction.ORDER_UPDATED)
        }
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, filter)
        }

    }

    /**
     * A paging failure keeps the loaded items on screen and offers the retry in an indefinite
     * snackbar.
     */
    override fun showLoadMoreError(onRefresh: () -> Unit) {
        showNetworkErrorSnackbar(onRefresh)
    }

    override fun showRefreshError(onRefresh: () -> Unit) {
        // A refresh failure hides the list entirely and shows the placeholder with a retry.
        showNetworkErrorPlaceholder(onRefresh)
    }

    override fun hideLoading() {
        hideNetworkError()
    }

    /**
     * Reverses the view swap made by showNetworkErrorPlaceholder.
     */
    private fun hideNetworkError() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.body_swipe_refresh).visibility = View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.empty_swipe_refresh).visibility = View.GONE
    }

    private fun showNetworkErrorPlaceholder(onRefresh: () -> Unit) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.body_swipe_refresh).visibility = View.GONE
        requireView().findViewById<EmptyView>(R.id.empty_view).showNoInternetView(onRefresh)
        requireView().findViewById<SwipeRefreshLayout>(R.id.empty_swipe_refresh).visibility =
            View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.empty_swipe_refresh)
            .setOnRefreshListener { onRefresh() }
        requireView().findViewById<SwipeRefreshLayout>(R.id.empty_swipe_refresh).isRefreshing = false
        // Emptying the adapter means a later successful emission fills a blank list rather than
        // showing stale rows.
        adapter.clear()
    }

    private fun showNetworkErrorSnackbar(onRefresh: () -> Unit) {
        val snackbar = Snackbar.make(
            requireView().findViewById<SwipeRefreshLayout>(R.id.body_swipe_refresh),
            R.string.error_no_connection_title,
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(R.string.refresh) { onRefresh() }
        snackbar.show()
    }
}
