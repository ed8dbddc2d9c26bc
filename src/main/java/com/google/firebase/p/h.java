package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/** Static factory functions for creating version info components. */
public class h {
  /**
   * Creates a component that registers an {@link f} with a fixed version string.
   *
   * @param libraryName The library name to report
   * @param version The version to report
   * @return A component that reports the specified version
   */
  public static Component<?> a(String libraryName, String version) {
    return Component.intoSet(f.a(libraryName, version), f.class);
  }

  /**
   * Creates a component that registers an {@link f} whose version string is provided by an
   * {@link a_2} applied to the Android {@link Context}.
   *
   * @param libraryName The library name to report
   * @param extractor The extractor that provides the version
   * @return A component that reports the version provided by the extractor
   */
  public static Component<?> b(
      String libraryName, a_2<Context> extractor) {
    Component.Builder builder = Component.intoSetBuilder(f.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(g.b(libraryName, extractor));
    return builder.build();
  }

  /**
   * Derives a version string from an object of type T.
   *
   * @param <T> The type to extract the version from
   */
  public interface a_2<T> {
    /**
     * Gets the version string from an object.
     *
     * @param rawObject The object to extract a version from
     * @return A version string for use in user agent strings
     */
    String a(T rawObject);
  }
}
