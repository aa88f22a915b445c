// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.TTAdManager, got from
// TTAdSdk.getAdManager(). Plain: it makes the TTAdNative that loads ads (which answers "no ad").
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
