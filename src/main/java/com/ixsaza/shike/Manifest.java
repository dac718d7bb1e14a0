/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.ixsaza.shike;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.ixsaza.shike.permission.JPUSH_MESSAGE";
    }
}
