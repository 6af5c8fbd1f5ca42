package com.google.firebase.p;

import android.content.Context;

/**
 * Component factory that builds an {@link f} from a library name and a value extracted from the
 * injected {@link Context}.
 *
 * <p>Created through {@link h#b(String, h.a_2)}.
 */
final class g implements com.google.firebase.components.h {
  private final String a;
  private final h.a_2 b;

  private g(String name, h.a_2 extractor) {
    this.a = name;
    this.b = extractor;
  }

  public static com.google.firebase.components.h b(String name, h.a_2 extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    // Context is resolved from the container at creation time, so Context must be registered as a
    // dependency.
    Context context = (Context) container.a(Context.class);
    // The extractor's result becomes the version paired with the fixed name.
    return f.a(a, b.a(context));
  }
}
