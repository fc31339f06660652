/*
 * Keeps the home screen's order history in step with the server, one page of orders at a time.
 * refreshFromServer replaces the stored history in OrderHistoryManager with page one, and loadMore
 * merges in the page after the current one. onOrderHistoryChanged then copies the manager's list
 * into orders for observers. Both requests share page, totalPage and the loading flag, and they
 * answer on the main thread. mListener gets hideLoading on a success or a failure, and gets a
 * retry callback on a network failure.
 */
package com.dordario.clickdishes.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.constants.Timeouts
import app.data.AppSession
import app.data.OrderHistoryManager
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.network.Metadata
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.OrderService
import io.reactivex.schedulers.Schedulers

/**
 * Order history for the home screen: pages come from the server, and orders mirrors
 * OrderHistoryManager whenever onOrderHistoryChanged fires.
 */
class OrdersViewModel(app: Application) : AndroidViewModel(app), OrderHistoryManager.OrderHistoryListener {

    /**
     * Number of the last page the server confirmed, starting at 1; loadMore asks for page + 1.
     */
    private var page = 1
    val orders = MutableLiveData<List<BaseOrder>>()
    /**
     * Page count from the last response's metadata; it stays 0 until a response arrives.
     */
    private var totalPage = 0

    /**
     * Number of orders asked for in each request.
     */
    private val limit = 10

    /**
     * Set while a request is out, so loadMore and refreshFromServer never run two requests at
     * once; it is cleared in onComplete.
     */
    private var loading = false
    /**
     * Nullable, so the UI callbacks are skipped while no listener is set.
     */
    private var mListener: OrderFetchNetworkResults? = null

    init {
        // Cached history is loaded before the first server refresh starts.
        OrderHistoryManager.loadOrderHistoryFromSharedPreferences()
        refreshFromServer()
    }

    fun loadMore() {
        if (loading)
            return
        // Stop once the last known page has been reached
        else if (totalPage !in 1..page) {
            // The next page is asked for; only a successful response moves page on, to the
            // server's page, so a failed one is asked for again.
            loading = true
            // Example: page 3 and totalPage 5 request page 4, while page 5 and totalPage 5 stop.
            // totalPage 0 is outside 1..page, so a request is still made before any metadata has
            // been seen.
            OrderService.Factory.create().getOrders(AppSession.Instance.user
                    .id, page + 1, limit)
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : NetworkObserver<List<BaseOrder?>>(false) {
                        override fun onSuccess(statusCode: Int, response: List<BaseOrder?>, metadata: Metadata?) {
                            mListener?.hideLoading()
                            if (metadata != null) {
                                page = metadata.page
                                totalPage = metadata.totalPages
                            } else {
                                // With no metadata the result is treated as a single page, and 1
                                // in 1..1 stops later loadMore calls.
                                page = 1
                                totalPage = 1
                            }
                            // Null entries are dropped, and the page is merged into the existing
                            // history rather than replacing it.
                            OrderHistoryManager.insertOrUpdateBaseOrders(response.filterNotNull())
                        }

                        override fun onNetworkFailure(message: String) {
                            // The retry calls loadMore again, and it asks for the same page + 1
                            // because page was not moved on.
                            mListener?.showLoadMoreError({ loadMore() })

                        }

                        override fun onFailure() {
                            mListener?.hideLoading()
                        }

                        override fun onComplete() {
                            super.onComplete()
                            loading = false
                        }
                    })
        }
    }

    fun refreshFromServer() {
        if (loading) return
        loading = true
        // A refresh always starts again from the first page, whatever has been paged in so far.
        page = 1
        OrderService.Factory.create().getOrders(AppSession.Instance.user.id, page, limit)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<List<BaseOrder?>>(false) {
                    override fun onSuccess(statusCode: Int, response: List<BaseOrder?>, metadata: Metadata?) {
                        mListener?.hideLoading()
                        if (metadata != null) {
                            page = metadata.page
                            totalPage = metadata.totalPages
                        } else {
                            page = 1
                            totalPage = 1
                        }
                        // The stored history is replaced by this first page, so older merged pages
                        // are discarded.
                        OrderHistoryManager.resetOrderHistory(response.filterNotNull())
                    }

                    override fun onFailure() {
                        mListener?.hideLoading()
                    }

                    override fun onNetworkFailure(message: String) {
                        mListener?.showRefreshError({ refreshFromServer() })
                    }

                    override fun onComplete() {
                        super.onComplete()
                        loading = false
                    }

                })
    }

    override fun onOrderHistoryChanged() {
        // LiveData.value must be set on the main thread, and observers get the manager's whole
        // current list.
        orders.value = OrderHistoryManager.orders
    }

    fun setListener(listener: OrderFetchNetworkResults?) {
        mListener = listener
    }

    /**
     * Implemented by the UI, with retry lambdas that repeat the failed request.
     */
    interface OrderFetchNetworkResults {
        fun showLoadMoreError(onRetry: () -> Unit)

        fun showRefreshError(onRetry: () -> Unit)

        fun hideLoading()
    }
}
