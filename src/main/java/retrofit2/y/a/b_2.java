package retrofit2.y.a;

import com.squareup.moshi.p;

import h.b0;
import h.h0;

import i.e_2;

import java.io.IOException;

import retrofit2.h_2;

final class b_2<T> implements h_2<T, h0> {
  /**
   * Every request body gets this fixed media type, whatever the value.
   */
  private static final b0 a = b0.e("application/json; charset=UTF-8");

  private final com.squareup.moshi.h_2<T> b;

  b_2(com.squareup.moshi.h_2<T> delegate) {
    this.b = delegate;
  }

  @Override public h0 a(T value) throws IOException {
    // The whole value is written into memory before the body is built.
    e_2 buffer = new e_2();
    p writer = p.L(buffer);
    b.i(writer, value);
    return h0.d(a, buffer.s0());
  }
}
