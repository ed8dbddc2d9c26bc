package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * A component factory that gets a version string from a supplied {@link h.a_2} and creates an
 * {@link f} entry from a name/version pair.
 */
final class g implements ComponentFactory {
  private final String a;
  private final h.a_2 b;

  private g(String componentName, h.a_2 extractor) {
    this.a = componentName;
    this.b = extractor;
  }

  public static ComponentFactory b(String name, h.a_2 extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    Context androidContext = container.get(Context.class);
    String versionString = b.a(androidContext);
    return f.a(a, versionString);
  }
}
