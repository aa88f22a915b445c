// Stand-in for Tencent GDT's com.qq.e.ads.banner2.UnifiedBannerView, the banner view the app adds to
// its layout. Plain ad service with no ads: the view stays empty and each loadAD() answers onNoAD on
// the main thread, after the caller's code that asked has run. destroy() drops any answer still
// pending and makes later loads do nothing.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed = false;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        if (destroyed) {
            return;
        }
        final AdError error = new AdError("no ad for banner position " + posId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(error);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
