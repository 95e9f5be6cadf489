/*
 * Holds one app-specific custom permission name as a string constant.
 */
package com.garvimex.client;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.garvimex.client.permission.MIPUSH_RECEIVE";
    }
}
