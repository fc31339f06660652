package shared.tools.logging

import android.util.Log

/**
 * The app's one logger; every line goes to com.orhanobut.logger. Messages are passed as they
 * are, never as format strings.
 */
object Logger {

    fun log(message: String) = print(Log.INFO, message, null)

    fun log(message: String, throwable: Throwable) = print(Log.INFO, message, throwable)

    fun debug(message: String) = print(Log.DEBUG, message, null)

    fun debug(throwable: Throwable, message: String) = print(Log.DEBUG, message, throwable)

    fun error(message: String) = print(Log.ERROR, message, null)

    fun error(throwable: Throwable, message: String) = print(Log.ERROR, message, throwable)

    private fun print(priority: Int, message: String, throwable: Throwable?) =
        com.orhanobut.logger.Logger.log(priority, null, message, throwable)
}
