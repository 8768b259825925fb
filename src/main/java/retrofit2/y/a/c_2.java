package retrofit2.y.a;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.k;

import h.j0;

import i.g_2;

import java.io.IOException;

import retrofit2.h_2;

final class c_2<T> implements h_2<j0, T> {
  /**
   * Matched only at offset zero, so these bytes elsewhere in the body are left alone.
   */
  private static final i.h_2 a = i.h_2.h("EFBBBF");

  private final com.squareup.moshi.h_2<T> b;

  c_2(com.squareup.moshi.h_2<T> delegate) {
    this.b = delegate;
  }

  @Override public T a(j0 value) throws IOException {
    g_2 source = value.n();
    try {
      // Skip a leading UTF-8 byte order mark.
      if (source.B(0, a)) {
        source.skip(a.C());
      }
      k reader = k.X(source);
      T result = b.b(reader);
      // Trailing content after the first value is rejected instead of silently ignored.
      if (reader.e0() != k.b_2.END_DOCUMENT) {
        throw new JsonDataException("JSON document was not fully consumed.");
      }
      return result;
    } finally {
      // The body is closed on success and when parsing throws.
      value.close();
    }
  }
}
