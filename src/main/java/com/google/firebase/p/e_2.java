package com.google.firebase.p;

/** Reads a version string from {@code e.b_2.f}. */
public final class e_2 {
  /**
   * Reads the version string.
   *
   * @return The version string, or null when the class holding it is not available.
   */
  public static String a() {
    try {
      return e.b_2.f.toString();
    } catch (NoClassDefFoundError ignored) {
      // Version field not found
    }
    return null;
  }
}
