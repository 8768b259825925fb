/*
 * Moshi adapter that reads a JSON number as a Long, with null read as 0L.
 */
package ru.lanrafen.android.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

object NullToEmptyLongAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Long {
        // nextLong throws if the value is not a whole number in Long range.
        return if (reader.peek() != JsonReader.Token.NULL) reader.nextLong() else {
            reader.nextNull<Any>()
            0L
        }
    }
}
