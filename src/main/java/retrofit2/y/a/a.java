/*
 * Supplies Retrofit with converters that write request values as JSON and read JSON response
 * bodies back into objects, both through Moshi adapters. The factory method f creates an instance
 * with its three adapter flags off. For each type Retrofit asks about, requestBodyConverter or
 * responseBodyConverter looks up an adapter from the shared Moshi instance. The lookup is keyed by
 * the type plus the qualifier annotations that g picks out. The method then applies whichever
 * flags are set and wraps the adapter in b_2 or c_2.
 */
package retrofit2.y.a;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit2.Converter;
import retrofit2.Retrofit;

/** A converter factory which uses Moshi to read and write JSON. */
public final class a extends Converter.Factory {
  /** Create an instance using {@code moshi} for conversion. */
  @SuppressWarnings("ConstantConditions")
  public static a f(Moshi moshi) {
    // Rejects null at creation, so the error surfaces here instead of at the first converter
    // lookup.
    if (moshi == null) throw new NullPointerException("moshi == null");
    return new a(moshi, false, false, false);
  }

  private final Moshi a;
  /**
   * The flags b, c and d choose whether lenient, failOnUnknown and serializeNulls are applied to
   * each adapter.
   */
  private final boolean b;
  private final boolean c;
  private final boolean d;

  private a(Moshi moshi, boolean lenient,
      boolean failOnUnknown, boolean serializeNulls) {
    this.a = moshi;
    this.b = lenient;
    this.c = failOnUnknown;
    this.d = serializeNulls;
  }

  /** Collects the annotations that are themselves marked as Moshi qualifiers. */
  private static Set<? extends Annotation> g(Annotation[] annotations) {
    // Stays null until a qualifier turns up, so arrays without one allocate no set and get the
    // shared empty set.
    Set<Annotation> result = null;
    for (Annotation annotation : annotations) {
      if (annotation.annotationType().isAnnotationPresent(JsonQualifier.class)) {
        if (result == null) {
          result = new LinkedHashSet<>();
        }
        result.add(annotation);
      }
    }
    return result != null ? Collections.unmodifiableSet(result) : Collections.<Annotation>emptySet();
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type,
      Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
    // Non-qualifier annotations are dropped, so they don't change which adapter Moshi picks.
    JsonAdapter<Object> adapter = a.adapter(type, g(parameterAnnotations));
    // Each set flag wraps the adapter in a new one, in the order lenient, failOnUnknown,
    // serializeNulls.
    if (b) {
      adapter = adapter.lenient();
    }
    if (c) {
      adapter = adapter.failOnUnknown();
    }
    if (d) {
      adapter = adapter.serializeNulls();
    }
    return new b_2<>(adapter);
  }

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type,
      Annotation[] annotations, Retrofit retrofit) {
    JsonAdapter<Object> adapter = a.adapter(type, g(annotations));
    if (b) {
      adapter = adapter.lenient();
    }
    if (c) {
      adapter = adapter.failOnUnknown();
    }
    if (d) {
      adapter = adapter.serializeNulls();
    }
    return new c_2<>(adapter);
  }
}
