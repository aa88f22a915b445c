/*
 * Splash screen that decides, on each launch, whether to ask for runtime permissions, whether to
 * show a splash ad, and where to go next. onCreate either shows the permission dialog (Android
 * 6.0+ on the first launch) or calls run() directly, and every permission outcome also ends in
 * run(). run() starts autoLoadAd(), which may pick one of two ad SDKs at random and set isAdDone
 * false, and smartLaunch(), which fetches online configs and sets isLoaded. A 350 ms polling loop,
 * started after SPLASH_MIN_TIME, waits until isAdDone, isLoaded and foreground all hold. It then
 * opens MainActivity for logged-in users or users with a stored tourist gender, and EntryActivity
 * otherwise.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AdConsts;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.helpers.OnlineConfigUtil;
import com.lorrato.mgbottle.helpers.TTAdHelper;
import com.lorrato.mgbottle.helpers.TouristInfoKeeper;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.ui.MainActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.Random;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Preference key in UsageStateUtil, read with default true so its absence means first launch;
     * run() writes false after the first pass.
     */
    final String keyFirstLaunch = "keyFirstLaunch";
    private boolean firstLaunch = false;
    private boolean notAd = false;
    private static final long SPLASH_MIN_TIME = 1000l;
    private LinearLayout layout_ad;

    private boolean isLoaded = false;
    /**
     * Starts true so a launch without an ad never waits on it; autoLoadAd sets it false, and the
     * ad callbacks set it back to true when the ad ends or fails.
     */
    private boolean isAdDone = true;
    private boolean isSuccessful = true;
    private boolean isLogin = false;
    private boolean isMaintenance = false;

    /**
     * Set in onStop and cleared in onResume; while true the polling loop keeps waiting instead of
     * leaving, for example while something opened from an ad is in front.
     */
    private boolean isBackground = false;
    /**
     * Number of extra permission prompts offered from onDenied; at 1, the first denial shows the
     * retry dialog and a second denial goes straight to run().
     */
    protected int retryLimit = 1;
    /**
     * Times a failed SplashAD load calls autoLoadAd again before giving up; each retry rolls the
     * SDK choice afresh.
     */
    private int tryReloadLimit = 3;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        // Clears the window background before the layout is set, so only the splash layout draws.
        getWindow().setBackgroundDrawable(null);
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        layout_ad = (LinearLayout) findViewById(R.id.layout_ad);
        MyApplication.getApplication().updateBooted();

        firstLaunch = UsageStateUtil.getInstance().getBoolean(keyFirstLaunch, true);

        // Permission prompt only on Android 6.0+ and only on the first launch; later launches and
        // older versions start right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && firstLaunch) {
            initPermissions();
        } else {
            run();
        }
    }

    private void run() {
        LogUtil.d(TAG, "开始走正常启动流程");
        autoLoadAd();
        smartLaunch();
        // Cleared only here, so a first launch that goes through the permission flow still counts
        // as first until run() is reached.
        if (firstLaunch) {
            UsageStateUtil.getInstance().setBoolean(keyFirstLaunch, false);
        }
    }

    private void smartLaunch() {
        // The first poll runs at SPLASH_MIN_TIME plus 350 ms, about 1350 ms, so the splash never
        // leaves before that.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                cycleMonitorSplashDone();
            }
        }, SPLASH_MIN_TIME);

        // With a base URL already configured, configs refresh in the background without callbacks
        // and loading counts as done at once; otherwise the splash waits for the success or
        // failure callback.
        if (!TextUtils.isEmpty(AppConfig.getInstance().apiBaseURL)) {
            OnlineConfigUtil.startGetConfigs(null, null);
            boolean isLogin = UserSharedPreferencesUtil.getInstance().isLogined();
            loadSucceed(isLogin);
            return;
        }

        OnlineConfigUtil.startGetConfigs(new FurtherAction() {
            @Override
            public void execute() {
                // Callbacks may arrive after the activity is gone; this returns before posting to
                // the UI thread in that case.
                if (activityDestroyed()) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        boolean isLogin = UserSharedPreferencesUtil.getInstance().isLogined();
                        loadSucceed(isLogin);
                    }
                });
            }
        }, new FurtherAction() {
            @Override
            public void execute() {
                if (activityDestroyed()) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadError(true);
                    }
                });
            }
        });
    }

    /**
     * Marks loading finished; isLoaded is what the polling loop waits on, so a success and an
     * error both release the splash.
     */
    private void loadSucceed(boolean isLogin) {
        isSuccessful = true;
        this.isLogin = isLogin;
        isLoaded = true;
    }

    /**
     * Releases the splash the same way as loadSucceed, but records a failure.
     */
    private void loadError(boolean isMaintenance) {
        isSuccessful = false;
        this.isMaintenance = isMaintenance;
        isLoaded = true;
    }

    /**
     * Re-posts itself every 350 ms until the ad is finished, loading has ended either way, and the
     * activity is in the foreground, then leaves exactly once. It stops once the activity is gone.
     */
    private void cycleMonitorSplashDone() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A finished state goes to splashDone even if the activity was destroyed
                // meanwhile; splashDone then returns on its own guard.
                if (isAdDone && isLoaded && !isBackground) {
                    splashDone();
                } else if (!activityDestroyed()) {
                    cycleMonitorSplashDone();
                }
            }
        }, 350);
    }

    private void splashDone() {
        if (activityDestroyed()) return;
        // Logged-in users, and tourists who already chose a gender in TouristInfoActivity (value
        // above 0), go to MainActivity; everyone else goes to EntryActivity. Each branch calls
        // finish() so the splash leaves the back stack.
        if (isLogin) {
            showMain();
        } else if (TouristInfoKeeper.getInstance().getGender() > 0) {
            showMain();
        } else {
            startActivity(new Intent(this, EntryActivity.class));
            finish();
        }
    }

    private void showMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isBackground = true;
        LogUtil.d(TAG, "onStop");
    }

    private void initPermissions() {
        LogUtil.d(TAG, "需要申请权限");

        String appName = getString(R.string.app_name);
        // Non-cancelable, so the only way out is the button, which starts the permission request;
        // every result of that request ends in run().
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("权限申请")
                .setMessage("使用" + appName + "之前，需要开启以下权限以确保功能正常使用和账号安全\n\n"
                        +"【手机状态权限】\n 功能需要和保护账号安全\n"
                        +"【存储权限】\n 保存图片和缓存数据\n"
                        +"【相机权限】\n 设置头像和发布动态\n"
                        +"【语音权限】\n 语音聊天和发布问候\n"
                        +"【位置权限】\n 根据位置匹配附近的人"
                )
                .setCancelable(false)
                .setPositiveButton("一键开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivityPermissionsDispatcher.requestPermissionsWithPermissionCheck(SplashActivity.this);
                            }
                        }
                )
                .show();
    }

    /**
     * Runs when all five permissions are held, either already or after the system prompt grants
     * them.
     */
    @NeedsPermission({
            android.Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    })
    protected void requestPermissions() {
        run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which picks requestPermissions, onDenied or
        // onNeverAsk.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({
            android.Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    })
    protected void onDenied() {
        // Once the single retry is spent, a further denial continues startup without the
        // permissions.
        if (retryLimit < 1) {
            run();
            return;
        }
        new AlertDialog.Builder(SplashActivity.this)
                .setTitle("权限不足")
                .setMessage("有些功能可能没办法正常使用哦\n要去重新申请吗")
                .setPositiveButton("重新申请", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Decremented before re-requesting so the next denial takes the
                                // early branch above.
                                retryLimit--;
                                // permission check
                                SplashActivityPermissionsDispatcher.requestPermissionsWithPermissionCheck(SplashActivity.this);
                            }
                        }
                )
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * When the system will no longer show the prompt, startup proceeds without asking again.
     */
    @OnNeverAskAgain({
            android.Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    })
    protected void onNeverAsk() {
        run();
    }

    /**
     * Decides whether this launch shows a splash ad and, if so, loads it from one of two SDKs into
     * layout_ad. Users who are not logged in never get one.
     */
    private void autoLoadAd() {
        if (notAd) return;

        boolean isLogined = UserSharedPreferencesUtil.getInstance().isLogined();
        if (!isLogined) return;

        AppConfig cfg = AppConfig.getInstance();
        // Stored counters used below: splash_intervaled counts launches skipped since the last
        // shown ad, and splash_last_time is the second at which that ad was recorded.
        int intervalLimit = cfg.getControl("ad_splash_interval_limit", 2);// 0表示不限制
        int timeLagLimit = cfg.getControl("ad_splash_time_lag_limit", 10); // 默认10分钟
        // A negative interval limit turns splash ads off; isAdDone stays true.
        if (intervalLimit < 0) return;

        final long lastTime = UserSharedPreferencesUtil.getInstance().getInt("splash_last_time");
        final int intervaled = UserSharedPreferencesUtil.getInstance().getInt("splash_intervaled");
        final int now = (int) (System.currentTimeMillis() / 1000);
        long elapsed = now - lastTime;
        // Skips the ad when the last one was under 7 hours ago and either under timeLagLimit
        // minutes ago or fewer than intervalLimit launches were skipped. With the defaults 2 and
        // 10: last ad 1200 s ago and intervaled 1 skips and stores 2; a launch at 1300 s then
        // shows an ad, since 1300 ≥ 600 and 2 is not below 2. With intervalLimit 0 only the time
        // lag applies, and after 25200 s an ad is always tried.
        if (elapsed < 7 * 3600
            && (elapsed < timeLagLimit * 60 || intervaled < intervalLimit)) {
            UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", intervaled + 1);
            return;
        }

        // From here the polling loop waits for an ad callback before leaving.
        isAdDone = false;
        // The ratio string has the form "a:b", and the first number a, out of 10, is the share for
        // SplashAD. For "7:3", ranInt 0–6 picks SplashAD and 7–9 picks TTAdNative.
        String ratioStr = AppConfig.getInstance().getControl("ad_ratio_splash", AdConsts.defaultTypeRatio);
        String[] s = ratioStr.split(":");
        int ratio1 = 10;
        if (s.length > 0) {
            ratio1 = Integer.valueOf(s[0]);
        }
        int ratio2 = 0;
        if (s.length > 1) {
            ratio2 = Integer.valueOf(s[1]);
        }
        int ranInt = new Random().nextInt(10);

        LogUtil.d(TAG, "ratioStr: "+ratioStr+", ratio1: "+ratio1+", number: "+ranInt);

        if (ranInt < ratio1) { // 腾讯广告的阈值为ratio1
            LogUtil.d(TAG, "Splash gdt");
            SplashAD splashAD = new SplashAD(getActivity(), layout_ad,
                    "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID",
                    new SplashADListener() {
                        public void onADDismissed() {
                            isAdDone = true;
                        }

                        // On failure, retries through autoLoadAd while tryReloadLimit lasts (three
                        // times from 3); each retry re-runs the interval check and a new random
                        // pick. After that, counts the launch as skipped and releases the splash.
                        public void onNoAD(AdError error) {
                            LogUtil.e(TAG, "SplashAD error " + error.getErrorMsg());
                            if (tryReloadLimit > 0) {
                                LogUtil.d(TAG, "try reload SplashAD");
                                tryReloadLimit--;
                                autoLoadAd();
                            } else {
                                UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", intervaled + 1);
                                isAdDone = true;
                            }
                        }

                        // Resets the skip counter and records this launch's time only when the ad
                        // actually appears.
                        public void onADPresent() {
                            UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", 0);
                            UserSharedPreferencesUtil.getInstance().setInt("splash_last_time", now);
                        }

                        public void onADClicked() {
                        }

                        public void onADExposure() {
                        }

                        public void onADTick(long millisUntilFinished) {
                        }
                    });
        } else {
            LogUtil.d(TAG, "Splash tt");

            TTAdHelper ttAdHelper = new TTAdHelper();
            TTAdNative ttAdNative = TTAdHelper.getTTAdManager().createAdNative(getActivity());
            String ttAdCodeId = "YOUR_TT_SPLASH_CODE_ID";
            // The last argument, 2500, is the load timeout in milliseconds; exceeding it calls
            // onTimeout.
            ttAdNative.loadSplashAd(new AdSlot.Builder()
                    .setCodeId(ttAdCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920).build(), new TTAdNative.SplashAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            onNoAD(code, message);
                        }

                        @Override
                        public void onTimeout() {
                            String errMsg = "广告加载超时";
                            int code = -1;
                            onNoAD(code, errMsg);
                        }

                        // Shared failure path for error, timeout and a null ad: counts the launch
                        // as skipped and releases the splash, with no reload, unlike the SplashAD
                        // path.
                        private void onNoAD(int code, String message) {
                            LogUtil.e(TAG, "TTAdNative onError code: " + code + ", msg: " + message);
                            UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", intervaled + 1);
                            isAdDone = true;
                        }

                        @Override
                        public void onSplashAdLoad(@Nullable TTSplashAd ad) {
                            LogUtil.d(TAG, "onSplashAdLoad");
                            if (ad == null) {
                                int code = -1;
                                onNoAD(code, "ttSplashAd null");
                                return;
                            }
                            // Replaces anything already in layout_ad with the ad view.
                            View view = ad.getSplashView();
                            layout_ad.removeAllViews();
                            layout_ad.addView(view);

                            // 设置SplashView的交互监听器
                            ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                                @Override
                                public void onAdClicked(View view, int type) {
                                    // Marks the ad done 1000 ms after the click; if the click
                                    // opened something in front, onStop has set isBackground and
                                    // the loop still waits for onResume.
                                    LogUtil.d(TAG, "onAdClicked");
                                    // 点击广告后，延迟显示主页
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            isAdDone = true;
                                        }
                                    }, 1000);
                                }
                                @Override
                                public void onAdShow(View view, int type) {
                                    LogUtil.d(TAG, "onAdShow");
                                }
                                @Override
                                public void onAdSkip() {
                                    LogUtil.d(TAG, "onAdSkip");
                                    isAdDone = true;
                                }
                                @Override
                                public void onAdTimeOver() {
                                    LogUtil.d(TAG, "onAdTimeOver");
                                    isAdDone = true;
                                }
                            });
                            // Here the counter and time are recorded as soon as the ad loads,
                            // before it is shown.
                            UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", 0);
                            UserSharedPreferencesUtil.getInstance().setInt("splash_last_time", now);
                        }
                    }, 2500);
        }
    }
}
