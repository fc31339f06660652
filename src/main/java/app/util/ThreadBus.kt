/*
 * Routes runnables to execution targets chosen by integer key: a shared thread pool, the main
 * looper, and dedicated HandlerThreads, each wrapped in a ThreadBusAsyncAdapter. The keys are
 * registered in init, and addThread can register more later. The companion builds one shared
 * instance lazily through BusFactory and wraps lambdas in FunctionRunnable before posting.
 */
package app.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadBus(private val name: String) {

	private val bus = ConcurrentHashMap<Int, ThreadBusAsyncAdapter>()

	/**
	 * Threads beyond the core of 3 are kept alive for 3 seconds when idle.
	 */
	private val pool = ThreadPoolExecutor(3, 5, 3L, TimeUnit.SECONDS, LinkedBlockingQueue())

	init {
		// 11 runs on the pool, 1 on the main thread, the others on their own handler threads
		bus.put(11, ThreadPoolHandler(pool))
		bus.put(1, ThreadBusHandler(Handler(Looper.getMainLooper())))
		addThread(2, "Working")
		addThread(3, "IO")
		addThread(4, "Net")
		addThread(5, "Db")
		addThread(12, "PoolTiming")
	}

	/**
	 * The thread is started before its Handler is built, because HandlerThread has a looper only
	 * after start. Reusing an idx replaces the earlier adapter in the map.
	 */
	fun addThread(idx: Int, name: String) {
		val thread = HandlerThread("Bus(${this.name}):$name")
		thread.start()
		bus.put(idx, ThreadBusHandler(thread))
	}

	fun handler(idx: Int): ThreadBusAsyncAdapter? {
		return bus[idx]
	}

	fun post(idx: Int, runnable: Runnable): Boolean {
		// Throws NullPointerException when no adapter is registered under idx.
		return handler(idx)!!.submit(runnable)
	}

	interface ThreadBusAsyncAdapter {

		fun submit(runnable: Runnable): Boolean
	}

	class ThreadBusHandler(handler: Handler) : ThreadBusAsyncAdapter {

		private var handler: Handler = handler

		constructor(thread: HandlerThread) : this(Handler(thread.looper))

		/**
		 * Returns false when the looper is already quitting.
		 */
		override fun submit(runnable: Runnable): Boolean {
			return getHandler().post(runnable)
		}

		fun getHandler(): Handler {
			return handler
		}

		fun getLooper(): Looper {
			return getHandler().looper
		}
	}

	class ThreadPoolHandler(private val pool: ThreadPoolExecutor) : ThreadBusAsyncAdapter {
		override fun submit(runnable: Runnable): Boolean {
			// Always reports true; a rejected task surfaces as an exception from execute instead.
			pool.execute(runnable)
			return true
		}

	}

	private class FunctionRunnable(private val function: () -> Unit) : Runnable {
		override fun run() = function.invoke()
	}

	private class BusFactory private constructor() : () -> ThreadBus {
		override fun invoke(): ThreadBus = ThreadBus("CD")

		companion object {
			@JvmField
			val instance: BusFactory = BusFactory()
		}
	}

	companion object {

		/**
		 * Created on first access and reused afterwards.
		 */
		val bus: ThreadBus by lazy(BusFactory.instance)

		fun looper(idx: Int): Looper? {
			val adapter = bus.handler(idx)
			// Returns null for unknown keys and for the pool entry 11, because only handler-backed
			// adapters have a looper.
			return if (adapter is ThreadBusHandler) (adapter.getLooper()) else null
		}

		/**
		 * The looper of the thread at idx, for schedulers that deliver there.
		 */
		fun requireLooper(idx: Int): Looper = looper(idx)!!

		fun post(run: () -> Unit): Boolean = postWorking(run)

		fun postWorking(run: () -> Unit): Boolean {
			return post(2, run)
		}

		fun postMain(run: () -> Unit): Boolean {
			return post(1, run)
		}

		fun post(idx: Int, run: () -> Unit): Boolean {
			return bus.post(idx, FunctionRunnable(run))
		}
	}
}
