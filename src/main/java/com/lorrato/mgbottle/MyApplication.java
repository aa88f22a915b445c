/*
 * Sets up analytics and push registration in every process, and only in the main process also sets
 * up shared request config, a per-user Realm database, the FayeIM messaging client and location
 * tracking. Login state held in UserSharedPreferencesUtil drives most behaviour: a preferences
 * listener swaps the default Realm when an access token is set and registers a push alias when a
 * pusher ID is set. Going to the background stops FayeIM. Every resume after the first reconnects
 * it and syncs notices and trends. Location fixes are filtered by distance, stored in preferences,
 * uploaded when logged in, and announced by broadcast.
 */
package com.lorrato.mgbottle;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.CoreConfig;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.fayeim.FayeIM;
import com.lorrato.mgbottle.fayeim.chat.ChatKit;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.ChatAPI;
import com.lorrato.mgbottle.helpers.serviceapis.NoticesAPI;
import com.lorrato.mgbottle.helpers.serviceapis.TrendsAPI;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.realms.MyRealmMigration;
import com.lorrato.mgbottle.receivers.RemoteMessageHandler;
import com.lorrato.mgbottle.ui.chat.MyChatMessageReceiver;
import com.lorrato.mgbottle.utils.AmapUtils;
import com.lorrato.mgbottle.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import java.util.HashMap;
import java.util.Map;

import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONObject;

/**
 * Process-wide instance reached through the static getApplication and getContext accessors.
 */
public class MyApplication extends BaseApplication {
    private final String TAG = getClass().getSimpleName();
    /**
     * Assigned at the start of onCreate, so both static accessors return null before that.
     */
    private static MyApplication mApplication;
    /**
     * Set only by updateBooted and cleared only by reset.
     */
    private boolean isBooted = false;

    /**
     * Public scratch map with untyped values; reset empties it.
     */
    public Map<String, Object> tempData = new HashMap<>();
    /**
     * Makes the first resume after launch or reset skip reconnect and sync; reset sets it back to
     * true.
     */
    private boolean isFirstResumed = true;

    /**
     * Shared by every configuration realmConfig builds, whichever user file it names.
     */
    RealmMigration realmMigration = new MyRealmMigration();


    /**
     * Last accepted fix and the reference point for the distance filter; null until the first
     * successful fix.
     */
    public AMapLocation currentLocation;

    public void onCreate() {
        super.onCreate();
        mApplication = this;

        // Runs before the process-name check, so analytics is configured in every process of the
        // app.
        UMConfigure.setLogEnabled(false);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_APP_KEY");
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        initPush();

        // Secondary processes carry a suffix, for example "com.lorrato.mgbottle:push", which does
        // not end with the package name, so initOnce runs only in the main process; a null name
        // also skips it.
        String processName = CommonUtil.getProcessName(this, android.os.Process.myPid());
        LogUtil.d(TAG, "processName: " + processName);
        if (processName != null && processName.endsWith("com.lorrato.mgbottle")) {
            initOnce();
        }
    }

    /**
     * True while no push alias is registered; onSetPusherID registers only in that state,
     * registerThirdPartyPush clears it, and unregisterThirdPartyPush and reset set it again.
     */
    public boolean unRegisteredPush = true;
    private void initPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setMessageHandler(new RemoteMessageHandler());

        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                LogUtil.d(TAG, "PushAgent：deviceToken：-------->  " + deviceToken);

