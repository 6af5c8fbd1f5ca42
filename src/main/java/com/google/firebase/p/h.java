package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.q;

/** A helper class to create components that record library identifiers. */
public class h {

  /**
   * Creates a component for a library identifier and version.
   *
   * @param libraryName the library name. A constant string should be used here.
   * @param version the library's version
   * @return a component that can be registered.
   */
  public static com.google.firebase.components.d_2<?> a(String libraryName, String version) {
    // The value is built immediately, so the version is fixed when the component is created.
    return com.google.firebase.components.d_2.g(f.a(libraryName, version), f.class);
  }

  /**
   * Creates a component that can generate an {@link f}.
   *
   * <p>The Android {@link Context} is injected and passed to the {@link a_2}.
   *
   * @param libraryName the library's name.
   * @param extractor an extractor function that can determine the library version.
   * @return a component that can be registered.
   */
  public static com.google.firebase.components.d_2<?> b(
      String libraryName, a_2<Context> extractor) {
    // Declared through h() rather than a value, so the f instance is produced lazily by the
    // factory.
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f.class);
    // Context must be a declared dependency or the factory's container lookup cannot resolve it.
    builder.b(q.i(Context.class));
    builder.e(g.b(libraryName, extractor));
    return builder.c();
  }

  /**
   * A function that can extract a version string from a given value. Used by {@link
   * h#b(String, a_2)}.
   */
  public interface a_2<T> {
    /**
     * Receives the injected value and returns the version string recorded with the library name.
     */
    String a(T t);
  }
}
