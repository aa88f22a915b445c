// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.TTBannerAd, a loaded banner ad.
// The stand-in TTAdNative never fills an ad, so nothing implements it; it is here for the callers'
// onBannerAdLoad.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTBannerAd {

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    View getBannerView();

    void setSlideIntervalTime(int interval);

    void setBannerInteractionListener(AdInteractionListener listener);

    void setShowDislikeIcon(TTAdDislike.DislikeInteractionCallback callback);
}
