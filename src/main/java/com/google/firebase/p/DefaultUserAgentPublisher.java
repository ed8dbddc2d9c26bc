package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Produces a user agent string from the set of {@link LibraryVersion} entries supplied at
 * construction time and from the entries currently held by a
 * {@link GlobalLibraryVersionRegistrar} registry.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  /**
   * Built once in the constructor from the container's set; entries added to that set later are
   * not picked up.
   */
  private final String sdkUserAgent;
  /**
   * Read again on every getUserAgent call, so entries it gains after construction still appear.
   */
  private final GlobalLibraryVersionRegistrar infoProvider;

  DefaultUserAgentPublisher(
      Set<LibraryVersion> sdkInfoSet, GlobalLibraryVersionRegistrar infoProvider) {
    // The part built from the construction-time set is computed once and reused.
    this.sdkUserAgent = toUserAgent(sdkInfoSet);
    this.infoProvider = infoProvider;
  }

  /** Creates a component backed by a {@link DefaultUserAgentPublisher}. */
  public static Component<UserAgentPublisher> component() {
    Component.Builder builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class)); // required set of SDK info objects
    builder.factory(UserAgentPublisherFactory.getInstance());
    return builder.build();
  }

  /** Joins the entries as "name/version", separated by spaces. */
  private static String toUserAgent(Set<LibraryVersion> sdkInfoSet) {
    // An empty set gives "". The set's iteration order decides the entry order, e.g. {fire-core
    // 20.0.0, kotlin 1.5.31} gives "fire-core/20.0.0 kotlin/1.5.31" or the reverse.
    StringBuilder stringBuilder = new StringBuilder();

    Iterator<LibraryVersion> infoIterator = sdkInfoSet.iterator();

    while (infoIterator.hasNext()) {
      LibraryVersion info = infoIterator.next();

      stringBuilder.append(info.getLibraryName());
      stringBuilder.append('/');
      stringBuilder.append(info.getVersion());

      // The space goes only between entries, so the result never ends in a space.
      if (infoIterator.hasNext()) {
        stringBuilder.append(' ');
      }
    }

    return stringBuilder.toString();
  }

  @Override
  public String getUserAgent() {
    Set<LibraryVersion> infoSet = infoProvider.getRegisteredVersions();
    // With nothing registered only the construction-time part is returned, without a trailing
    // space.
    if (infoSet.isEmpty()) {
      return sdkUserAgent;
    }

    return sdkUserAgent + ' ' + toUserAgent(infoSet);
  }
}
