package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * A component factory that gets a version string from a supplied
 * {@link LibraryVersionComponent.VersionExtractor} and creates a {@link LibraryVersion} entry from
 * a name/version pair.
 */
final class LibraryVersionFactory implements ComponentFactory {
  private final String componentName;
  /**
   * A raw type. create always passes it a Context, which is the type that fromContext declares.
   */
  private final LibraryVersionComponent.VersionExtractor extractor;

  private LibraryVersionFactory(
      String componentName, LibraryVersionComponent.VersionExtractor extractor) {
    this.componentName = componentName;
    this.extractor = extractor;
  }

  public static ComponentFactory of(
      String name, LibraryVersionComponent.VersionExtractor extractor) {
    return new LibraryVersionFactory(name, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    // Runs when the container asks for the entry. Whatever the extractor returns becomes the
    // version, null included, e.g. "kotlin/null".
    Context androidContext = container.get(Context.class);
    String versionString = extractor.extract(androidContext);
    return LibraryVersion.create(componentName, versionString);
  }
}
