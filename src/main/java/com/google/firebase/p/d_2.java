package com.google.firebase.p;

import java.util.HashSet;
import java.util.Set;

/** The process-wide registry of library versions. */
final class d_2 {
  private static final d_2 c = new d_2();

  private final Set<f> a = new HashSet<>();

  private d_2() {}

  static d_2 a() {
    return c;
  }

  /** A copy of the entries registered so far. */
  Set<f> b() {
    return new HashSet<>(a);
  }
}
