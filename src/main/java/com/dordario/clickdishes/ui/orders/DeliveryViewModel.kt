package com.dordario.clickdishes.ui.orders

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.constants.Timeouts
import app.data.AppSession
import com.dordario.clickdishes.models.order.DeliveryLocation
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.service.RestaurantService
import shared.tools.logging.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Handles [DeliveryLocation]s for a particular [id]
 *
 */
class DeliveryViewModel(private val id: Int) : ViewModel() {

    /**
     * Recently used delivery locations
     */
    val recent: List<DeliveryLocation> = AppSession.Instance.get().getRecentDeliveryLocations()

    /**
     * [MutableLiveData] that can be observed for [DeliveryLocation]s
     */
    val locations = MutableLiveData<List<DeliveryLocation>>()
    private var query = ""
    private var page = 1
    private var totalPages = 1
    /**
     * Holds the recent locations matching the query first, then each loaded page appended after
     * them. The whole list is posted to locations on every successful response.
     */
    private val collection = ArrayList<DeliveryLocation>()
    private val compositeDisposable = CompositeDisposable()
    private val subject = BehaviorSubject.create<String>()

    init {
        configureAutoComplete()
        // Add recent locations
        collection.addAll(recent)
        // Load an initial page
        load()
    }

    /**
     * Configures the auto complete fields perform any search
     */
    private fun configureAutoComplete() {

        subject.debounce(200L, TimeUnit.MILLISECONDS)
               .observeOn(AndroidSchedulers.mainThread())
               .distinctUntilChanged()
               .switchMap(
                        Function<String, Observable<NetworkResponse<List<DeliveryLocation>>>> {
                            // Query and page must be reset before getObservable runs, because it
                            // reads both to pick the endpoint and the page.
                            query = it
                            page = 1
                            // A page still loading for the old query is dropped with it.
                            compositeDisposable.clear()
                            collection.clear()
                            // Matching recent locations are listed again ahead of the new results.
                            // An empty query matches every name, because contains ignores case.
                            collection.addAll(getFilteredRecent())
                            // Each request times out and fails on its own, off the main thread, so a
                            // pause in typing or a failed search doesn't end the search.
                            return@Function getObservable().timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io())
                                    .doOnError(SearchErrorHandler).onErrorResumeNext(Observable.empty())
                        })
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(Consumer<NetworkResponse<List<DeliveryLocation>>> { handleResult(it) }, SearchErrorHandler)
    }

    /**
     * Returns the [recent] locations whose name contains the [query]
     */
    private fun getFilteredRecent(): List<DeliveryLocation> {
        val list = ArrayList<DeliveryLocation>()
        recent.forEach {
            if (it.name.contains(query, true)) list.add(it)
        }
        return list
    }

    /**
     * Depending on the state of the view, returns the correct observable.
     *
     * @return An [Observable] to get locations tied to the [id]
     */
    private fun getObservable(): Observable<NetworkResponse<List<DeliveryLocation>>> {
        val service = RestaurantService.Factory.create()

        // A whitespace-only query counts as blank, so it loads the unfiltered list instead of
        // searching.
        return if (getState() == 1) {
            // Both endpoints are always asked for 50 items per page.
            service.searchForDeliveryLocations(id, query, page, 50)
        } else {
            service.getDeliveryLocations(id, page, 50)
        }
    }

    /**
     * The state of the viewmodel. If the [query] is blank, state is 0, otherwise 1
     */
    private fun getState() = if (!query.isBlank()) {
        1
    } else {
        0
    }

    /**
     * Loads the current page
     */
    private fun load() {
        val disposable = getObservable().timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<NetworkResponse<List<DeliveryLocation>>> { handleResult(it) }, DetailsErrorHandler)

        compositeDisposable.add(disposable)
    }

    /**
     * Loads more locations from the server if the [page] is not greater than [totalPages]
     */
    fun loadMore() {
        // Page starts at 1 and advances only after a successful response. With totalPages 3, pages
        // 1 to 3 load, page then becomes 4, and further calls do nothing.
        if (page <= totalPages) {
            load()
        }
    }

    /**
     * Clears the [compositeDisposable]
     */
    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }

    /**
     * Begins a new search on [text]
     *
     * @param text The name of the [DeliveryLocation] to be searched for.
     */
    fun search(text: String) {
        // Each text is pushed into the subject consumed by configureAutoComplete, whose results
        // also arrive through handleResult.
        subject.onNext(text)
    }


    /**
     * Called with a response for the current [query] to update the [collection]
     *
     * @param result The result of the response
     */
    private fun handleResult(result: NetworkResponse<out List<DeliveryLocation>>) {

        // A failed response leaves collection, page and totalPages untouched, so the next loadMore
        // requests the same page again.
        if (result.isSuccessful) {
            val newItems = ArrayList<DeliveryLocation>()

            // Keep only the results that are not among the recent locations
            result.data.forEach { if (!recent.contains(it)) newItems.add(it) }

            collection.addAll(newItems)

            // Without metadata the result is treated as a single page, so loadMore stops after
            // page 1.
            totalPages = result.metadata?.totalPages ?: 1

            // Pass the locations to the LiveData
            locations.postValue(collection)

            // Increment the current page
            page++
        }
    }

    /**
     * Handles an error searching
     */
    private object SearchErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Errors are only logged. No state is reset and nothing is posted to locations; the next
            // query searches again.
            Logger.error(throwable, "Failed to search")
        }
    }

    /**
     * Handles an error loading a page of locations
     */
    private object DetailsErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Logger.error(throwable, "Could not fetch details.")
        }
    }

    private companion object
}
