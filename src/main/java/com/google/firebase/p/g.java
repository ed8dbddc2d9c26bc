package com.google.firebase.p;

import android.content.Context;

/**
 * A component factory that gets a version string from a supplied {@link h.a_2} and creates an
 * {@link f} entry from a name/version pair.
 */
final class g implements com.google.firebase.components.h {
  private final String a;
  private final h.a_2 b;

  private g(String componentName, h.a_2 extractor) {
    this.a = componentName;
    this.b = extractor;
  }

  public static com.google.firebase.components.h b(String name, h.a_2 extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    Context androidContext = container.a(Context.class);
    String versionString = b.a(androidContext);
    return f.a(a, versionString);
  }
}
