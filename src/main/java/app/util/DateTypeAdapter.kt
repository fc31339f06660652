/*
 * Gson adapter that writes dates in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' and reads that format
 * back, falling back to two US month-name patterns read in the device's default zone. The one
 * SimpleDateFormat field serves every call on an instance.
 */
package app.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    private val dateFormat : DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    init {
        // The quoted 'Z' is matched as plain text, so this UTC setting is what makes written and
        // parsed values UTC; without it they would use local time.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun serialize(date: Date?, type: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(dateFormat.format(date))
    }

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): Date {
        try {
            return dateFormat.parse(json?.asString)
        } catch (e: ParseException) {
            try {
                // Only ParseException triggers a fallback; if all three fail, the primary format's
                // error is wrapped.
                val formatter = SimpleDateFormat("MMM dd, yyyy HH:mm:ss a", Locale.US)
                formatter.timeZone = TimeZone.getDefault()
                return formatter.parse(json?.asString)
            } catch (e1: ParseException) {
                try {
                    val simpleFormat = SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US)
                    simpleFormat.timeZone = TimeZone.getDefault()
                    return simpleFormat.parse(json?.asString)
                } catch (e2: ParseException) {
                    // Report the failure of the primary format
                    throw JsonParseException(e)
                }
            }
        }
    }
}
