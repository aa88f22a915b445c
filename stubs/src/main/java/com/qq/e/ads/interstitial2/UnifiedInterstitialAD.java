// Stand-in for Tencent GDT's com.qq.e.ads.interstitial2.UnifiedInterstitialAD (the old form made
// with an app id). Plain ad service with no ads: loadAD() answers onNoAD on the main thread, after
// the caller's code that asked has run. Since no ad is ever loaded, show() and close() do nothing;
// destroy() drops any answer still pending and makes later loads do nothing.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed = false;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        if (destroyed) {
            return;
        }
        final AdError error = new AdError("no ad for interstitial position " + posId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(error);
            }
        });
    }

    public void show() {
    }

    public void close() {
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
