/*
 * Builds the "more" tab of the app. The tab shows a header with the signed-in user's avatar, name
 * and score read from Realm, a count of new visitors, rows that open other activities, a banner ad
 * and an optional self-served ad bar. The ad bar can open a web page, launch an installed app, or
 * download and install an apk. Two listeners keep the view current: a preference listener reloads
 * the header and a broadcast receiver reloads the visitor count. The Realm instance opened in
 * onCreate is shared by header and ad code and closed in onDestroy.
 */
package com.lorrato.mgbottle.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AdConsts;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.GdtBannerAdHelper;
import com.lorrato.mgbottle.helpers.TTAdHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.ResultsCallback;
import com.lorrato.mgbottle.helpers.serviceapis.XadAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.activitys.CommonWebActivity;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.base.BaseFragment;
import com.lorrato.mgbottle.ui.more.ChancePostActivity;
import com.lorrato.mgbottle.ui.more.RadarActivity;
import com.lorrato.mgbottle.ui.more.VipCenterActivity;
import com.lorrato.mgbottle.ui.more.VisitorActivity;
import com.lorrato.mgbottle.ui.more.album.PhotoAlbumActivity;
import com.lorrato.mgbottle.ui.more.setting.SettingActivity;
import com.lorrato.mgbottle.ui.more.shake.ShakeActivity;
import com.lorrato.mgbottle.utils.CommonUtil;

import io.realm.Realm;

import java.io.File;
import java.util.List;
import java.util.Random;

public class FragmentMore extends BaseFragment {
    private View mView;
    /**
     * Opened once per fragment in onCreate and closed in onDestroy, so Realm objects read through
     * it, such as user, are only valid in between.
     */
    private Realm realm;
    /**
     * Set by assignHeader and left null when there is no stored user ID or no matching Realm
     * record; the photo row ignores clicks while it is null.
     */
    private User user;

    private GdtBannerAdHelper gdtBannerAdHelper;
    private PrefChangedListener prefValueChangedListener;

    private ImageView imgAvatar;
    private TextView tvName, tvScore, tv_wallet_tips, tv_vip_tips, tv_gift_tips,
         tv_match_tips, tv_like_tips, tv_view_tips;

    private View layoutAdBar;
    private ImageView imgLogo;
    private TextView tvAdName;
    private TextView tvAdDownload;

    private ViewGroup holderAdBanner;

    /**
     * First ad returned by the last diyAD request, assigned on the UI thread; ad bar clicks do
     * nothing until it is set.
     */
    private XadAPI.Xad xad;
    /**
     * True while a diyAD request is in flight, so a second initDiyAD call in that time binds the
     * click handler but sends no new request.
     */
    private boolean isDownloading = false;

    /**
     * Registered in onCreateView and unregistered in onDestroy or before the next registration, so
     * one fragment holds at most one registration.
     */
    private MyReceiver mReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must be inflated before initComponent and bindEvent, because both look views
        // up through mView.
        mView = inflater.inflate(R.layout.fragment_more, container, false);

