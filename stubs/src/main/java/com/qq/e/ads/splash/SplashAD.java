// Stand-in for Tencent GDT's com.qq.e.ads.splash.SplashAD (the old form that fetches and shows the
// ad as soon as it is made). Plain ad service with no ads: the fetch answers onNoAD on the main
// thread, after the caller's code that made it has run, and nothing is added to the container.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
                    final SplashADListener listener) {
        final AdError error = new AdError("no ad for splash position " + posId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(error);
            }
        });
    }
}
