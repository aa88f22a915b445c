package com.lorrato.mgbottle.fayeim.core;

import android.text.TextUtils;
import android.util.Log;

import com.lorrato.mgbottle.core.CoreConfig;

import com.lorrato.mgbottle.fayeim.chat.ChatMessage;
import com.lorrato.mgbottle.fayeim.chat.ChatMessageReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The IM connection and the IM REST API.
 * The connection is Bayeux over HTTP long-polling, on one background thread: JSON arrays POSTed
 * to imBaseURL. First /meta/handshake gives the clientId, then /meta/subscribe subscribes to
 * "/users/<userID>" with ext {user_id, access_token}, then /meta/connect runs again and again.
 * The server holds each connect until messages for this client arrive or its timeout passes.
 * After subscribing, the messages that came while away are fetched (state Fetching). A dropped
 * connection is tried again after a short pause, and stop() sends /meta/disconnect.
 * The REST API lives at apiBaseURL and is called with "Authorization: Token <accessToken>".
 */
public class IMCore {
    private static final String TAG = "IMCore";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final long RETRY_PAUSE = 3000;
    private static final IMCore instance = new IMCore();

    public enum ConnectState { UnConnected, Connecting, Fetching, Default }

    /**
     * May be called on any thread.
     */
    public interface ConnectStateListener {
        void onStateChanged(ConnectState connectState);
    }

    /**
     * A failed REST request: the server's error_code and error_message, or the HTTP status.
     */
    public static class ApiError extends IOException {
        public final int errorCode;

        ApiError(int errorCode, String errorMessage) {
            super(errorMessage);
            this.errorCode = errorCode;
        }
    }

    /**
     * One run of the connection for one user. A new one replaces it on every start.
     */
    private static class Session {
        final String userID, accessToken;
        volatile Call call;
        volatile String clientId;

        Session(String userID, String accessToken) {
            this.userID = userID;
            this.accessToken = accessToken;
        }
    }

    // The server holds a connect for up to about 15 s, so a read may take that long.
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(daemon("FayeIM api"));
    private final List<ConnectStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String app = "", imBaseURL = "", apiBaseURL = "";
    private volatile ChatMessageReceiver receiver;
    private volatile String lastUserID, lastAccessToken;
    private volatile Session session;
    private volatile ConnectState state = ConnectState.UnConnected;

    public static IMCore getInstance() {
        return instance;
    }

    public void configure(String app, String imBaseURL, String apiBaseURL) {
        this.app = app;
        this.imBaseURL = imBaseURL;
        this.apiBaseURL = apiBaseURL;
    }

    public void setReceiver(ChatMessageReceiver receiver) {
        this.receiver = receiver;
    }

    public ChatMessageReceiver receiver() {
        return receiver;
    }

