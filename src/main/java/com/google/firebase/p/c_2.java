package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Produces a user agent string from the set of {@link f} entries supplied at construction time and
 * from the entries currently held by a {@link d_2} registry.
 */
public class c_2 implements i {
  private final String a;
  private final d_2 b;

  c_2(
      Set<f> sdkInfoSet, d_2 infoProvider) {
    // The part built from the construction-time set is computed once and reused.
    this.a = d(sdkInfoSet);
    this.b = infoProvider;
  }

  /** Creates a component backed by a {@link c_2}. */
  public static Component<i> b() {
    Component.Builder builder = Component.builder(i.class);
    builder.add(Dependency.setOf(f.class)); // required set of SDK info objects
    builder.factory(b_2.b());
    return builder.build();
  }

  /** Joins the entries as "name/version", separated by spaces. */
  private static String d(Set<f> sdkInfoSet) {
    StringBuilder stringBuilder = new StringBuilder();

    Iterator<f> infoIterator = sdkInfoSet.iterator();

    while (infoIterator.hasNext()) {
      f info = infoIterator.next();

      stringBuilder.append(info.b());
      stringBuilder.append('/');
      stringBuilder.append(info.c());

      if (infoIterator.hasNext()) {
        stringBuilder.append(' ');
      }
    }

    return stringBuilder.toString();
  }

  @Override
  public String a() {
    Set<f> infoSet = b.b();
    if (infoSet.isEmpty()) {
      return a;
    }

    return a + ' ' + d(infoSet);
  }
}
