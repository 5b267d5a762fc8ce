package com.galmelor.theloom;

/**
 * Permission names used to access the secure credentials provider.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Android compares permission names as exact strings, so this must match the declaring
         * app's name.
         */
        public static final String ACCESS_CREDENTIALS = "com.galmelor.securecredentialsprovider.permission" +
                ".ACCESS_CREDENTIALS";
    }
}