        // A view made again for the same fragment first drops what the last view registered.
        if (prefValueChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefValueChangedListener);
        }
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        // A new listener object is made for each view, and bindEvent registers it with the
        // preference store.
        prefValueChangedListener = new PrefChangedListener();
        initComponent();
        bindEvent();

        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BROADCAST_TRENDS_UPDATED");
        // Registered on the host activity rather than the fragment, which is why onDestroy
        // unregisters it through getActivity().
        getActivity().registerReceiver(mReceiver, intentFilter);

        return mView;
    }

    private void initComponent() {
        imgAvatar = (ImageView) mView.findViewById(R.id.img_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_name);
        tvScore = (TextView) mView.findViewById(R.id.tv_score);

        tv_view_tips = (TextView) mView.findViewById(R.id.tv_view_tips);

        // Header and visitor count are filled from stored data right away; listeners refresh them
        // later without rebuilding the view.
        assignHeader();
        assignEntries();

        initBannerAd();
        initDiyAD();
    }
    
    private void bindEvent() {
        UserSharedPreferencesUtil.getInstance().addListener(prefValueChangedListener);
        mView.findViewById(R.id.layout_user_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user ID is read at click time, not at bind time, so a sign-in after the view
                // was built still opens the right profile, and an empty ID does nothing.
                String userId = UserSharedPreferencesUtil.getInstance().getUserID();
                if (!TextUtils.isEmpty(userId)) {
                    FragmentMore.this.startActivity(ProfileActivity.createIntent(FragmentMore.this.getContext(), userId));
                }
            }
        });
        mView.findViewById(R.id.layout_view_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), VisitorActivity.class));
            }
        });
        mView.findViewById(R.id.layout_photo_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null) {
                    // The Realm user is turned into a DiscoveredUser for the album screen, which
                    // needs the realm instance still open when this row is tapped.
                    startActivity(PhotoAlbumActivity.createIntent(FragmentMore.this.getContext(), DiscoveredUser.from(user)));
                }
            }
        });
        mView.findViewById(R.id.layout_vip_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), VipCenterActivity.class));
            }
        });
        mView.findViewById(R.id.layout_shake_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ShakeActivity.class));
            }
        });
        mView.findViewById(R.id.layout_radar_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), RadarActivity.class));
            }
        });
        mView.findViewById(R.id.layout_chance_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ChancePostActivity.class));
            }
        });

        mView.findViewById(R.id.layout_setting_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SettingActivity.class));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing Realm here makes user and any other Realm object from this instance unusable, so
        // nothing below touches them.
        if (realm != null) {
            realm.close();
        }
        if (prefValueChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefValueChangedListener);
        }
        if (mReceiver != null) {
            // Ends the pairing with the registerReceiver call in onCreateView; by this point
            // getActivity() has to return the same activity.
            getActivity().unregisterReceiver(mReceiver);
        }

        if (gdtBannerAdHelper != null) {
            // Only the first ad helper is kept in a field, so it is the only ad object released
            // here.
            gdtBannerAdHelper.destroy();
        }
    }

    private void assignHeader() {
        String uid = UserSharedPreferencesUtil.getInstance().getUserID();
        // A missing user ID leaves the header as the layout drew it and leaves user unchanged.
        if (uid == null) {
            return;
        }
        // The header reads from the local Realm copy only; nothing here fetches the user from the
        // network.
        user = UserHelper.userWithUserID(uid, realm);
        if (user == null) {
            return;
        }
        // The stored avatar string goes through URLHelper to get the big-size URL before Glide
        // loads it with a circle crop.
        String avatarUrl = URLHelper.avatarURL(user.realmGet$avatarURLString(), URLHelper.AvatarSize.Big);
        LogUtil.d(TAG, "avatarURL: " + avatarUrl);
        Glide.with(getContext()).load(avatarUrl).apply(new RequestOptions().circleCrop()).into(imgAvatar);
        String name = user.realmGet$nickname();
        // The handle is added only when a username exists; for example nickname "Kit" and username
        // "kit01" show as "Kit@kit01", while an empty username shows just "Kit".
        if (!TextUtils.isEmpty(user.realmGet$username())) {
            name += "@" + user.realmGet$username();
        }
        tvName.setText(name);
        // Adding an empty string turns the score into text before it reaches setText.
        tvScore.setText(user.realmGet$attractiveness() + "");
    }

    private void checkInAction() {
    }

    private void assignEntries() {
        // The count comes from the user preferences under "new_visitors" and defaults to 0 when
        // unset.
        int newVisitors = UserSharedPreferencesUtil.getInstance().getInt("new_visitors", 0);
        // Any positive count shows as the number followed by a short visitor label, so 3 gives "3"
        // plus the label; zero or a negative count clears the text.
        tv_view_tips.setText(newVisitors > 0 ? newVisitors + "位新访客" : "");
    }

    private void initDiyAD() {
        // The ad bar needs the "ad_diy_bar" control to be nonzero and the user not to be in a
        // sensitive city; otherwise the bar views are never bound and the bar stays as the layout
        // drew it.
        if (AppConfig.getInstance().getControl("ad_diy_bar", 0) == 0) {
            return;
        }
        if (UsageStateUtil.getInstance().isSensitiveCity()) {
            return;
        }
        layoutAdBar = mView.findViewById(R.id.layout_ad_bar);
        imgLogo = (ImageView) layoutAdBar.findViewById(R.id.img_ad_logo);
        tvAdName = (TextView) layoutAdBar.findViewById(R.id.tv_ad_name);
        tvAdDownload = (TextView) layoutAdBar.findViewById(R.id.tv_ad_download);

        layoutAdBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (xad == null) {
                    return;
                }
                // The ad's action decides the click: Webview opens targetUrl in the in-app
                // browser, and Install launches, installs or downloads the package.
                switch (xad.action) {
                    case Webview:
                        startActivity(CommonWebActivity.createIntent(getActivity(), xad.targetUrl));
                        break;
                    case Install:
                        // An already installed package is launched through its launch intent
                        // instead of downloading again.
                        if (CommonUtil.isPackageExist(FragmentMore.this.getContext(), xad.packageName)) {
                            Intent intent = FragmentMore.this.getActivity().getPackageManager().getLaunchIntentForPackage(xad.packageName);
                            startActivity(intent);
                        } else {
                            // A name that is empty or holds a slash, backslash, separator or ".."
                            // is refused, so the apk path built from it stays one file name inside
                            // the temp directory.
                            if (!isPlainPackageName(xad.packageName)) {
                                return;
                            }
                            // Download to a temp file, then rename it to the apk path once complete
                            final String installFilePath = FileManager.appTempPath() + xad.packageName + ".apk";
                            String tempFilepath = installFilePath + ".temp";
                            File file = new File(installFilePath);
                            // A finished apk from an earlier click is installed directly and no
                            // download starts.
                            if (file.exists()) {
                                AppUtil.installApk(getActivity(), installFilePath);
                            } else {
                                XadAPI.download(tempFilepath, xad.targetUrl, new XadAPI.OnDownloadXadListener() {
                                    @Override
                                    public void onPreExecute() {
                                        // Each download callback first checks activityDestroyed(),
                                        // because it may arrive after the screen is gone, and then
                                        // posts its text change to the UI thread.
                                        if (activityDestroyed()) {
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvAdDownload.setText("开始下载");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(final long size, final long totalSize) {
                                        if (activityDestroyed()) {
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Multiplying by 100 as a long before dividing keeps
                                                // integer precision; for example 512 of 2048 bytes
                                                // gives 51200 / 2048 = 25 percent.
                                                int  percent = (int)(size * 100l / totalSize);
                                                tvAdDownload.setText("已下载：" + percent + "%");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        if (activityDestroyed()) {
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvAdDownload.setText("下载失败");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCompletion(String tempFilePath) {
                                        File tempFile = new File(tempFilePath);
                                        // When the temp file is missing, nothing is renamed and no
                                        // install is attempted.
                                        if (!tempFile.exists()) {
                                            return;
                                        }
                                        File realFile = new File(installFilePath);
                                        realFile.deleteOnExit();
                                        // The rename is done before the destroyed check, so a
                                        // download that finishes after the screen closes still
                                        // leaves the apk where the next click will find it.
                                        tempFile.renameTo(realFile);

                                        if (activityDestroyed()) {
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvAdDownload.setText("");
                                                // The install starts only after the progress text is
                                                // cleared, so the label is reset even if the
                                                // installer takes over the screen.
                                                AppUtil.installApk(getActivity(), installFilePath);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        });
        if (isDownloading) {
            return;
        }
        isDownloading = true;

        // The query always names the platform; the user ID is added when one is stored, and
        // birthday and gender are added when that user exists in Realm. For example, a user ID
        // "42" with a stored user gives "os=android&uid=42&birthday=...&gender=...".
        String params = "os=android";
        String uid = UserSharedPreferencesUtil.getInstance().getUserID();
        if (!TextUtils.isEmpty(uid)) {
            params = "os=android&uid=" + UserSharedPreferencesUtil.getInstance().getUserID();
            User user = UserHelper.userWithUserID(uid, realm);
            if (user != null) {
                params += "&birthday=" + user.realmGet$birthday()
                        + "&gender=" + user.realmGet$gender();
            }
        }
        XadAPI.diyAD("10007", "10007", params, 1, new ResultsCallback<XadAPI.Xad>() {
            @Override
            public void onFailure(RequestError error) {
                // Clearing the flag on failure lets a later initDiyAD call try again.
                isDownloading = false;
            }

            @Override
            public void onCompletion(final List<XadAPI.Xad> datas) {
                isDownloading = false;
                // An empty result keeps the bar hidden and leaves any earlier xad in place.
                if (datas.isEmpty()) {
                    return;
                }
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first ad of the list is used; the bar becomes visible only
                        // here, after a successful fetch.
                        xad = datas.get(0);
                        layoutAdBar.setVisibility(View.VISIBLE);
                        Glide.with(getActivity()).load(xad.logo).into(imgLogo);
                        tvAdName.setText(xad.intro);
                    }
                });
            }
        });
    }

    private static boolean isPlainPackageName(String packageName) {
        // Returns true only for a non-empty name with no forward slash, backslash, platform
        // separator or "..", so "com.example.app" passes and "../app" fails.
        return !TextUtils.isEmpty(packageName)
                && packageName.indexOf('/') < 0
                && packageName.indexOf('\\') < 0
                && packageName.indexOf(File.separatorChar) < 0
                && !packageName.contains("..");
    }

    private void initBannerAd() {
        holderAdBanner = (ViewGroup) mView.findViewById(R.id.layout_banner);
        autoShowBannerAd();
    }

    private void autoShowBannerAd() {
        // A banner is shown only when both the global "ad_banner" control and the "ad_mine_banner"
        // control for this tab are nonzero.
        if (AppConfig.getInstance().getControl("ad_banner", 0) == 0) {
            return;
        }
        if (AppConfig.getInstance().getControl("ad_mine_banner", 0) == 0) {
            return;
        }
        String ratioStr = AppConfig.getInstance().getControl("ad_ratio_mine_banner", AdConsts.defaultTypeRatio);
        // The ratio string is read as "first:second", and only the first number decides the choice
        // below.
        String[] parts = ratioStr.split(":");
        int ratio1 = 10, ratio2;
        if (parts.length > 0) {
            ratio1 = Integer.valueOf(parts[0]);   // gdt
        }
        if (parts.length > 1) {
            ratio2 = Integer.valueOf(parts[1]);   // tt
        }
        // number is uniform over 0 to 9, so ratio1 out of 10 draws pick the first helper. For
        // example "7:3" picks it for 0 to 6, about 70 percent of the time; a ratio1 of 10 always
        // picks it, and 0 never does.
        int number = new Random().nextInt(10);
        LogUtil.d(TAG, "ratioStr: " + ratioStr + ", ratio1: " + ratio1 + ", number: " + number);
        if (number < ratio1) {
            LogUtil.d(TAG, "gdtBanner");
            // The first helper is created once and then reused on later calls, and onDestroy
            // releases it.
            if (gdtBannerAdHelper == null) {
                gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner,
                        "GDT_APP_ID_PLACEHOLDER", "GDT_BANNER_POS_ID_PLACEHOLDER");
                gdtBannerAdHelper.setLogTag(TAG);
            }
            gdtBannerAdHelper.show();
        } else {
            LogUtil.d(TAG, "ttBanner");
            // The second helper is a new local object for each call, and the fragment keeps no
            // reference to it.
            TTAdHelper ttAdHelper = new TTAdHelper();
            ttAdHelper.showBanner(getActivity(), holderAdBanner, "TT_BANNER_CODE_ID_PLACEHOLDER");
        }
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again because onReceive can be reached with any intent; only
            // the trends update refreshes the visitor count.
            if ("android.intent.action.BROADCAST_TRENDS_UPDATED".equals(intent.getAction())) {
                assignEntries();
            }
        }
    }

    /**
     * Preference changes may be reported off the main thread, so each handler that touches views
     * checks activityDestroyed() and posts its work with runOnUiThread.
     */
    class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onSetAccessToken(String value) {

        }

        @Override
        public void onSetNickname(String value) {
            // Nickname, introduction and avatar changes all rerun assignHeader, which reloads the
            // user from Realm and redraws the whole header.
            if (activityDestroyed()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    assignHeader();
                }
            });
        }

        @Override
        public void onSetLongitude(double longitude) {

        }

        @Override
        public void onSetLocationName(String value) {

        }

        @Override
        public void onSetLatitude(double latitude) {

        }

        @Override
        public void onSetIntroduction(String value) {
            if (activityDestroyed()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    assignHeader();
                }
            });
        }

        @Override
        public void onSetEmail(String value) {

        }

        @Override
        public void onSetDCoin(final int value) {
            // The dCoin and VIP handlers post runnables that change no views, so these updates
            // leave the screen as it is.
            if (activityDestroyed()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onSetAvatarUrl(String value) {
            if (activityDestroyed()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    assignHeader();
                }
            });
        }

        @Override
        public void onSetPusherID(String pusherID) {

        }

        @Override
        public void onSetMobile(String mobile) {

        }

        @Override
        public void onVipChanged(final boolean vip) {
            if (activityDestroyed()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
