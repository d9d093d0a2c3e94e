/*
 * Holds the app's custom permission name as a string constant.
 */
package com.renletro;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.renletro.permission.JPUSH_MESSAGE";
    }
}
