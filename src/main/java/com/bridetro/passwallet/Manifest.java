/*
 * Holds the app's custom permission names as string constants, one for cloud messaging and one for
 * maps.
 */
package com.bridetro.passwallet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bridetro.passwallet.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.bridetro.passwallet.permission.MAPS_RECEIVE";
    }
}
