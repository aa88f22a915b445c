/*
 * Initialises the ad SDK once per process and loads banner ads into a given container. The first
 * constructor call builds the SDK config, adds gender, age and keyword targeting from the
 * logged-in user's local record when one exists, and sets a static flag. getTTAdManager throws
 * until that flag is set. showBanner requests a banner for a placement ID and swaps it into the
 * holder. The holder is cleared on load errors and when the user picks a dislike reason.
 */
package com.lorrato.mgbottle.helpers;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;

import io.realm.Realm;

public class TTAdHelper {
    private static String TAG = "TTAdHelper";

    private Activity activity;
    private ViewGroup holder;
    private String appID;
    private String posID;

    /**
     * Static, so only the first TTAdHelper constructed runs init; later instances skip it.
     */
    private static boolean isInit = false;

    public static TTAdManager getTTAdManager() {
        if (!isInit) {
            // Fails fast when the manager is requested before any TTAdHelper has been constructed.
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public TTAdHelper() {
        // 基本准备工作
        this.autoInit();
    }

    private void autoInit() {
        if (isInit) {
            return;
        }
        this.init();
        isInit = true;
    }

    /**
     * Being public, calling this directly initialises the SDK again without reading or setting
     * isInit.
     */
    public void init() {
        MyApplication application = MyApplication.getApplication();

        TTAdConfig.Builder configBuilder= new TTAdConfig.Builder()
                .appId("YOUR_TTAD_APP_ID")
                .appName(application.getString(R.string.app_name))
                .titleBarTheme(0)
                .allowShowNotify(true)
                .directDownloadNetworkType(4, 3)
                .supportMultiProcess(false)
                .debug(false);

        // 匹配用户信息
        String myUserID = UserSharedPreferencesUtil.getInstance().getUserID();
        // Targeting is added only for a logged-in user whose record is in the local database;
        // otherwise the SDK starts with the base config.
        if (!TextUtils.isEmpty(myUserID)) {
            Realm realm = Realm.getDefaultInstance();

            User me = UserHelper.userWithUserID(myUserID, realm);
            if (me != null) {
                // 性别
                configBuilder.gender(me.realmGet$gender());

                // 年龄
                if (me.realmGet$birthday() != 0) {
                    // getAge returns text, so the value is parsed to an int before being passed to
                    // the builder.
                    String meAge = AppUtil.getAge(me.realmGet$birthday());
                    if (!TextUtils.isEmpty(meAge)) {
                        configBuilder.age(Integer.valueOf(meAge));
                    }
                }

                // 关键词
                String keywords = "";

                if (!TextUtils.isEmpty(me.realmGet$industry())) {
                    keywords += me.realmGet$industry() + ",";
                }

                if (!TextUtils.isEmpty(me.realmGet$occupation())) {
                    keywords += me.realmGet$occupation() + ",";
                }

                if (!TextUtils.isEmpty(keywords)) {
                    configBuilder.keywords(keywords);
                }
            }

            // The Realm is closed inside the branch that opened it, so the no-user path never
            // opens one.
            realm.close();
        }

        TTAdSdk.init(application, configBuilder.build());
    }

    public void showBanner(Activity activity, ViewGroup holder, String posID) {
        this.activity = activity;
        this.holder = holder;
        this.posID = posID;

        // Throws if the SDK was never initialised through the constructor.
        TTAdManager ttAdManager = TTAdHelper.getTTAdManager();
        TTAdNative ttAdNative = ttAdManager.createAdNative(activity);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(posID)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 150) // 按像素大小
                .build();

        // The holder is changed only from these callbacks, after the SDK answers.
        TTAdNative.BannerAdListener listener = new TTAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String msg) {
                LogUtil.e(TAG, "onError code: " + code + ", msg: " + msg);
                // On a load error the holder is emptied, so no stale banner stays visible.
                holder.removeAllViews();
            }

            @Override
            public void onBannerAdLoad(TTBannerAd ad) {
                if (ad == null) {
                    return;
                }

                View adBannerView = ad.getBannerView();
                if (adBannerView == null) {
                    return;
                }

                //设置轮播的时间间隔
                ad.setSlideIntervalTime(30 * 1000);

                //展示广告，并传入广告需要嵌入的容器
                holder.removeAllViews();
                holder.addView(adBannerView);

                ad.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        LogUtil.d(TAG, "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        LogUtil.d(TAG, "onAdShow");
                    }
                });

                ad.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value) { // position选中条目position, value选中条目内容
                        LogUtil.d(TAG, "点击 " + value);
                        // Choosing a dislike reason removes the banner; cancelling leaves it in
                        // place.
                        holder.removeAllViews();
                    }
                    @Override
                    public void onCancel() { // 点击取消
                        LogUtil.d(TAG, "点击取消");
                    }
                });
            }
        };

        ttAdNative.loadBannerAd(adSlot, listener);
    }


}
