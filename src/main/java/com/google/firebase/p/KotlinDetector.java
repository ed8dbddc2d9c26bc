package com.google.firebase.p;

/** Reads a version string from {@code kotlin.KotlinVersion.CURRENT}. */
public final class KotlinDetector {
  /**
   * Reads the version string.
   *
   * @return The version string, or null when the class holding it is not available.
   */
  public static String detectVersion() {
    // Touching kotlin.KotlinVersion throws NoClassDefFoundError when the Kotlin library is absent.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError ignored) {
      // Version field not found
    }
    return null;
  }
}
