// Stand-in for Umeng's com.umeng.commonsdk.UMConfigure (common SDK set-up). Plain: nothing is
// collected or sent anywhere, so set-up has nothing to do.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
