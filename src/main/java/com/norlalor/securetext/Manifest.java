/*
 * Holds the application-specific C2D_MESSAGE permission name as a constant, so code can refer to
 * it without repeating the string.
 */
package com.norlalor.securetext;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norlalor.securetext.gcm.permission.C2D_MESSAGE";
    }
}
