// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.TTAdDislike; only its
// DislikeInteractionCallback, given to TTBannerAd.setShowDislikeIcon, is used.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();
    }
}
