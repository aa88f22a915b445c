// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.TTAdSdk. Plain ad service with no
// ads: init keeps the config, and getAdManager() gives the one TTAdManager, whose TTAdNative answers
// every load with "no ad".
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager adManager = new TTAdManager();
    private static TTAdConfig config;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
