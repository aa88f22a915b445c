// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.TTInteractionAd, a loaded
// interstitial ("interaction") ad. The stand-in TTAdNative never fills an ad, so nothing implements
// it; it is here for the callers' onInteractionAdLoad.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTInteractionAd {

    interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdDismiss();
    }

    void setAdInteractionListener(AdInteractionListener listener);

    void showInteractionAd(Activity activity);
}
