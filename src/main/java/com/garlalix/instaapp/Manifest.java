package com.garlalix.instaapp;

public final class Manifest {

  /**
   * Lowercase so constants read Manifest.permission.C2D_MESSAGE, as in Android's own Manifest.
   */
  public static final class permission {
    /** Permission necessary to receive messages. */
    public static final String C2D_MESSAGE = "com.velosmobile.tribble.permission.C2D_MESSAGE";
  }
}
