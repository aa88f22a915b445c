package com.lorrato.mgbottle.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorrato.mgbottle.MyApplication;

import java.util.UUID;

/**
 * Device-wide state that outlives logins (push token, last account, rating state...), kept in its
 * own SharedPreferences file, apart from the user's data.
 */
public class UsageStateUtil {

    public static final String keyDeviceToken = "device_token";
    public static final String keyLogAccount = "log_account";

    private static final String PREFS_NAME = "UsageState";
    private static final String keyInstallationID = "installation_id";
    private static final String keyRateUsState = "rateus_state";

    /**
     * Cities where the forced rating prompt and the own ad bar are left out, named without "市".
     */
    private static final String[] sensitiveCities = {"北京"};

    private static UsageStateUtil instance;

    private final SharedPreferences sp;

    private UsageStateUtil(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UsageStateUtil getInstance() {
        if (instance == null) {
            instance = new UsageStateUtil(MyApplication.getContext());
        }
        return instance;
    }

    public String getString(String key) {
        return sp.getString(key, null);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * Made on the first call after install and kept from then on.
     */
    public synchronized String getInstallationID() {
        String installationID = sp.getString(keyInstallationID, null);
        if (TextUtils.isEmpty(installationID)) {
            installationID = UUID.randomUUID().toString();
            sp.edit().putString(keyInstallationID, installationID).apply();
        }
        return installationID;
    }

    /**
     * True once the user has gone to rate the app.
     */
    public boolean getRateUsState() {
        return sp.getBoolean(keyRateUsState, false);
    }

    public void setRateUsState(boolean rated) {
        sp.edit().putBoolean(keyRateUsState, rated).apply();
    }

    /**
     * True when the last stored location (its address, e.g. "北京市朝阳区...") lies in one of the
     * sensitive cities. Matches "<city>市", so a street such as "北京路" elsewhere does not count.
     */
    public boolean isSensitiveCity() {
        String locationName = UserSharedPreferencesUtil.getInstance().getLocationName();
        if (TextUtils.isEmpty(locationName)) {
            return false;
        }
        for (String city : sensitiveCities) {
            if (locationName.contains(city + "市")) {
                return true;
            }
        }
        return false;
    }
}
