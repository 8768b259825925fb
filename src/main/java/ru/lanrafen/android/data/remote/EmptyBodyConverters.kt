/*
 * Wraps every Retrofit response converter so that a zero-length body reaches the real converter as
 * the JSON text "{}" instead of as no input.
 */
package ru.lanrafen.android.data.remote

import java.io.IOException
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

object EmptyBodyConverters {
    val converterFactory: Converter.Factory = object : Converter.Factory() {
        // nextResponseBodyConverter skips this factory, so it must be registered before the JSON
        // converter factory it delegates to.
        override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit) =
                EmptyBodyConverter<Any>(retrofit.nextResponseBodyConverter<Any>(this, type, annotations))
    }

    // Пустое тело ответа подменяется на "{}" перед передачей следующему конвертеру
    private class EmptyBodyConverter<T>(private val delegate: Converter<ResponseBody, T>) : Converter<ResponseBody, T> {
        private val mediaType = "application/json;charset=UTF-8".toMediaType()
        private val emptyBody = "{}"

        @Throws(IOException::class)
        override fun convert(value: ResponseBody): T? {
            // A length of -1 (unknown) goes to the delegate as it is; only an exactly empty body
            // is replaced.
            return if (value.contentLength() != 0L) {
                delegate.convert(value)
            } else delegate.convert(emptyBody.toResponseBody(mediaType))
        }
    }
}
