/*
 * Moshi adapter that reads a JSON number as an Int, with null read as 0.
 */
package ru.lanrafen.android.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

object NullToEmptyIntAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Int {
        // nextInt throws if the value is fractional or out of Int range.
        return if (reader.peek() != JsonReader.Token.NULL) reader.nextInt() else {
            reader.nextNull<Any>()
            0
        }
    }
}
