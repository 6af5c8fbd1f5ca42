/*
 * Turns each f in a set into a "b()/c()" pair and joins the pairs with spaces. The joined text of
 * the injected set is built once, in the constructor; each call to a() then appends the pairs the
 * registry holds at that moment.
 */
package com.google.firebase.p;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

/** Joins the registered name/version pairs into a single space-separated string. */
public class c_2 implements i {

  private final String a;
  private final d_2 b;

  c_2(Set<f> libraryVersions, d_2 registry) {
    a = d(libraryVersions);
    this.b = registry;
  }

  /**
   * The component depends on the set of all f instances, and its factory hands that set, with the
   * shared registry, to the constructor.
   */
  public static com.google.firebase.components.d_2<i> b() {
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(i.class);
    builder.b(q.j(f.class));
    builder.e(container -> new c_2(container.c(f.class), d_2.a()));
    return builder.c();
  }

  private static String d(Set<f> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator<f> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      f info = iterator.next();
      builder.append(info.b()).append('/').append(info.c());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    // For example, entries x/1 and y/2 give "x/1 y/2"; an empty set gives "".
    return builder.toString();
  }

  @Override
  public String a() {
    // With an empty registry the cached text is returned alone, so no trailing space is added.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }
}
