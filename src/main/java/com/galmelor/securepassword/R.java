package com.galmelor.securepassword;

public final class R {
    public static final class string {
        public static final int app_name = 2130903040;
        public static final int credentialsProvider_permission_access_description = 2130903041;
        public static final int credentialsProvider_permission_access_label = 2130903042;
    }
}
