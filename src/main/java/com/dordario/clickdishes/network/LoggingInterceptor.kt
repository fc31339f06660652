package com.dordario.clickdishes.network

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.orhanobut.logger.Logger
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.locks.ReentrantLock

class LoggingInterceptor : HttpLoggingInterceptor.Logger {

    val gson = GsonBuilder().setPrettyPrinting().create()
    private val lock = ReentrantLock()
    private val level : LEVEL = LEVEL.ALL

    private var logs : ArrayList<String> = ArrayList()
    var code = true
    // Log priority: info or error
    private var logLevel = Logger.INFO

    override fun log(message: String) {
        if( level == LEVEL.NONE ) return
        // Lines from a start marker through its END or failure line are logged while holding the
        // lock, which is released once the buffer is sent and cleared, so another thread's lines
        // cannot mix into this call's buffer.
        if( isStart(message) ) lock.lock()
        if( isOutgoing(message) ) logLevel = Logger.INFO
        if( isContent(message) ) {
            val parser = JsonParser()
            // A body that isn't JSON is logged as it came.
            val json = try { parser.parse(message) } catch (e: JsonParseException) { null }
            if(json != null && json.isJsonObject && json.asJsonObject.has("Success")) {
                // A JSON body with Success false raises the priority to error, which makes isError
                // true for the level filters.
                if(!json.asJsonObject.get("Success").asBoolean) logLevel = Logger.ERROR
            }
            logs.add( if(json != null) gson.toJson(json) else message )
        }
        if( isStart(message) ) logs.add( message )

        if( isEnd(message) ) {
            val msg = getMessage()
            when(level) {
                LEVEL.ERROR -> if( isError() ) send(msg)
                LEVEL.OUTGOING -> if( isOutgoing(msg) || isError() ) send(msg)
                LEVEL.INCOMING -> if( isIncoming(msg) || isError() ) send(msg)
                LEVEL.ALL -> send(msg)
                LEVEL.NONE -> {}
            }
            // Clearing and resetting to info after each END keeps one exchange's lines and
            // priority out of the next.
            logs.clear()
            logLevel = Logger.INFO
            lock.unlock()
        }
    }

    private fun send(msg: String) = Logger.log(logLevel, "Network", msg, null)

    private fun getMessage() : String {
        var message = ""
        logs.forEach { message += "$it\n" }
        return message
    }

    private fun isError() = logLevel == Logger.ERROR

    private fun isOutgoing(msg: String) = msg.contains("-->")
    private fun isIncoming(msg: String) = msg.contains("<--")
    /**
     * END lines also contain an arrow, so they are excluded here and never open a new block. A
     * failed call's line has no END after it, so it both opens and ends its block.
     */
    private fun isStart(msg: String)    = (msg.contains("-->") || msg.contains("<--")) && !msg.contains("--> END") && !msg.contains("<-- END")

    private fun isContent(msg: String)  = msg.contains("{")
    private fun isEnd(msg: String)      = msg.contains("--> END") || msg.contains("<-- END") || msg.contains("<-- HTTP FAILED")

    enum class LEVEL {NONE, ERROR, OUTGOING, INCOMING, ALL}

}
