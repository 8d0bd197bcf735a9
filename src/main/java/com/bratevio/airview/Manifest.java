/*
 * Holds the app's custom permission name as a string constant.
 */
package com.bratevio.airview;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bratevio.airview.permission.C2D_MESSAGE";
    }
}
