/*
 * Wraps one private SharedPreferences file as a lazily created singleton holding the logged-in
 * user's login, profile, VIP, examination and location values. Each setter writes with apply(), so
 * getters see the new value at once while the disk write happens in the background. Many setters
 * then call the matching PrefValueChangedListener method on every registered listener. VIP changes
 * are reported only when the computed isVIP() result flips, not on every write.
 */
package com.lorrato.mgbottle.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorrato.mgbottle.MyApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logged-in user's own data, kept in one SharedPreferences file. clearAllData() empties it on
 * logout. Listeners may be called on any thread, from the thread that calls the setter.
 */
public class UserSharedPreferencesUtil {

    /**
     * Each method is called after the matching setter has stored its value; setters without a
     * method here, such as setUserID or setMute, notify nobody.
     */
    public interface PrefValueChangedListener {
        void onSetAccessToken(String accessToken);
        void onSetPusherID(String pusherID);
        void onSetAvatarUrl(String avatarUrl);
        void onSetDCoin(int dCoin);
        void onSetEmail(String email);
        void onSetIntroduction(String introduction);
        void onSetLatitude(double latitude);
        void onSetLocationName(String locationName);
        void onSetLongitude(double longitude);
        void onSetMobile(String mobile);
        void onSetNickname(String nickname);
        void onVipChanged(boolean vip);
    }

    private static final String PREFS_NAME = "UserSharedPreferences";

    private static final String keyUserID = "user_id";
    private static final String keyAccessToken = "access_token";
    private static final String keyPusherID = "pusher_id";
    private static final String keyUsername = "username";
    private static final String keyNickname = "nickname";
    private static final String keyIntroduction = "introduction";
    private static final String keyAvatarUrl = "avatar_url";
    private static final String keyIsAdmin = "is_admin";
    private static final String keyMute = "mute";
    private static final String keyMobile = "mobile";
    private static final String keyEmail = "email";
    private static final String keyPwVersion = "pw_version";
    private static final String keyVip = "vip";
    private static final String keyVipExpiredAt = "vip_expired_at";
    private static final String keyDcoinCount = "dcoin_count";
    private static final String keyChatMustGift = "chat_must_gift";
    private static final String keyEthnic = "ethnic";
    private static final String keyNeedExamine = "need_examine";
    private static final String keyExamineCount = "examine_count";
    private static final String keyLatitude = "latitude";
    private static final String keyLongitude = "longitude";
    private static final String keyLocationName = "location_name";
    private static final String keyNewMigrate = "new_migrate";

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static UserSharedPreferencesUtil instance;

    private final SharedPreferences sp;
    /**
     * Copy-on-write so setters can iterate while listeners are added or removed, even from inside
     * a callback or on another thread; each loop sees the list as it was when the loop started.
     */
    private final List<PrefValueChangedListener> listeners = new CopyOnWriteArrayList<>();

    private UserSharedPreferencesUtil(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls create a single instance, built on the context
     * from MyApplication.
     */
    public static synchronized UserSharedPreferencesUtil getInstance() {
        if (instance == null) {
            instance = new UserSharedPreferencesUtil(MyApplication.getContext());
        }
        return instance;
    }

    public void addListener(PrefValueChangedListener listener) {
        // A null listener and an already registered one are ignored, so a listener is called once
        // per change however often it registers.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PrefValueChangedListener listener) {
        listeners.remove(listener);
    }

    // Login

    /**
     * Null, never "", when nobody is logged in.
     */
    public String getUserID() {
        String userID = sp.getString(keyUserID, null);
        // A stored empty string, as from setUserID(""), also reads back as null.
        return TextUtils.isEmpty(userID) ? null : userID;
    }

    public void setUserID(String userID) {
        sp.edit().putString(keyUserID, userID).apply();
    }

    public String getAccessToken() {
        return sp.getString(keyAccessToken, null);
    }

    /**
     * Store the user ID first: the listeners reconfigure the user's Realm from getUserID().
     */
    public void setAccessToken(String accessToken) {
        // apply() updates the in-memory values before it returns, so a listener that calls
        // getAccessToken() already sees the new token.
        sp.edit().putString(keyAccessToken, accessToken).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetAccessToken(accessToken);
        }
    }

    public String getPusherID() {
        return sp.getString(keyPusherID, null);
    }

