package com.google.firebase.p;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import java.util.Set;

/** Shared factory that creates a {@link c_2} from the {@link f} entries of a container. */
final class b_2 implements ComponentFactory {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static ComponentFactory b() {
    return a;
  }

  @Override
  public Object create(ComponentContainer container) {
    Set<f> set = container.setOf(f.class);

    c_2 userAgentPublisher =
        new c_2(set, d_2.a());

    return userAgentPublisher;
  }
}
