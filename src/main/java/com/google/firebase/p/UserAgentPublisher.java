package com.google.firebase.p;

/** Publishes the user agent string built from the registered library versions. */
public interface UserAgentPublisher {
  /**
   * DefaultUserAgentPublisher returns "" when no entry is registered.
   */
  String getUserAgent();
}
