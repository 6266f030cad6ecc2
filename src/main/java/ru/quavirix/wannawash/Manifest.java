/*
 * Holds a single constant, the app-scoped permission name, nested so it reads as
 * Manifest.permission.C2D_MESSAGE.
 */
package ru.quavirix.wannawash;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.quavirix.wannawash.permission.C2D_MESSAGE";
    }
}
