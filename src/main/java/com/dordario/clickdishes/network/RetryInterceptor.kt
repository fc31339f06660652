package com.dordario.clickdishes.network

import shared.tools.logging.Logger

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a request when proceed throws, with at most MAX_RETRY_COUNT retries, so four attempts in
 * all.
 */
class RetryInterceptor : Interceptor {

	/**
	 * Intercepts before making a network call. When [chain]`.proceed(request)` is called, a network call fires, and the
	 * [Response] is returned. This interceptor method wraps that in a try/catch and retries the call on failure.
	 *
	 * @param chain is the real interceptor chain that processes and adds to the request after the interceptor
	 *
	 * @return the same response as calling [chain]`.proceed(request)`
	 */
	override fun intercept(chain: Interceptor.Chain): Response {
		val request = chain.request()

		Logger.debug("Starting request!")

		var retryCount = 0

		while (true) {
			try {
				Logger.debug("Proceed")

				// Only thrown exceptions are retried. HTTP error responses are returned as they
				// are.
				return chain.proceed(request)
			} catch (exception: Exception) {
				Logger.debug(exception, "Could not make network request. " + exception.message)

				// Break out of retry loop if call was cancelled
				if (exception.message?.contains("canceled", true) == true) throw exception

				if (retryCount == MAX_RETRY_COUNT) {
					Logger.debug("Out of retries, throwing ex.")
					throw exception
				}

				Logger.debug("Sleeping.")
				// Linear backoff of 1000, 2000 and 3000 ms before the second, third and fourth
				// attempts. This blocks the calling thread.
				Thread.sleep((++retryCount * RETRY_BACKOFF_DELAY).toLong())

				if (retryCount > MAX_RETRY_COUNT) throw IllegalStateException("Could not retry network call.")
			}
		}
	}

	companion object {
		private const val MAX_RETRY_COUNT = 3
		private const val RETRY_BACKOFF_DELAY = 1000L
	}
}
