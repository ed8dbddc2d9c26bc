package com.google.firebase.p;

import java.util.HashSet;
import java.util.Set;

/** The process-wide registry of library versions. */
final class GlobalLibraryVersionRegistrar {
  /**
   * The single instance for the whole process; the private constructor allows no other.
   */
  private static final GlobalLibraryVersionRegistrar INSTANCE =
      new GlobalLibraryVersionRegistrar();

  private final Set<LibraryVersion> versions = new HashSet<>();

  private GlobalLibraryVersionRegistrar() {}

  static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  /** A copy of the entries registered so far. */
  Set<LibraryVersion> getRegisteredVersions() {
    // Returns a new set, so callers iterate a snapshot and cannot change the registry through it.
    return new HashSet<>(versions);
  }
}
