package com.lorrato.mgbottle;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.Downloader;
import com.lorrato.mgbottle.fayeim.FayeIM;
import com.lorrato.mgbottle.helpers.AppHelper;
import com.lorrato.mgbottle.helpers.OnlineConfigUtil;
import com.lorrato.mgbottle.helpers.TouristInfoKeeper;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.utils.CommonUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server (started once per JVM on the port of the app's
 * setting; each test class runs in its own JVM), waiting for the network, and acting as other
 * accounts straight against the server.
 */
public class TestSupport {
    private static StandInServer server;
    private static final AtomicInteger counter = new AtomicInteger();
    private static final OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();

    /** The server, started if needed. */
    public static StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.online_config_url)).getPort());
            server.start();
        }
        return server;
    }

    /**
     * After a test: logs out and drops the app's process-wide singletons, so that the next test
     * starts from the new application Robolectric makes for it (a late network answer of this test
     * then finds nobody logged in). The answers still on their way are let in here, so that none
     * reaches the main looper while Robolectric sets up the next test.
     */
    public static void reset() throws Exception {
        FayeIM.stop();
        UserSharedPreferencesUtil.getInstance().clearAllData();
        for (Class<?> type : new Class<?>[]{UserSharedPreferencesUtil.class, UsageStateUtil.class, AppConfig.class, TouristInfoKeeper.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        long end = System.currentTimeMillis() + 10000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && (requestsRunning() || System.currentTimeMillis() - quietSince < 200)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    private static boolean requestsRunning() throws Exception {
        for (Class<?> type : new Class<?>[]{ApiRequest.class, Downloader.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("client");
            field.setAccessible(true);
            if (((OkHttpClient) field.get(null)).dispatcher().runningCallsCount() > 0) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the main looper and the network run for a while. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The live threads of java.util.Timer ("Timer-N"). */
    public static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    /** Fetches the online config as the splash does; the main looper does not run meanwhile. */
    public static void loadConfig() throws InterruptedException {
        final boolean[] done = {false};
        OnlineConfigUtil.startGetConfigs(() -> done[0] = true, null);
        for (int i = 0; i < 2000 && !done[0]; i++) {
            Thread.sleep(10);
        }
    }

    /** A request straight to the server as the account with that token (null: none). */
    public static JSONObject http(String method, String path, String token, Object... params) throws Exception {
        Request.Builder builder = new Request.Builder();
        if (token != null) {
            builder.header("Authorization", "Token " + token);
        }
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add((String) params[i], String.valueOf(params[i + 1]));
        }
        Uri setting = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.online_config_url));
        String url = "http://" + setting.getHost() + ":" + setting.getPort() + path;
        builder.url(url).method(method, method.equals("GET") ? null : form.build());
        try (Response response = client.newCall(builder.build()).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new AssertionError(method + " " + path + " -> " + response.code() + " " + body);
            }
            return new JSONObject(body.isEmpty() ? "{}" : body);
        }
    }

    /** Registers a new account by email straight at the server; returns its login answer. */
    public static JSONObject newAccount(String nickname, int gender) throws Exception {
        String email = "user" + counter.incrementAndGet() + "_" + System.nanoTime() + "@test.example";
        return http("POST", "/v1/account", null, "email", email, "password", CommonUtil.MD5("secret1"),
                "nickname", nickname, "gender", gender, "birthday", 631152000, "country", "中国", "province", "广东", "city", "深圳",
                "uuid", "uuid-" + email, "installation_id", "test");
    }

    /** Logs an account into the app the way the login screen does. */
    public static LoginUser logIn(JSONObject loginAnswer) {
        LoginUser loginUser = LoginUser.parse(loginAnswer);
        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);
        return loginUser;
    }

    public static String token(JSONObject loginAnswer) {
        return loginAnswer.optString("access_token");
    }

    public static String id(JSONObject loginAnswer) {
        return loginAnswer.optString("user_id");
    }

    public static StandInServer.Account account(JSONObject loginAnswer) {
        Map<String, StandInServer.Account> accounts = server.accounts;
        synchronized (server) {
            return accounts.get(id(loginAnswer));
        }
    }
}
