package com.google.firebase.p;

/** A library name and its version, one entry of the user agent. */
final class LibraryVersion {
  private final String libraryName;
  private final String version;

  private LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  /**
   * Neither argument is checked, so a null name or version is appended later as the text "null".
   */
  static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersion(libraryName, version);
  }

  /** The library name. */
  String getLibraryName() {
    return libraryName;
  }

  /** The library version. */
  String getVersion() {
    return version;
  }
}
