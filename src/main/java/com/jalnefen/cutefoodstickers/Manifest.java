/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.jalnefen.cutefoodstickers;

public final class Manifest {
  public static final class permission {
    /**
     * Callers compiling against this constant embed its value directly.
     */
    public static final String C2D_MESSAGE="com.example.cutefoodstickers.permission.C2D_MESSAGE";
  }
}
