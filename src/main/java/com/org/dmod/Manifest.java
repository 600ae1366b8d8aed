/*
 * Holds the permission name string used for cloud-to-device messages.
 */
package com.org.dmod;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.org.dmod.permission.C2D_MESSAGE";
    }
}
