package retrofit2.y.a;

import com.squareup.moshi.j_2;
import com.squareup.moshi.s;

import h.h0;
import h.j0;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit2.h_2;
import retrofit2.t;

/** A converter factory which uses Moshi to read and write JSON. */
public final class a extends h_2.a {
  /** Create an instance using {@code moshi} for conversion. */
  @SuppressWarnings("ConstantConditions")
  public static a f(s moshi) {
    // Fails at creation time, so a null Moshi never reaches the converter methods, which use the
    // field without a check.
    if (moshi == null) throw new NullPointerException("moshi == null");
    // This creator always passes false for all three options, so converters from such an instance
    // skip every wrapping step.
    return new a(moshi, false, false, false);
  }

  private final s a;
  private final boolean b;
  private final boolean c;
  private final boolean d;

  private a(s moshi, boolean lenient,
      boolean failOnUnknown, boolean serializeNulls) {
    this.a = moshi;
    this.b = lenient;
    this.c = failOnUnknown;
    this.d = serializeNulls;
  }

  /** Collects the annotations that are themselves marked as Moshi qualifiers. */
  private static Set<? extends Annotation> g(Annotation[] annotations) {
    // The set stays null until a qualifier turns up, so the common no-qualifier case allocates
    // nothing and returns the shared empty set.
    Set<Annotation> result = null;
    for (Annotation annotation : annotations) {
      if (annotation.annotationType().isAnnotationPresent(j_2.class)) {
        if (result == null) {
          result = new LinkedHashSet<>();
        }
        result.add(annotation);
      }
    }
    return result != null ? Collections.unmodifiableSet(result) : Collections.<Annotation>emptySet();
  }

  @Override
  public h_2<?, h0> c(Type type,
      Annotation[] parameterAnnotations, Annotation[] methodAnnotations, t retrofit) {
    // Only parameter annotations are searched for qualifiers; method annotations play no part in
    // choosing the adapter.
    com.squareup.moshi.h_2<Object> adapter = a.e(type, g(parameterAnnotations));
    // Each enabled option wraps the adapter from the previous step; keep this order identical in
    // the response converter below.
    if (b) {
      adapter = adapter.e();
    }
    if (c) {
      adapter = adapter.a();
    }
    if (d) {
      adapter = adapter.g();
    }
    return new b_2<>(adapter);
  }

  @Override
  public h_2<j0, ?> d(Type type,
      Annotation[] annotations, t retrofit) {
    // Same wrapping as the request side, so both directions treat the JSON alike.
    com.squareup.moshi.h_2<Object> adapter = a.e(type, g(annotations));
    if (b) {
      adapter = adapter.e();
    }
    if (c) {
      adapter = adapter.a();
    }
    if (d) {
      adapter = adapter.g();
    }
    return new c_2<>(adapter);
  }
}