    /**
     * Connects as this user, unless the connection already runs for the same user and token (then
     * a retry pause is cut short).
     */
    public synchronized void start(String userID, String accessToken) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(accessToken)) { return; }
        lastUserID = userID;
        lastAccessToken = accessToken;
        if (session != null && session.userID.equals(userID) && session.accessToken.equals(accessToken)) {
            notifyAll();
            return;
        }
        stop();
        final Session s = new Session(userID, accessToken);
        session = s;
        setState(s, ConnectState.Connecting);
        daemon("FayeIM").newThread(new Runnable() {
            @Override
            public void run() {
                loop(s);
            }
        }).start();
    }

    /**
     * Connects again with the last user and token.
     */
    public synchronized void reconnect() {
        if (lastUserID != null) {
            start(lastUserID, lastAccessToken);
        }
    }

    public synchronized void stop() {
        Session s = session;
        if (s == null) { return; }
        setState(s, ConnectState.UnConnected);
        session = null;
        notifyAll();
        Call call = s.call;
        if (call != null) {
            call.cancel();
        }
        if (s.clientId != null) {
            try {
                client.newCall(bayeuxRequest(message("/meta/disconnect", s.clientId))).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                    }
                });
            } catch (IOException | JSONException e) {
                Log.e(TAG, "disconnect: " + e);
            }
        }
    }

    public ConnectState state() {
        return state;
    }

    /**
     * The listener is told the current state at once, then every change.
     */
    public void addListener(ConnectStateListener listener) {
        listeners.add(listener);
        listener.onStateChanged(state);
    }

    public void removeListener(ConnectStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * This client's Bayeux clientId while connected, else null.
     */
    public String clientId() {
        Session s = session;
        return s != null ? s.clientId : null;
    }

    /**
     * Runs a job (REST calls, syncs) on the IM's background thread for them, one after another.
     */
    public void background(Runnable job) {
        worker.execute(job);
    }

    /**
     * Hands the messages after the newest one the receiver has to it, a page at a time.
     */
    public void fetchNewMessages() throws IOException {
        ChatMessageReceiver r = receiver;
        if (r == null) { return; }
        long afterID = r.lastMessageID();
        while (true) {
            JSONObject json = api("GET", "/messages?after_id=" + afterID, null);
            List<ChatMessage> messages = ChatMessage.parse(json.optJSONArray("results"));
            if (messages.isEmpty()) { return; }
            r.onReceived(messages, true);
            afterID = messages.get(messages.size() - 1).ID;
        }
    }

    /**
     * A blocking request to the IM REST API; the answer's JSON object, or an ApiError.
     */
    public JSONObject api(String method, String path, RequestBody body) throws IOException {
        HttpUrl url = HttpUrl.parse(apiBaseURL + path);
        if (url == null) { throw new IOException("bad IM API URL: " + apiBaseURL + path); }
        Request.Builder builder = new Request.Builder().url(url).method(method, body).header("X-App", app);
        // The logged-in user's token: the REST API is also used before a connection starts.
        String accessToken = CoreConfig.getInstance().accessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            builder.header("Authorization", "Token " + accessToken);
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            JSONObject json = null;
            try {
                json = new JSONObject(text.isEmpty() ? "{}" : text);
            } catch (JSONException e) {
                Log.e(TAG, "not JSON: " + text);
            }
            if (response.isSuccessful() && json != null) { return json; }
            if (json != null && json.has("error_code")) {
                throw new ApiError(json.optInt("error_code"), json.optString("error_message"));
            }
            throw new ApiError(response.code(), text);
        }
    }

    private void loop(Session s) {
        while (session == s) {
            try {
                s.clientId = null;
                JSONObject handshake = reply(s, message("/meta/handshake", null).put("version", "1.0")
                        .put("supportedConnectionTypes", new JSONArray().put("long-polling")));
                s.clientId = handshake.getString("clientId");
                reply(s, message("/meta/subscribe", s.clientId).put("subscription", "/users/" + s.userID)
                        .put("ext", new JSONObject().put("user_id", s.userID).put("access_token", s.accessToken)));
                setState(s, ConnectState.Fetching);
                fetchNewMessages();
                setState(s, ConnectState.Default);
                while (session == s) {
                    connect(s);
                }
            } catch (IOException | JSONException e) {
                if (session != s) { return; }
                Log.e(TAG, "connection dropped: " + e);
                synchronized (this) {
                    // A refused token does not get better by trying again.
                    if (e instanceof ApiError && ((ApiError) e).errorCode == 401) {
                        if (session == s) { stop(); }
                        return;
                    }
                    setState(s, ConnectState.Connecting);
                    try {
                        if (session == s) { wait(RETRY_PAUSE); }
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * One long poll: hands what it brings to the receiver.
     */
    private void connect(Session s) throws IOException, JSONException {
        JSONArray replies = post(s, message("/meta/connect", s.clientId).put("connectionType", "long-polling"));
        List<ChatMessage> messages = new ArrayList<>();
        JSONObject connectReply = null;
        for (int index = 0; index < replies.length(); ++index) {
            JSONObject item = replies.getJSONObject(index);
            if ("/meta/connect".equals(item.optString("channel"))) {
                connectReply = item;
            } else {
                ChatMessage message = ChatMessage.parse(item.optJSONObject("data"));
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        ChatMessageReceiver r = receiver;
        if (!messages.isEmpty() && r != null && session == s) {
            r.onReceived(messages, true);
        }
        if (connectReply == null || !connectReply.optBoolean("successful")) {
            throw new IOException("connect: " + (connectReply != null ? connectReply.optString("error") : "no reply"));
        }
    }

    /**
     * Posts a meta message and returns the server's successful reply to it.
     */
    private JSONObject reply(Session s, JSONObject message) throws IOException, JSONException {
        String channel = message.getString("channel");
        JSONArray replies = post(s, message);
        for (int index = 0; index < replies.length(); ++index) {
            JSONObject item = replies.getJSONObject(index);
            if (channel.equals(item.optString("channel"))) {
                if (item.optBoolean("successful")) { return item; }
                String error = item.optString("error");
                throw error.startsWith("401") ? new ApiError(401, error) : new IOException(channel + ": " + error);
            }
        }
        throw new IOException(channel + ": no reply");
    }

    private JSONArray post(Session s, JSONObject message) throws IOException, JSONException {
        Call call = client.newCall(bayeuxRequest(message));
        s.call = call;
        if (session != s) {
            call.cancel();
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) { throw new IOException("HTTP " + response.code()); }
            return new JSONArray(response.body().string());
        }
    }

    private Request bayeuxRequest(JSONObject message) throws IOException {
        HttpUrl url = HttpUrl.parse(imBaseURL);
        if (url == null) { throw new IOException("bad IM URL: " + imBaseURL); }
        return new Request.Builder().url(url).header("X-App", app)
                .post(RequestBody.create(JSON_TYPE, new JSONArray().put(message).toString())).build();
    }

    private static JSONObject message(String channel, String clientId) throws JSONException {
        JSONObject message = new JSONObject().put("channel", channel);
        if (clientId != null) {
            message.put("clientId", clientId);
        }
        return message;
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private synchronized void setState(Session s, ConnectState newState) {
        if (s != session || state == newState) { return; }
        state = newState;
        for (ConnectStateListener listener : listeners) {
            listener.onStateChanged(newState);
        }
    }
}
