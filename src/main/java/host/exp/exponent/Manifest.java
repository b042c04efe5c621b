/*
 * Exposes one permission name string as a constant inside a nested class.
 */
package host.exp.exponent;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.example.app.permission.C2D_MESSAGE";
    }
}
