/*
 * Wraps a UnifiedBannerView banner ad placed inside a given container. show creates and attaches
 * the view once and loads an ad; failed loads are retried up to a limit; and a Handler loop can
 * reload the ad on a short interval. pause covers the container with a snapshot of itself and
 * hides the banner, resume shows the banner again, and destroy stops the loop and releases the
 * view. The Handler is built with no arguments, so playTask runs on the looper of the thread that
 * constructed the helper.
 */
package com.lorrato.mgbottle.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.utils.ImageUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

public class GdtBannerAdHelper {
    private String TAG = GdtBannerAdHelper.class.getSimpleName();
    private String posID, appID;
    private ViewGroup holder;

    private Activity activity;

    private UnifiedBannerView bannerView;

    /**
     * Interval in seconds between manual reloads, scheduled as refresh * 1000 ms.
     */
    private int refresh = 30;
    private boolean showClose = true;
    /**
     * retryTimes counts the reloads still allowed after onNoAD, and resets to retryLimit when an
     * ad arrives. For example, three onNoAD calls in a row each reload and take it from 3 to 2 to
     * 1 to 0; a fourth does nothing until onADReceive.
     */
    private final int retryLimit = 3;
    private int retryTimes = retryLimit;
    /**
     * manualRefresh is set only by setRefresh with a value under 30. isManualPlaying keeps show
     * from scheduling playTask twice.
     */
    private boolean manualRefresh = false;
    private boolean isManualPlaying = false;

    private Handler handler = new Handler();
    /**
     * Loads a new ad only while both the container and the banner are on screen, but keeps
     * rescheduling itself, so a hidden banner skips that round without ending the loop. If
     * bannerView or holder is null, it returns without rescheduling.
     */
    private Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (bannerView != null && holder != null) {
                if (holder.isShown() && bannerView.isShown()) {
                    bannerView.loadAD();
                }
            } else {
                LogUtil.d(TAG, "bannerView == null");
                return;
            }
            if (!manualRefresh) {
                LogUtil.d(TAG, "playTask !manualRefresh, not");
            }
            if (!isManualPlaying) {
                LogUtil.d(TAG, "playTask isPlaying false, not");
            }
            if (activity == null) {
                LogUtil.d(TAG, "playTask activity null, not");
            }
            if (manualRefresh && isManualPlaying && activity != null) {
                handler.postDelayed(this, refresh * 1000);
            }
        }
    };

    public GdtBannerAdHelper(Activity activity, ViewGroup container, String appId, String posId) {
        this.activity = activity;
        this.holder = container;
        this.appID = appId;
        this.posID = posId;
    }

    public void setLogTag(String tag) {
        // Appends to the current tag, so calls with "a" and then "b" give the class name plus
        // "-a-b".
        TAG = TAG + "-" + tag;
    }

    /**
     * A value under 30 turns manual refresh on; for example, 15 reloads every 15 seconds through
     * playTask. A later value of 30 or more only lengthens the interval and does not turn it off.
     * Call this before show, since show starts the loop.
     */
    public void setRefresh(int r) {
        this.refresh = r;
        if (refresh < 30) {
            manualRefresh = true;
        }
    }

    public void setShowClose(boolean show) {
        this.showClose = show;
    }

    /**
     * Can be called repeatedly. Only the first call creates the view and adds it to holder, each
     * call loads a new ad, and the refresh loop starts only once.
     */
    public void show() {
        if(holder==null) {
            LogUtil.e(TAG, "BannerHolder null");
            return;
        }
        //initialize banner view
        if(bannerView==null) {
            // The listener only logs, except for onNoAD and onADReceive, which manage the retry
            // count.
            bannerView = new UnifiedBannerView(activity, appID, posID, new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError e) {
                    LogUtil.d(TAG, "onNoAD error: "+e.getErrorMsg());
                    if (retryTimes > 0) {
                        bannerView.loadAD();
                        retryTimes -= 1;
                    }
                }

                @Override
                public void onADReceive() {
                    LogUtil.d(TAG, "onADReceive");
                    retryTimes = retryLimit;
                }

                @Override
                public void onADExposure() {
                    LogUtil.d(TAG, "onADExposure");
                }

                @Override
                public void onADClosed() {
                    LogUtil.d(TAG, "onADClosed");
                }

                @Override
                public void onADClicked() {
                    LogUtil.d(TAG, "onADClicked");
                }

                @Override
                public void onADLeftApplication() {
                    LogUtil.d(TAG, "onADLeftApplication");
                }

                @Override
                public void onADOpenOverlay() {
                    LogUtil.d(TAG, "onADOpenOverlay");
                }

                @Override
                public void onADCloseOverlay() {
                    LogUtil.d(TAG, "onADCloseOverlay");
                }
            });
            holder.addView(bannerView);
        }
        if(bannerView!=null) {
            bannerView.loadAD();
        }
        if(manualRefresh && !isManualPlaying)
        {
            LogUtil.d(TAG, "manualRefresh");
            isManualPlaying = true;
            handler.postDelayed(playTask, refresh * 1000);
        }
    }

    public void destroy() {
        // A null token removes every pending callback, which stops playTask. isManualPlaying stays
        // true, so a later show does not schedule the loop again.
        handler.removeCallbacksAndMessages(null);
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public void resume() {
        if (bannerView != null && holder != null) {
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws holder into a bitmap and sets it as holder's background before hiding the banner, so
     * the container keeps showing its last frame while the ad view is invisible. resume makes the
     * view visible again but leaves that background in place.
     */
    public void pause() {
        if (bannerView != null && holder != null) {
            Bitmap holderBitmap = ImageUtil.getCacheBitmapFromView(holder);
            if (holderBitmap != null) {
                holder.setBackground(new BitmapDrawable(activity.getResources(), holderBitmap));
            }
            bannerView.setVisibility(View.INVISIBLE);
        }
    }
}
