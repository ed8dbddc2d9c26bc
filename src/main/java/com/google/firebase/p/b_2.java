package com.google.firebase.p;

import java.util.Set;

/** Shared factory that creates a {@link c_2} from the {@link f} entries of a container. */
final class b_2 implements com.google.firebase.components.h {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.h b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    Set<f> set = container.b(f.class);

    c_2 userAgentPublisher =
        new c_2(set, d_2.a());

    return userAgentPublisher;
  }
}
