/*
 * Declares one permission name as a string constant, grouped under a nested permission class.
 */
package com.daldenor.weightdrop;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.daldenor.weightdrop.permission.C2D_MESSAGE";
  }
}
