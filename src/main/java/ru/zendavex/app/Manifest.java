/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package ru.zendavex.app;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "ru.dom2.app.permission.C2D_MESSAGE";
    }
}
