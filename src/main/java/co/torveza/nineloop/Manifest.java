/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package co.torveza.nineloop;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "co.torveza.nineloop.permission.C2D_MESSAGE";
    }
}