                // Only a non-empty token that differs from the cached one is stored. A token
                // received while logged out is cached but not uploaded, and a later identical
                // token will not upload it either.
                String keyDeviceToken = UsageStateUtil.keyDeviceToken;
                String cachedDeviceToken = UsageStateUtil.getInstance().getString(keyDeviceToken);
                if (!TextUtils.isEmpty(deviceToken) && !deviceToken.equals(cachedDeviceToken)) {
                    UsageStateUtil.getInstance().setString(keyDeviceToken, deviceToken);
                    if (UserSharedPreferencesUtil.getInstance().isLogined()) {
                        UserAPI.updateDeviceToken(deviceToken);
                    }
                }
            }

            @Override
            public void onFailure(String s, String s1) {
                LogUtil.e(TAG, "PushAgent 注册失败：-------->  " + "s:" + s + ",s1:" + s1);
            }
        });

        // Registers the Xiaomi push channel alongside the Umeng agent.
        MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    }

    /**
     * Order matters: Realm.init must come before configureUserRealm sets a default configuration,
     * and initLocation creates the client that startLocation and stopLocation use.
     */
    private void initOnce() {
        LogUtil.d(TAG, "initOnce");

        configureKit();
        Realm.init(this);
        configureUserRealm();
        configureFayeIM();
        initLocation();
    }

    public static MyApplication getApplication() {
        return mApplication;
    }

    public static Context getContext() {
        return mApplication;
    }

    @Override
    protected void onApplicationDidEnterBackground() {
        LogUtil.d(TAG, "applicationDidEnterBackground");
        FayeIM.stop();
    }

    @Override
    protected void onApplicationDidResumed() {
        LogUtil.d(TAG, "applicationDidResumed");
        if (!isFirstResumed) {
            startFaye();
            sync();
        }
        isFirstResumed = false;
    }

    /**
     * Does nothing when logged out; otherwise refetches the user's info and then syncs notices and
     * trends against the new base URL.
     */
    public void onAppConfigApiBaseURLChanged() {
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) { return; }

        UserAPI.syncMyInfoAndDoFurtherAction(null);
        sync();
    }

    /**
     * Stops the client, re-inits it with the current AppConfig URLs, then reconnects only if
     * logged in.
     */
    public void onAppConfigFayeIMChanged() {
        LogUtil.d(TAG, "FayeIM configs is different, restart");
        FayeIM.stop();
        configureFayeIM();
        startFaye();
    }

    // Realm

    public void configureUserRealm() {
        // Each user gets a separate file: user ID "42" gives "42_db.realm", and a missing ID gives
        // "default_db.realm".
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        if (userID != null) {
            Realm.setDefaultConfiguration(realmConfig(userID));
        } else {
            Realm.setDefaultConfiguration(realmConfig("default"));
        }
    }

    /**
     * Every configuration uses schema version 1 with the shared migration; only the file name
     * varies.
     */
    private RealmConfiguration realmConfig(String userID) {
        return new RealmConfiguration.Builder()
                .name(userID + "_db.realm")
                .schemaVersion(1)
                .migration(this.realmMigration)
                .build();
    }

    // Configs Modules

    private void configureKit() {
        // The listener and CoreConfig must exist before the Realm and FayeIM setup that initOnce
        // runs next.
        UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
        userSharedPreferencesUtil.addListener(new UserSharedPreferencesUtil.PrefValueChangedListener() {
            @Override
            public void onSetAccessToken(String accessToken) {
                // configureUserRealm reads the user ID at this moment, so the ID must already be
                // stored when the token is set; otherwise the previous or default file is chosen.
                MyApplication.this.configureUserRealm();
                userSharedPreferencesUtil.setNewMigrate(true);
            }

            @Override
            public void onSetPusherID(String pusherID) {
                // Only the first pusher ID seen after startup, reset or unregister registers an
                // alias; later ones are ignored until the flag is set again.
                if (unRegisteredPush) {
                    registerThirdPartyPush(pusherID);
                }
            }

            // The remaining callbacks are deliberately empty.
            @Override
            public void onSetAvatarUrl(String avatarUrl) {

            }

            @Override
            public void onSetDCoin(int dCoin) {

            }

            @Override
            public void onSetEmail(String email) {

            }

            @Override
            public void onSetIntroduction(String introduction) {

            }

            @Override
            public void onSetLatitude(double latitude) {

            }

            @Override
            public void onSetLocationName(String locationName) {

            }

            @Override
            public void onSetLongitude(double longitude) {

            }

            @Override
            public void onSetMobile(String mobile) {

            }

            @Override
            public void onSetNickname(String nickname) {

            }

            @Override
            public void onVipChanged(boolean vip) {

            }
        });

        // CoreConfig runs this action when a request needs a logged-in user.
        FurtherAction needLoginAction = new FurtherAction() { @Override public void execute() { AppUtil.showNeedLogin(); }};
        String tempPath = FileManager.appTempPath();

        // Each getter reads AppConfig or the preferences when it is called, not once at init, so
        // base-URL, user and token changes show through without re-initialising CoreConfig.
        class MyGetter extends CoreConfig.Getter {
            @Override public String baseURL() { return AppConfig.getInstance().apiBaseURL; }
            @Override public String userID() { return UserSharedPreferencesUtil.getInstance().getUserID(); }
            @Override public String accessToken() { return UserSharedPreferencesUtil.getInstance().getAccessToken(); }
        }

        CoreConfig.init(new MyGetter(), tempPath, needLoginAction);
        // The version code is turned into a string by concatenation, so version code 12 is sent as
        // "12".
        CoreConfig.initMoreConfig("mgbottle", "android", CommonUtil.getUmengChannel(getContext()), "" + CommonUtil.getVersionCode(this.getContext()));
    }

    /**
     * Reads both URLs from AppConfig at call time; onAppConfigFayeIMChanged calls it again after
     * stopping the client.
     */
    private void configureFayeIM() {
        FayeIM.init("mgbottle", AppConfig.getInstance().fayeIM.imBaseURL, AppConfig.getInstance().fayeIM.apiBaseURL);
        FayeIM.setChatMessageReceiver(new MyChatMessageReceiver());
    }

    // 定位
    public AMapLocationClient locationClient = null;

    /**
     * Creates and configures the client but does not start it; startLocation does that.
     */
    private void initLocation() {
        AMapLocationClient.setApiKey(Consts.Amap.appKey());
        this.locationClient = new AMapLocationClient(getApplicationContext());

        AMapLocationClientOption option = getDefaultOption();
        this.locationClient.setLocationOption(option);
        this.locationClient.setLocationListener(this.locationListener);
    }

    /**
     * Continuous low-power updates every 30000 ms, with a 30000 ms network timeout and address
     * lookup on. The HTTPS protocol is set through a static call, so it is not part of this option
     * object.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        option.setGpsFirst(false);
        option.setHttpTimeOut(30000);
        option.setInterval(30000);
        option.setNeedAddress(true);
        option.setOnceLocation(false);
        option.setOnceLocationLatest(false);

        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);

        option.setSensorEnable(false);
        return option;
    }

    /**
     * A null result and a non-success error code are only logged. State changes happen only for
     * successful fixes that pass the distance filter.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    // Compared with the last kept fix, not the previous report. With a fix 300
                    // away, the new fix is dropped and currentLocation stays put, so many small
                    // moves never add up to an update.
                    if (currentLocation != null) {
                        double distance = CommonUtil.getDistance(currentLocation.getLatitude(), currentLocation.getLongitude(),
                            amapLocation.getLatitude(), amapLocation.getLongitude());
                        if (distance < 500) {  return; }
                    }

                    // Saved to memory and preferences even when logged out, so the coordinates are
                    // kept for later use.
                    currentLocation = amapLocation;

                    UserSharedPreferencesUtil instance = UserSharedPreferencesUtil.getInstance();

                    instance.setLatitude(amapLocation.getLatitude());
                    instance.setLongitude(amapLocation.getLongitude());
                    instance.setLocationName(amapLocation.getAddress());

                    // The server update goes out only when logged in; the location JSON is added
                    // only when AmapUtils can build it.
                    if (UserSharedPreferencesUtil.getInstance().isLogined()) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("latitude", amapLocation.getLatitude());
                        params.put("longitude", amapLocation.getLongitude());

                        JSONObject locationJSON = AmapUtils.getLocationJSON(amapLocation);
                        if (locationJSON != null) {
                            params.put("location", locationJSON);
                        }

                        UserAPI.update(params, null);
                    }
                    // The broadcast goes out for every accepted fix, whether or not the user is
                    // logged in.
                    Intent intent = new Intent("android.intent.action.BROADCAST_LOCATION_UPDATED");
                    MyApplication.getContext().sendBroadcast(intent);
                    LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_LOCATION_UPDATED");
                } else {
                    String locationStr = AmapUtils.getLocationStr(amapLocation);
                    LogUtil.d(TAG, "location: " + locationStr);
                }
            } else {
                LogUtil.d(TAG, "定位失败，loc is null");
            }
        }
    };

    public boolean isBooted() {
        return isBooted;
    }

    /**
     * Only sets the flag; isBooted reads it and reset clears it.
     */
    public void updateBooted() {
        isBooted = true;
    }

    /**
     * Restores the resume and push flags and empties tempData; the current location, Realm
     * configuration and any registered alias stay as they are.
     */
    public void reset() {
        isBooted = false;
        tempData.clear();
        isFirstResumed = true;

        unRegisteredPush = true;
    }

    /**
     * Does nothing when logged out. Notices sync with an empty continuation, and a trends
     * broadcast goes out once the trends sync completes.
     */
    public void sync() {
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) { return; }

        syncUnreadNotices(new FurtherAction() { @Override public void execute() { } });

        TrendsAPI.syncTrendsAndDoFurtherAction(new FurtherAction() {
            @Override
            public void execute() {
                Intent intent = new Intent("android.intent.action.BROADCAST_TRENDS_UPDATED");
                MyApplication.getContext().sendBroadcast(intent);
                LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_TRENDS_UPDATED");
            }
        });
    }

    /**
     * Connects only when logged in, passing the stored user ID and access token.
     */
    public void startFaye() {
        UserSharedPreferencesUtil instance = UserSharedPreferencesUtil.getInstance();
        if (instance.isLogined()) {
            FayeIM.tryStartConnect(instance.getUserID(), instance.getAccessToken());
        }
    }

    /**
     * locationClient is created only by initLocation in the main process; before that it is null.
     */
    public void startLocation() {
        locationClient.startLocation();
    }

    public void stopLocation() {
        locationClient.stopLocation();
    }

    /**
     * Tags the device "android", then sets the alias inside the delete callback, so setting
     * follows the delete whatever its outcome. The flag is cleared at once, before either callback
     * returns.
     */
    public void registerThirdPartyPush(final String pusherID) {
        LogUtil.d(TAG, "registerThirdPartyPush");
        final PushAgent mPushAgent = PushAgent.getInstance(this);

        mPushAgent.getTagManager().addTags(new TagManager.TCallBack(){
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result) {
                LogUtil.d(TAG, "addTags: " + isSuccess + ", result: " + result.toString());
            }
        }, "android");

        mPushAgent.deleteAlias(pusherID, "default", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                LogUtil.d(TAG, "deleteAlias " + isSuccess + ", message: " + message);

                mPushAgent.setAlias(pusherID, "default", new UTrack.ICallBack() {
                    @Override
                    public void onMessage(boolean isSuccess, String message) {
                        LogUtil.d(TAG, "setAlias: " + isSuccess + ", message: " + message);
                    }
                });
            }
        });

        unRegisteredPush = false;
    }

    /**
     * Deletes the alias only when a pusher ID is stored, but re-arms the flag in both cases so the
     * next pusher ID registers again.
     */
    public void unregisterThirdPartyPush() {
        String pusherID = UserSharedPreferencesUtil.getInstance().getPusherID();
        if (pusherID != null) {
            PushAgent mPushAgent = PushAgent.getInstance(this);
            mPushAgent.deleteAlias(pusherID, "default", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {
                    LogUtil.d(TAG, "deleteAlias: " + isSuccess + ", message: " + message);
                }
            });
        } else {
            LogUtil.d(TAG, "unregisterThirdPartyPush but pusherID null");
        }

        unRegisteredPush = true;
    }

    public void syncNewMessages() { FayeIM.syncNewMessages(); }

    /**
     * When logged out the action runs at once, so callers still get their continuation; a null
     * action is allowed in that branch.
     */
    public void syncUnreadNotices(FurtherAction action) {
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            if (action != null) { action.execute(); }
            return;
        }

        NoticesAPI.syncUnreadNoticesAndDoFurtherAction(action);
    }

    /**
     * Does nothing when logged out. Friendships and conversations sync side by side, and chat
     * settings sync only after conversations finish, through FayeIM's own FurtherAction type.
     */
    public void syncOnceImportantData() {
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) { return; }

        UserAPI.syncFriendshipsAndDoFurtherAction(null);
        ChatKit.syncConversations(new com.lorrato.mgbottle.fayeim.core.FurtherAction() {
            @Override
            public void execute() {
                ChatAPI.syncSettings(null);
            }
        });
    }
}
