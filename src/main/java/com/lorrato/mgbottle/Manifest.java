/*
 * Exposes the app's push-receive permission name as a string constant.
 */
package com.lorrato.mgbottle;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.lorrato.mgbottle.permission.MIPUSH_RECEIVE";
    }
}
