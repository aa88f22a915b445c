// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.TTSplashAd, a loaded splash ad.
// The stand-in TTAdNative never fills an ad, so nothing implements it; it is here for the callers'
// onSplashAdLoad.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTSplashAd {

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    View getSplashView();

    void setSplashInteractionListener(AdInteractionListener listener);
}
