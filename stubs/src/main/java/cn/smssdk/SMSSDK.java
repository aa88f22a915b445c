// Stand-in for Mob's cn.smssdk.SMSSDK (SMS verification, 2.x call forms). Plain SMS service:
// getVerificationCode makes a random 4-digit code for that country code and number, writes it to
// the log (where a text message would reach the user) and answers EVENT_GET_VERIFICATION_CODE /
// RESULT_COMPLETE to every registered handler on the main thread. The app's stand-in server, in the
// same process, checks a code the user submits with checkCode.
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SMSSDK {
    private static final String TAG = "SMSSDK";

    public static final int RESULT_COMPLETE = -1;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final Set<EventHandler> handlers = new LinkedHashSet<>();
    // "country-phone" -> last code sent to that number
    private static final Map<String, String> sentCodes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static void registerEventHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    public static void unregisterAllEventHandler() {
        synchronized (handlers) {
            handlers.clear();
        }
    }

    /**
     * country is the country code without "+", e.g. "86".
     */
    public static void getVerificationCode(String country, String phone) {
        String code = String.valueOf(10000 + random.nextInt(10000)).substring(1);
        synchronized (sentCodes) {
            sentCodes.put(country + "-" + phone, code);
        }
        Log.i(TAG, "Text message to +" + country + " " + phone + ": your verification code is " + code);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<EventHandler> receivers;
                synchronized (handlers) {
                    receivers = new ArrayList<>(handlers);
                }
                for (EventHandler handler : receivers) {
                    handler.afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
                }
            }
        });
    }

    /**
     * For the app's stand-in server: true when code is the last one sent to that number.
     * country is without "+".
     */
    public static boolean checkCode(String country, String phone, String code) {
        synchronized (sentCodes) {
            String sent = sentCodes.get(country + "-" + phone);
            return sent != null && sent.equals(code);
        }
    }
}
