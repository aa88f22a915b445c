// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.TTAdNative, made by
// TTAdManager.createAdNative. Plain ad service with no ads: every load answers onError with a
// "no ad" code on the main thread, after the caller's code that asked has run.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    private static final int CODE_NO_AD = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TTAdNative() {
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface InteractionAdListener {
        void onError(int code, String message);

        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public void loadBannerAd(AdSlot adSlot, final BannerAdListener listener) {
        final String message = "no ad for banner code " + adSlot.codeId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(CODE_NO_AD, message);
            }
        });
    }

    /**
     * The timeout argument is ignored in this stub, which always answers onError and never
     * onTimeout, unlike the SDK, whose splash load can end in onTimeout once that wait runs out.
     */
    public void loadSplashAd(AdSlot adSlot, final SplashAdListener listener, int timeout) {
        final String message = "no ad for splash code " + adSlot.codeId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(CODE_NO_AD, message);
            }
        });
    }

    public void loadInteractionAd(AdSlot adSlot, final InteractionAdListener listener) {
        final String message = "no ad for interaction code " + adSlot.codeId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(CODE_NO_AD, message);
            }
        });
    }
}
