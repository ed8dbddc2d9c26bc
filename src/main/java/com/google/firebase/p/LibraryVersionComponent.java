package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/** Static factory functions for creating version info components. */
public class LibraryVersionComponent {
  /**
   * Creates a component that registers a {@link LibraryVersion} with a fixed version string.
   *
   * @param libraryName The library name to report
   * @param version The version to report
   * @return A component that reports the specified version
   */
  public static Component<?> create(String libraryName, String version) {
    // The entry is fixed when the component is built. It joins the LibraryVersion set that
    // DefaultUserAgentPublisher.component() depends on.
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Creates a component that registers a {@link LibraryVersion} whose version string is provided
   * by a {@link VersionExtractor} applied to the Android {@link Context}.
   *
   * @param libraryName The library name to report
   * @param extractor The extractor that provides the version
   * @return A component that reports the version provided by the extractor
   */
  public static Component<?> fromContext(
      String libraryName, VersionExtractor<Context> extractor) {
    // The version is not known here. The extractor runs when the container creates the entry, so a
    // Context must be registered in the same container.
    Component.Builder builder = Component.intoSetBuilder(LibraryVersion.class);
    // Lets LibraryVersionFactory.create fetch the Context from the container.
    builder.add(Dependency.required(Context.class));
    builder.factory(LibraryVersionFactory.of(libraryName, extractor));
    return builder.build();
  }

  /**
   * Derives a version string from an object of type T.
   *
   * @param <T> The type to extract the version from
   */
  public interface VersionExtractor<T> {
    /**
     * Gets the version string from an object.
     *
     * @param rawObject The object to extract a version from
     * @return A version string for use in user agent strings
     */
    String extract(T rawObject);
  }
}
