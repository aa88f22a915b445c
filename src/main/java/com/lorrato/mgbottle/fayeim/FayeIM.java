package com.lorrato.mgbottle.fayeim;

import android.util.Log;

import com.lorrato.mgbottle.fayeim.chat.ChatMessageReceiver;
import com.lorrato.mgbottle.fayeim.core.IMCore;

import java.io.IOException;

/**
 * The IM client: a connection to the IM server (see IMCore) that hands the messages it gets to the
 * receiver set here. init first, then tryStartConnect once logged in; stop when going away.
 */
public class FayeIM {
    private static final String TAG = "FayeIM";
    private static final IMCore core = IMCore.getInstance();

    public static void init(String app, String imBaseURL, String apiBaseURL) {
        core.configure(app, imBaseURL, apiBaseURL);
    }

    public static void setChatMessageReceiver(ChatMessageReceiver receiver) {
        core.setReceiver(receiver);
    }

    /**
     * Does nothing while connected (or connecting) as the same user with the same token.
     */
    public static void tryStartConnect(String userID, String accessToken) {
        core.start(userID, accessToken);
    }

    /**
     * Connects again with the last user and token given to tryStartConnect.
     */
    public static void autoReconnect() {
        core.reconnect();
    }

    public static void stop() {
        core.stop();
    }

    /**
     * True once subscribed (while fetching and after).
     */
    public static boolean isConnected() {
        IMCore.ConnectState state = core.state();
        return state == IMCore.ConnectState.Fetching || state == IMCore.ConnectState.Default;
    }

    /**
     * Fetches, in the background, the messages newer than the newest this device has and hands
     * them to the receiver.
     */
    public static void syncNewMessages() {
        core.background(new Runnable() {
            @Override
            public void run() {
                try {
                    core.fetchNewMessages();
                } catch (IOException e) {
                    Log.e(TAG, "syncNewMessages: " + e);
                }
            }
        });
    }

    public static void addConnectStateListener(IMCore.ConnectStateListener listener) {
        core.addListener(listener);
    }

    public static void removeConnectStateListener(IMCore.ConnectStateListener listener) {
        core.removeListener(listener);
    }
}
