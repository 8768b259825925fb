/*
 * Moshi adapter that reads a JSON number as a Double and turns null into 0.0.
 */
package ru.lanrafen.android.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

object NullToEmptyDoubleAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Double {
        return if (reader.peek() != JsonReader.Token.NULL) reader.nextDouble() else {
            // The null token has to be consumed before the default is returned.
            reader.nextNull<Any>()
            0.0
        }
    }
}