    public void setPusherID(String pusherID) {
        sp.edit().putString(keyPusherID, pusherID).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetPusherID(pusherID);
        }
    }

    public boolean isLogined() {
        // Both the user ID and the token must be non-empty; a stored token with no user ID still
        // counts as logged out.
        return !TextUtils.isEmpty(getUserID()) && !TextUtils.isEmpty(getAccessToken());
    }

    public void setNewMigrate(boolean newMigrate) {
        sp.edit().putBoolean(keyNewMigrate, newMigrate).apply();
    }

    // Profile

    public void setUsername(String username) {
        sp.edit().putString(keyUsername, username).apply();
    }

    public String getNickname() {
        return sp.getString(keyNickname, null);
    }

    public void setNickname(String nickname) {
        sp.edit().putString(keyNickname, nickname).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetNickname(nickname);
        }
    }

    public void setIntroduction(String introduction) {
        sp.edit().putString(keyIntroduction, introduction).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetIntroduction(introduction);
        }
    }

    public String getAvatarUrl() {
        return sp.getString(keyAvatarUrl, null);
    }

    public void setAvatarUrl(String avatarUrl) {
        sp.edit().putString(keyAvatarUrl, avatarUrl).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetAvatarUrl(avatarUrl);
        }
    }

    public void setIsAdmin(boolean isAdmin) {
        sp.edit().putBoolean(keyIsAdmin, isAdmin).apply();
    }

    public boolean isMute() {
        return sp.getBoolean(keyMute, false);
    }

    public void setMute(boolean mute) {
        sp.edit().putBoolean(keyMute, mute).apply();
    }

    public String getMobile() {
        return sp.getString(keyMobile, null);
    }

    public void setMobile(String mobile) {
        sp.edit().putString(keyMobile, mobile).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetMobile(mobile);
        }
    }

    public String getEmail() {
        return sp.getString(keyEmail, null);
    }

    public void setEmail(String email) {
        sp.edit().putString(keyEmail, email).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetEmail(email);
        }
    }

    public void setPwVersion(int pwVersion) {
        sp.edit().putInt(keyPwVersion, pwVersion).apply();
    }

    // VIP and coins

    public int getVip() {
        return sp.getInt(keyVip, 0);
    }

    public void setVip(int vip) {
        // wasVIP is read before the write so that a change can be detected. Example: with vip 1
        // and an expiry in the future, setVip(0) gives wasVIP true and nowVIP false, so listeners
        // get onVipChanged(false); setVip(2) in that same state notifies nobody.
        boolean wasVIP = isVIP();
        sp.edit().putInt(keyVip, vip).apply();
        notifyIfVipChanged(wasVIP);
    }

    /**
     * Unix seconds.
     */
    public long getVipExpiredAt() {
        return sp.getLong(keyVipExpiredAt, 0);
    }

    public void setVipExpiredAt(long vipExpiredAt) {
        // Same check for the expiry: setting a past time while vip is above 0 turns isVIP from
        // true to false and notifies, while moving a future expiry further out does not.
        boolean wasVIP = isVIP();
        sp.edit().putLong(keyVipExpiredAt, vipExpiredAt).apply();
        notifyIfVipChanged(wasVIP);
    }

    /**
     * A VIP level above 0 that has not expired yet.
     */
    public boolean isVIP() {
        // Compares in seconds: currentTimeMillis is divided by 1000 to match the stored
        // Unix-second expiry. The default expiry of 0 is never in the future, so a user without a
        // stored expiry is not VIP.
        return getVip() > 0 && getVipExpiredAt() > System.currentTimeMillis() / 1000;
    }

    private void notifyIfVipChanged(boolean wasVIP) {
        boolean nowVIP = isVIP();
        // Nothing is sent when the state is unchanged, so listeners can treat onVipChanged as a
        // real transition.
        if (nowVIP != wasVIP) {
            for (PrefValueChangedListener listener : listeners) {
                listener.onVipChanged(nowVIP);
            }
        }
    }

    public void setDcoinCount(int dcoinCount) {
        sp.edit().putInt(keyDcoinCount, dcoinCount).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetDCoin(dcoinCount);
        }
    }

    public void setChatMustGiftKey(boolean chatMustGift) {
        sp.edit().putBoolean(keyChatMustGift, chatMustGift).apply();
    }

    // Examination

    public String getEthnic() {
        return sp.getString(keyEthnic, null);
    }

    public void setEthnic(String ethnic) {
        sp.edit().putString(keyEthnic, ethnic).apply();
    }

    public boolean getNeedExamine() {
        return sp.getBoolean(keyNeedExamine, false);
    }

    public void setNeedExamine(boolean needExamine) {
        sp.edit().putBoolean(keyNeedExamine, needExamine).apply();
    }

    public int getExamineCount() {
        return sp.getInt(keyExamineCount, 0);
    }

    public void setExamineCount(int examineCount) {
        sp.edit().putInt(keyExamineCount, examineCount).apply();
    }

    // Location

    public void setLatitude(double latitude) {
        // SharedPreferences has no double type, so the exact 64 bits are stored as a long, and
        // reading the value back needs Double.longBitsToDouble on the same key. Example: 0.0 is
        // stored as 0L.
        sp.edit().putLong(keyLatitude, Double.doubleToRawLongBits(latitude)).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetLatitude(latitude);
        }
    }

    public void setLongitude(double longitude) {
        sp.edit().putLong(keyLongitude, Double.doubleToRawLongBits(longitude)).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetLongitude(longitude);
        }
    }

    public String getLocationName() {
        return sp.getString(keyLocationName, null);
    }

    public void setLocationName(String locationName) {
        sp.edit().putString(keyLocationName, locationName).apply();
        for (PrefValueChangedListener listener : listeners) {
            listener.onSetLocationName(locationName);
        }
    }

    // Plain values under the callers' own keys

    public int getInt(String key) {
        // An absent key reads as 0; contains() tells that apart from a stored 0.
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        // These keys share the file with the named keys above, so a caller's key must not reuse
        // one of those names.
        sp.edit().putInt(key, value).apply();
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Empties the file on logout. No listener is called.
     */
    public void clearAllData() {
        // Also removes the keys written through setInt under callers' own names, while registered
        // listeners stay registered. The UsageStateUtil file is separate and keeps its values.
        sp.edit().clear().apply();
    }
}
