// Stand-in for Umeng push's com.umeng.message.PushAgent. Plain push service on this device:
// register answers onSuccess on the main thread with a device token made here the first time
// (random, UUID-based) and kept in the app's SharedPreferences, so the same token comes back on
// every later start. Aliases are kept in memory and setAlias/deleteAlias answer success on the main
// thread. No messages are ever delivered to the handler.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.tag.TagManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static final String PREFS_NAME = "umeng_push";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private static PushAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TagManager tagManager = new TagManager();
    // alias type -> alias
    private final Map<String, String> aliases = new HashMap<>();
    private UmengMessageHandler messageHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    // One agent per application.
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void register(final IUmengRegisterCallback callback) {
        final String deviceToken = deviceToken();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callBack) {
        synchronized (aliases) {
            aliases.put(type, alias);
        }
        answer(callBack, "alias " + alias + " set for type " + type);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        String message;
        synchronized (aliases) {
            if (alias.equals(aliases.get(type))) {
                aliases.remove(type);
                message = "alias " + alias + " deleted for type " + type;
            } else {
                message = "alias " + alias + " was not set for type " + type;
            }
        }
        answer(callBack, message);
    }

    private void answer(final UTrack.ICallBack callBack, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onMessage(true, message);
            }
        });
    }

    private synchronized String deviceToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_DEVICE_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply();
        }
        return token;
    }
}
