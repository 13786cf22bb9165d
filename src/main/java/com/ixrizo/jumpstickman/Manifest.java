/*
 * Declares one permission name as a string constant, grouped under a nested permission class.
 */
package com.ixrizo.jumpstickman;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.jump.stickman.drop.permission.C2D_MESSAGE";
  }
}
