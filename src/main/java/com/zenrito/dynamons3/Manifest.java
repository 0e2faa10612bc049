/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.zenrito.dynamons3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenrito.dynamons3.permission.C2D_MESSAGE";
    }
}
