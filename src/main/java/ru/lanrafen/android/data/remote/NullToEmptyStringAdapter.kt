/*
 * Moshi adapter that reads a JSON string and turns a JSON null into an empty string.
 */
package ru.lanrafen.android.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

object NullToEmptyStringAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): String {
        // A number token is also accepted here and returned as its text.
        return if (reader.peek() != JsonReader.Token.NULL) reader.nextString() else {
            reader.nextNull<Any>()
            ""
        }
    }
}
