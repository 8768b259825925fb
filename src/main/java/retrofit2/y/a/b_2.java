/*
 * Turns a value into a JSON request body: the Moshi adapter writes the whole value into an
 * in-memory buffer, whose bytes become the body.
 */
package retrofit2.y.a;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import java.io.IOException;

import retrofit2.Converter;

final class b_2<T> implements Converter<T, RequestBody> {
  private static final MediaType a = MediaType.get("application/json; charset=UTF-8");

  private final JsonAdapter<T> b;

  b_2(JsonAdapter<T> delegate) {
    this.b = delegate;
  }

  @Override public RequestBody convert(T value) throws IOException {
    Buffer buffer = new Buffer();
    JsonWriter writer = JsonWriter.of(buffer);
    b.toJson(writer, value);
    // Reading the buffer out as a ByteString gives a body of fixed, known length.
    return RequestBody.create(a, buffer.readByteString());
  }
}
