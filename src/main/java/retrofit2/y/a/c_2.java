/*
 * Converts a response body into a value with a Moshi adapter, skipping a leading byte order mark
 * and rejecting trailing content; the body is closed whether parsing succeeds or throws.
 */
package retrofit2.y.a;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.ByteString;

import java.io.IOException;

import retrofit2.Converter;

final class c_2<T> implements Converter<ResponseBody, T> {
  private static final ByteString a = ByteString.decodeHex("EFBBBF");

  private final JsonAdapter<T> b;

  c_2(JsonAdapter<T> delegate) {
    this.b = delegate;
  }

  @Override public T convert(ResponseBody value) throws IOException {
    BufferedSource source = value.source();
    try {
      // Skip a leading UTF-8 byte order mark.
      if (source.rangeEquals(0, a)) {
        source.skip(a.size());
      }
      JsonReader reader = JsonReader.of(source);
      T result = b.fromJson(reader);
      // For example, a body of two objects, {}{}, parses the first; peek then finds another object
      // and the call throws.
      if (reader.peek() != JsonReader.Token.END_DOCUMENT) {
        throw new JsonDataException("JSON document was not fully consumed.");
      }
      return result;
    } finally {
      value.close();
    }
  }
}
