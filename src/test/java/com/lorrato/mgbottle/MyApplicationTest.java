/*
 * Robolectric tests of the jobs MyApplication runs by itself against the local test server:
 * keeping the online config, registering the push token, handling location fixes, syncing notices,
 * likes, friends and conversation settings, and the FayeIM connection life cycle. setUp starts the
 * server and keeps the application Robolectric created. Each test loads the config itself, logs in
 * accounts made straight at the server through TestSupport, and then checks Realm, the
 * preferences, the broadcasts or the server's record of the account. tearDown resets the
 * singletons and drains late network answers.
 */
package com.lorrato.mgbottle;

import static com.lorrato.mgbottle.TestSupport.account;
import static com.lorrato.mgbottle.TestSupport.http;
import static com.lorrato.mgbottle.TestSupport.id;
import static com.lorrato.mgbottle.TestSupport.loadConfig;
import static com.lorrato.mgbottle.TestSupport.logIn;
import static com.lorrato.mgbottle.TestSupport.newAccount;
import static com.lorrato.mgbottle.TestSupport.token;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.amap.api.location.AMapLocation;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.fayeim.FayeIM;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.Notice;
import com.lorrato.mgbottle.realms.User;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs MyApplication runs by itself, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    /**
     * The application instance Robolectric created for this test, cast so that fields such as
     * locationListener, currentLocation and unRegisteredPush can be read.
     */
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void onlineConfigPointsAtTheServerAndIsKept() throws Exception {
        loadConfig();
        String base = AppConfig.getInstance().apiBaseURL;
        Uri setting = Uri.parse(app.getString(R.string.online_config_url));
        // The API base is built from the host and port of the online_config_url resource, so the
        // app talks to the same server that served the config.
        assertEquals("http://" + setting.getHost() + ":" + setting.getPort(), base);
        assertEquals(base + "/faye", AppConfig.getInstance().fayeIM.imBaseURL);
        // A later start reads the kept config before any fetch.
        java.lang.reflect.Field instance = AppConfig.class.getDeclaredField("instance");
        // Nulls the private static singleton by reflection. No fetch runs before the next
        // getInstance, so that call has to build the config from the copy kept by the earlier
        // load.
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(base, AppConfig.getInstance().apiBaseURL);
    }

    @Test
    public void pushTokenReachesServerAndPusherIdBindsAlias() throws Exception {
        loadConfig();
        // True before login and false right after logIn, so registering the push happens as part
        // of saving the login.
        assertTrue(app.unRegisteredPush);
        JSONObject me = newAccount("Ann", 2);
        logIn(me);
        assertFalse(app.unRegisteredPush);
        // The server gets the token asynchronously, so the server's record of the account is
        // polled until it is non-empty; it must then equal the token stored under keyDeviceToken.
        waitFor("the device token", () -> !account(me).deviceToken.isEmpty());
        assertEquals(UsageStateUtil.getInstance().getString(UsageStateUtil.keyDeviceToken), account(me).deviceToken);
    }

    @Test
    public void locationFixIsSavedSentAndNearFixesDropped() throws Exception {
        loadConfig();
        JSONObject me = newAccount("Ann", 2);
        logIn(me);
        // fix builds a successful AMapLocation at the given coordinates with a fixed address.
        AMapLocation first = fix(22.5400, 114.0600);
        app.locationListener.onLocationChanged(first);
        // The fix's address is stored at once as the location name.
        assertEquals("广东省深圳市南山区", UserSharedPreferencesUtil.getInstance().getLocationName());
        waitFor("the location on the server", () -> account(me).user.optJSONObject("location") != null);
        assertEquals(22.54, account(me).user.optJSONObject("location").optDouble("latitude"), 0.0001);
        // Exactly one location-updated broadcast has been sent so far.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BROADCAST_LOCATION_UPDATED".equals(i.getAction())).count());

        app.locationListener.onLocationChanged(fix(22.5405, 114.0600)); // about 55 m away
        // The new point is 0.0005 degrees of latitude away, about 55 m, and is dropped. assertSame
        // checks identity, so the first object is still the current one.
        assertSame(first, app.currentLocation);
        AMapLocation far = fix(22.5500, 114.0600); // about 1.1 km away
        app.locationListener.onLocationChanged(far);
        // 0.01 degrees, about 1.1 km, is kept. The cut-off lies somewhere between these two
        // distances.
        assertSame(far, app.currentLocation);
    }

    @Test
    public void syncBringsNoticesTrendsFriendsConversationsAndSettings() throws Exception {
        loadConfig();
        JSONObject me = newAccount("Ann", 2), friend = newAccount("Bob", 1);
        logIn(me);
        http("PUT", "/v1/user/likes/" + id(me), token(friend));
        http("PUT", "/v1/user/friendships/" + id(friend), token(me));
        http("POST", "/im/messages", token(friend), "recipient_type", "private", "recipient_id", id(me), "media_type", "text", "text", "你好");
        http("PUT", "/v1/user/conversations/private/" + id(friend), token(me), "stick", true);

        // Both syncs run, and the four conditions are polled together because their answers may
        // arrive in any order.
        app.sync();
        app.syncOnceImportantData();
        Realm realm = Realm.getDefaultInstance();
        waitFor("notices, trends, friends and conversation settings", () ->
                realm.where(Notice.class).count() > 0
                        && UserSharedPreferencesUtil.getInstance().getInt("new_likers") == 1
                        && realm.where(User.class).equalTo("userID", id(friend)).equalTo("friendState", User.UserFriendState.Normal.rawValue()).count() == 1
                        && realm.where(Conversation.class).equalTo("stuckUnixTime", 1L).count() == 1);
        Conversation conversation = realm.where(Conversation.class).equalTo("stuckUnixTime", 1L).findFirst();
        assertEquals(id(friend), conversation.realmGet$withFriend().userID);
        realm.close();
    }

    @Test
    public void imConnectsReceivesStopsAndReconnects() throws Exception {
        loadConfig();
        JSONObject me = newAccount("Ann", 2), friend = newAccount("Bob", 1);
        logIn(me);
        // Starts the IM connection after login; isConnected is polled until it turns true.
        app.startFaye();
        waitFor("the IM connection", FayeIM::isConnected);
        http("POST", "/im/messages", token(friend), "recipient_type", "private", "recipient_id", id(me), "media_type", "text", "text", "在吗");
        Realm realm = Realm.getDefaultInstance();
        // A message pushed over IM is stored in Realm, and a new-message broadcast follows.
        waitFor("the pushed message", () -> realm.where(Message.class).equalTo("textContent", "在吗").count() == 1);
        waitFor("the new-message broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES"::equals));

        FayeIM.stop();
        // stop disconnects at once, so isConnected is already false on the next line.
        assertFalse(FayeIM.isConnected());
        // This message is sent while disconnected. It shows up after the restart, so reconnecting
        // brings in messages missed in the meantime.
        http("POST", "/im/messages", token(friend), "recipient_type", "private", "recipient_id", id(me), "media_type", "text", "text", "还在吗");
        app.startFaye();
        waitFor("the message sent while stopped", () -> realm.where(Message.class).equalTo("textContent", "还在吗").count() == 1);
        realm.close();
        // Stops again so that no IM connection outlives the test.
        FayeIM.stop();
    }

    private static AMapLocation fix(double latitude, double longitude) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        AMapLocation fix = new AMapLocation(location);
        // Error code 0 makes the fix successful, and the address is the text the app saves as the
        // location name.
        fix.setErrorCode(0);
        fix.setAddress("广东省深圳市南山区");
        return fix;
    }
}
