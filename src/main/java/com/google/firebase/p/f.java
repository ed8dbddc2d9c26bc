package com.google.firebase.p;

/** A library name and its version, one entry of the user agent. */
final class f {
  private final String a;
  private final String b;

  private f(String libraryName, String version) {
    this.a = libraryName;
    this.b = version;
  }

  static f a(String libraryName, String version) {
    return new f(libraryName, version);
  }

  /** The library name. */
  String b() {
    return a;
  }

  /** The library version. */
  String c() {
    return b;
  }
}
