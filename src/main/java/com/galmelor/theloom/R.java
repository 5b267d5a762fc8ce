package com.galmelor.theloom;

public final class R {

    public static final class string {
        public static final int app_name = 2130903040;
        public static final int credentialsProvider_permission_access_description = 2130903041;
        public static final int credentialsProvider_permission_access_label = 2130903042;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class attr {

    }
}
