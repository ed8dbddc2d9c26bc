package com.google.firebase.p;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import java.util.Set;

/**
 * Shared factory that creates a {@link DefaultUserAgentPublisher} from the {@link LibraryVersion}
 * entries of a container.
 */
final class UserAgentPublisherFactory implements ComponentFactory {
  /**
   * Holds no state, so one instance serves every container.
   */
  private static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

  private UserAgentPublisherFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    // Every LibraryVersion contributed by an intoSet component of this container. The publisher
    // reads it only once, at construction.
    Set<LibraryVersion> set = container.setOf(LibraryVersion.class);

    return new DefaultUserAgentPublisher(set, GlobalLibraryVersionRegistrar.getInstance());
  }
}
