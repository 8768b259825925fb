/*
 * Moshi adapter that reads a JSON boolean and turns a JSON null into false.
 */
package ru.lanrafen.android.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

object NullToEmptyBooleanAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Boolean {
        return if (reader.peek() != JsonReader.Token.NULL) reader.nextBoolean() else {
            // Peeking does not consume the null, so it is read here to move the reader on.
            reader.nextNull<Any>()
            false
        }
    }
}
