package alretra.firestation;

/**
 * Helper class for the Android Manifest permissions
 */
public final class Manifest {

    public static final class permission {
        /**
         * Permission name is prefixed with this package name, keeping it app-specific.
         */
        public static final java.lang.String C2D_MESSAGE = "alretra.firestation.permission.C2D_MESSAGE";
    }
}
