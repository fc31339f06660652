/*
 * Adapts an RxJava observer of NetworkResponse values into UI callbacks. The progress indicator is
 * shown as soon as the observer is built and hidden again in onNext, onError and onComplete. A
 * successful response runs the optional default session updates first, then all three onSuccess
 * overloads. Failed responses and exceptions become a negative code and a localized message, which
 * goes to showMessage and then the failure hooks. Every callback returns early once the owning
 * activity is finishing.
 */
package com.dordario.clickdishes.network

import android.app.Activity
import android.view.View

import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.ui.shared.SwitchableProgressBar

import app.data.AppSession
import app.data.OrderManager
import app.events.MessageEvent
import app.events.BusProvider
import shared.tools.logging.Logger

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import retrofit2.HttpException

abstract class NetworkObserver<T>(
        private val showProgress: Boolean,
        private val switchableProgressBar: SwitchableProgressBar? = null,
        private val progressBarView: View? = null,
        private val hasDefaultActions: Boolean = true,
        private val showMessageOnFailure: Boolean = true,
        private val showMessageOnNetworkError: Boolean = true,
) : Observer<NetworkResponse<T>> {

	/**
	 * Set only when switchableProgressBar is itself an Activity; the weak reference lets that
	 * activity be collected while a request is still pending.
	 */
	private val activity: WeakReference<Activity>?
	
	init {
		// The constructor throws IllegalArgumentException when showProgress is true but neither
		// progress UI is supplied.
		if (showProgress && !(switchableProgressBar != null || progressBarView != null)) {
			throw IllegalArgumentException(
				"Switchable progress bar and progress bar view were not provided, or are not accessible. At least one must be provided if showing progress."
			)
		}
		
		if (showProgress) {
			// Progress starts at construction rather than in onSubscribe, which does nothing.
			showProgressBar()
		}
		activity =
			if (switchableProgressBar == null || switchableProgressBar !is Activity) {
				null
			}
			else {
				WeakReference(switchableProgressBar)
			}
	}
	
	private fun hideProgressBar() {
		progressBarView?.visibility = View.GONE
		switchableProgressBar?.hideProgress()
	}
	
	open fun onSuccess(response: T) = Unit
	
	open fun onSuccess(code: Int, response: T) = Unit
	
	open fun onSuccess(code: Int, response: T, metadata: Metadata? = null) = Unit
	
	open fun onFailure(code: Int): Unit = Unit
	
	open fun onFailure(): Unit = Unit
	
	private fun onFailure(response: NetworkResponse<*>) {
		onFailure(response.code, response.message)
	}
	
	/**
	 * A null or cleared reference gives false, so callbacks still run after the activity has been
	 * collected.
	 */
	private fun pageHasFinished(): Boolean = activity?.get()?.isFinishing == true
	
	private fun showProgressBar() {
		progressBarView?.visibility = View.VISIBLE
		switchableProgressBar?.showProgress()
	}
	
	override fun onComplete() {
		if (pageHasFinished()) return
		
		if (showProgress) {
			hideProgressBar()
		}
	}
	
	override fun onError(exception: Throwable) {
		if (pageHasFinished()) return
		
		if (showProgress) {
			hideProgressBar()
		}
		
		// Timeouts and connection failures both show the cannot_connect message through
		// onNetworkFailure. For example, an HttpException with status 503 becomes
		// SERVER_AT_CAPACITY (-2) and any other status becomes SERVER_ERROR (-3). Anything else
		// becomes OTHER_ERROR (-4) with the exception message, or an empty string if it has none.
		when (exception) {
			is TimeoutException, is SocketTimeoutException -> {
				Logger.error("Request timed out, " + exception.message)
				val message =
					App.application.applicationContext.getString(R.string.cannot_connect_to_internet)
				onNetworkFailure(message)
			}
			is NetworkUnavailableException, is UnknownHostException, is ConnectException -> {
				Logger.error("Network unavailable, " + exception.message)
				val message =
					App.application.applicationContext.getString(R.string.cannot_connect_to_internet)
				onNetworkFailure(message)
			}
			is HttpException -> {
				Logger.error("HTTP exception, " + exception.message)
				if (exception.code() == ERROR_AT_CAPACITY) {
					val message =
						App.application.applicationContext.getString(R.string.server_at_capacity)
					onFailure(SERVER_AT_CAPACITY, message)
				}
				else {
					val message =
						App.application.applicationContext.getString(R.string.server_error)
					onFailure(SERVER_ERROR, message)
				}
			}
			else -> {
				Logger.error("Error, " + exception.message)
				
				onFailure(OTHER_ERROR, exception.message ?: "")
			}
		}
		
		onComplete()
	}
	
	/**
	 * Network failures only show a message here; they never reach the onFailure hooks.
	 */
	open fun onNetworkFailure(message: String) {
		if (showMessageOnNetworkError) {
			showMessage(NO_CONNECTION, message)
		}
	}
	
	open fun onSuccessDefaultActions(data: T) {
		// A null payload skips all default actions.
		if (data == null) return
		
		if (data is OrderModel) {
			OrderManager.setOrder(data)
		}
		else if (data is LoginResponse) {
			// A login response without a customer is neither saved nor applied to the session.
			val customer = data.customer ?: return
			
			// The customer is given the response's email before the response and customer are
			// stored.
			customer.email = data.email
			
			AppSession.loginStore.save(data)
			AppSession.setCustomer(customer)
		}
	}

	/**
	 * Method to show messages from the network calls, can be overridden
	 */
	open fun showMessage(code: Int, message: String) {
		BusProvider.bus.post(MessageEvent(message))
	}
	
	/**
	 * The message is shown before both failure hooks run, and the code-taking hook runs first.
	 */
	private fun onFailure(code: Int, message: String) {
		if (showMessageOnFailure) {
			showMessage(code, message)
		}
		onFailure(code)
		onFailure()
	}
	
	/**
	 * Override onSubscribe to customize when the observer begins.
	 */
	override fun onSubscribe(d: Disposable) = Unit
	
	override fun onNext(response: NetworkResponse<T>) {
		if (pageHasFinished()) return
		
		if (showProgress) {
			hideProgressBar()
		}
		
		// A subclass that overrides more than one onSuccess overload is called once per overload,
		// after the default actions.
		if (response.isSuccessful) {
			if (hasDefaultActions) {
				onSuccessDefaultActions(response.data)
			}
			onSuccess(response.data)
			onSuccess(response.code, response.data)
			onSuccess(response.code, response.data, response.metadata)
		}
		else {
			onFailure(response)
		}
		
		onComplete()
	}
	
	companion object {
		
		/**
		 * Compared against the HTTP status; the codes below are negative, so they stay distinct
		 * from real status codes.
		 */
		const val ERROR_AT_CAPACITY: Int = 503
		
		const val NO_CONNECTION: Int = -1
		const val SERVER_AT_CAPACITY: Int = -2
		const val SERVER_ERROR: Int = -3
		const val OTHER_ERROR: Int = -4
	}
}
