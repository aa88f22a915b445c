/*
 * Exercises the more tab and every screen it opens under Robolectric, starting each test from the
 * splash screen with accounts made over HTTP on the local server from TestSupport. Each test
 * resets the shared singletons before and after it runs, then sets up server state, logs in,
 * launches the splash, answers its permission dialog and builds MainActivity from the intent the
 * splash starts. The helpers click a view and check the class of the next started activity, build
 * that activity from the same intent, tap dialog buttons and then drain the main looper. When the
 * activity is the main screen, they look views up inside the more tab's fragment. The server's
 * user and token maps are read while holding the server's lock.
 */
package com.lorrato.mgbottle.ui.more;

import static com.lorrato.mgbottle.TestSupport.account;
import static com.lorrato.mgbottle.TestSupport.http;
import static com.lorrato.mgbottle.TestSupport.id;
import static com.lorrato.mgbottle.TestSupport.loadConfig;
import static com.lorrato.mgbottle.TestSupport.logIn;
import static com.lorrato.mgbottle.TestSupport.newAccount;
import static com.lorrato.mgbottle.TestSupport.settle;
import static com.lorrato.mgbottle.TestSupport.token;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.TestSupport;
import com.lorrato.mgbottle.helpers.TouristInfoKeeper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.models.Visitor;
import com.lorrato.mgbottle.ui.FragmentMore;
import com.lorrato.mgbottle.ui.MainActivity;
import com.lorrato.mgbottle.ui.account.AccountSecurityActivity;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.ui.activitys.EntryActivity;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.more.album.PhotoAlbumActivity;
import com.lorrato.mgbottle.ui.more.setting.SettingActivity;
import com.lorrato.mgbottle.ui.more.shake.ShakeActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The more tab and the screens it opens (visitors, VIP centre, shake, settings), from the app's start,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * Taken again after every reset; the tests read its users and tokens maps directly, always
     * inside synchronized blocks on this object.
     */
    private StandInServer server;
    /**
     * Fetched after the reset so it is the instance the app uses during this test, not one left
     * over from the previous test.
     */
    private UserSharedPreferencesUtil prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();   // singletons a late answer of the previous test may have made again
        server = TestSupport.server();
        loadConfig();
        prefs = UserSharedPreferencesUtil.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Resetting on the way out as well means state this test made is gone before the next test
        // starts.
        TestSupport.reset();
    }

    @Test
    public void moreTabShowsMeAndOpensMyScreens() throws Exception {
        JSONObject me = newAccount("Ann", 2);
        // The account has an avatar (a picture the server holds).
        http("PUT", "/v1/user/avatar", token(me), "avatar_url", "system/notice.png");
        // loggedIn returns only once the name shows, so the name and score checks below read
        // settled text rather than an empty header.
        MainActivity main = loggedIn(me);
        assertEquals("Ann", text(main, R.id.tv_name));
        assertEquals("0", text(main, R.id.tv_score));
        ImageView avatar = view(main, R.id.img_avatar);
        // The avatar loads asynchronously from the picture the server holds, so it is polled until
        // a drawable is set.
        waitFor("my avatar", () -> avatar.getDrawable() != null);

        // Each click pops the next started intent and checks its class, so every check sees only
        // the screen its own tap opened.
        Intent profile = click(main, R.id.layout_user_bar, ProfileActivity.class);
        // The profile screen gets my id under key_user_id, while the album gets it under key_uid.
        assertEquals(id(me), profile.getStringExtra("key_user_id"));
        Intent album = click(main, R.id.layout_photo_bar, PhotoAlbumActivity.class);
        assertEquals(id(me), album.getStringExtra("key_uid"));
        click(main, R.id.layout_view_bar, VisitorActivity.class);
        click(main, R.id.layout_vip_bar, VipCenterActivity.class);
        click(main, R.id.layout_shake_bar, ShakeActivity.class);
        // open also builds and sets up the radar screen, so a failure while that screen starts
        // fails this test.
        open(main, R.id.layout_radar_bar, RadarActivity.class);
        click(main, R.id.layout_chance_bar, ChancePostActivity.class);
        click(main, R.id.layout_setting_bar, SettingActivity.class);
    }

    @Test
    public void loggedOutOwnEntriesOpenNothingAndSecurityAsksToLogIn() throws Exception {
        TouristInfoKeeper.getInstance().setGender(2);   // a tourist: the splash leads to the main screen
        MainActivity main = launch();
        // A single null check after both taps covers both of them, because the first intent either
        // tap started would still be queued.
        view(main, R.id.layout_user_bar).performClick();
        view(main, R.id.layout_photo_bar).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        SettingActivity settings = open(main, R.id.layout_setting_bar, SettingActivity.class);
        view(settings, R.id.layout_security_bar).performClick();
        // For a logged-out user the security entry starts nothing and shows a dialog instead.
        assertNull(shadowOf(settings).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录后才能使用此功能", shadowOf(ask).getMessage().toString());
        // tap drains the looper, so the dialog's click listener has already started the login
        // screen before the queue is read.
        tap(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void visitorOfMyProfileShowsInMyVisitors() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        // Reading my profile with the other account's token is what records the visit on the
        // server.
        http("GET", "/v1/users/" + id(me) + "/profile", token(bob));
        MainActivity main = loggedIn(me);
        TextView tips = view(main, R.id.tv_view_tips);
        waitFor("the new visitor on the tab", () -> "1位新访客".contentEquals(tips.getText()));

        VisitorActivity visitors = open(main, R.id.layout_view_bar, VisitorActivity.class);
        ListView list = view(visitors, R.id.listView);
        // The count is over 1 because the list footer counts as an item: one visitor plus the
        // footer gives 2, and the empty case gives 1.
        waitFor("Bob in my visitors", () -> list.getCount() > 1
                && "Bob".equals(((Visitor) list.getItemAtPosition(0)).visitor.nickname));
        // A non-member: the server's teaser covers the list.
        View teaser = view(visitors, R.id.layout_novip);
        waitFor("the teaser", () -> teaser.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // One avatar in the teaser, matching the single visitor.
        assertEquals(1, ((ViewGroup) view(visitors, R.id.layout_avatar_container)).getChildCount());
        assertEquals("最近有 1 位访客看过你", text(visitors, R.id.tv_info_1));
        // The product rows arrive in a later answer, so they are awaited separately from the
        // teaser.
        waitFor("the products to buy", () -> ((ViewGroup) view(visitors, R.id.layout_vip_container)).getChildCount() == 3);
        // Seen: the tab's count clears, and the server counts no new visitor.
        waitFor("the count cleared", () -> tips.getText().length() == 0);
        // Opening the visitors screen must also have reset the server's count, which this reads
        // back over HTTP.
        assertEquals(0, http("GET", "/v1/trends", token(me)).getInt("new_visitors"));
    }

    @Test
    public void withoutVisitorsTheListShowsAndNoTeaser() throws Exception {
        VisitorActivity visitors = open(loggedIn(newAccount("Ann", 2)), R.id.layout_view_bar, VisitorActivity.class);
        // Nothing appears here, so there is nothing to poll for; a fixed wait lets the answers
        // arrive before the absence of the teaser is checked.
        settle(1500);
        assertEquals(View.VISIBLE, view(visitors, R.id.listView).getVisibility());
        assertEquals(View.GONE, view(visitors, R.id.layout_novip).getVisibility());
        assertEquals(1, ((ListView) view(visitors, R.id.listView)).getCount());   // the footer only
    }

    @Test
    public void vipCentreShowsServerStateAndBuyingChangesNothing() throws Exception {
        JSONObject me = newAccount("Ann", 2);
        VipCenterActivity vip = open(loggedIn(me), R.id.layout_vip_bar, VipCenterActivity.class);
        // Checked before the products load, so the non-member header comes from the account's
        // state alone.
        assertNotMember(vip);

        ViewGroup products = view(vip, R.id.layout_vip_container);
        waitFor("the products", () -> products.getChildCount() == 3);
        assertEquals("1个月会员", ((TextView) products.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Tapping the first product starts a purchase, and in tests that purchase never completes.
        products.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // past a paid purchase's delayed sync
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // no "支付成功"
        assertNotMember(vip);
        // The not-paid path must leave the local flag and the server's vip field both unchanged.
        assertFalse(prefs.isVIP());
        assertEquals(0, account(me).user.optInt("vip"));
    }

    @Test
    public void keptMembershipShowsUntilTheServerSaysOtherwise() throws Exception {
        JSONObject me = newAccount("Ann", 2);
        // The expiry is in seconds since the epoch, one day ahead; the date check below multiplies
        // by 1000 to get milliseconds.
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        prefs.setVip(1);   // kept from an earlier run
        prefs.setVipExpiredAt(tomorrow);
        // Built directly with no login or start, so only the kept preferences decide the header.
        VipCenterActivity kept = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        assertEquals("你已经是VIP会员", text(kept, R.id.tv_vip));
        assertEquals("到期时间为 " + new SimpleDateFormat("yyyy年MM月dd日").format(new Date(tomorrow * 1000)),
                text(kept, R.id.tv_vip_expired_at));
        // A member's icon is fully opaque, while assertNotMember expects 0.1.
        assertEquals(1f, view(kept, R.id.tv_vip_icon).getAlpha(), 0f);

        // The new account is not a member on the server, so the sync must overwrite the kept flag.
        MainActivity main = loggedIn(me);   // the start syncs my info from the server
        waitFor("the server's VIP state", () -> !prefs.isVIP());
        assertNotMember(open(main, R.id.layout_vip_bar, VipCenterActivity.class));
    }

    @Test
    public void shakeFindsAnotherUser() throws Exception {
        JSONObject me = newAccount("Ann", 2);
        newAccount("Bob", 1);
        ShakeActivity shake = open(loggedIn(me), R.id.layout_shake_bar, ShakeActivity.class);
        // No accelerometer is registered by default, so the screen shows the button prompt instead
        // of the shake prompt checked in the next test.
        assertEquals("点下面的按钮，遇见一个人", text(shake, R.id.tv_tips));   // no accelerometer here
        view(shake, R.id.btn_shake).performClick();
        View found = view(shake, R.id.layout_user);
        waitFor("someone found", () -> found.getVisibility() == View.VISIBLE);

        // The intent's user id identifies whom the shake found, and the header name is then
        // checked against the server's record of that user.
        String userId = click(shake, R.id.layout_user, ProfileActivity.class).getStringExtra("key_user_id");
        assertNotEquals(id(me), userId);
        synchronized (server) {
            assertEquals(server.users.get(userId).optString("nickname"), text(shake, R.id.tv_name));
        }
    }

    @Test
    public void onlyAStrongShakeAsks() throws Exception {
        newAccount("Bob", 1);
        logIn(newAccount("Ann", 2));
        // The accelerometer is added before the shake screen is built, so the screen finds a
        // sensor when it starts and shows the shake prompt.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        assertEquals("摇动手机，遇见一个人", text(shake, R.id.tv_tips));

        // Magnitude is sqrt(0 + 9 + 96.04), about 10.2 m/s², barely above gravity, so the prompt
        // must not change.
        shadowSensors.sendSensorEventToListeners(acceleration(accelerometer, 0, 3, 9.8f));   // the phone moves a little
        assertEquals("摇动手机，遇见一个人", text(shake, R.id.tv_tips));
        shadowSensors.sendSensorEventToListeners(acceleration(accelerometer, 25, 3, 9.8f));  // about 2.7 g
        View found = view(shake, R.id.layout_user);
        // Only the strong event starts the search, and the result arrives asynchronously.
        waitFor("someone found", () -> found.getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsOpenSecurityAndLogOutThenLogInAgain() throws Exception {
        JSONObject me = newAccount("Ann", 2);
        SettingActivity settings = open(loggedIn(me), R.id.layout_setting_bar, SettingActivity.class);
        // With a login the security entry opens the security screen directly, with no dialog.
        click(settings, R.id.layout_security_bar, AccountSecurityActivity.class);

        view(settings, R.id.btn_logout).performClick();
        // The negative button cancels, so the user stays logged in.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.isLogined());
        view(settings, R.id.btn_logout).performClick();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent entry = started(settings, EntryActivity.class);
        // Exactly these two flags, so the entry screen starts a fresh task and none of the old
        // screens remain behind it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, entry.getFlags());
        assertFalse(prefs.isLogined());
        // The server drops the token only after the app's logout request lands, so this is polled.
        waitFor("the server to drop the token", () -> {
            synchronized (server) {
                return !server.tokens.containsKey(token(me));
            }
        });

        // Built from the logout intent, so the login below runs as it would after a real logout.
        EntryActivity entryScreen = Robolectric.buildActivity(EntryActivity.class, entry).setup().get();
        LoginActivity login = open(entryScreen, R.id.btn_login, LoginActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();   // the privacy terms
        ((EditText) view(login, R.id.edt_email)).setText(account(me).email);
        ((EditText) view(login, R.id.edt_password)).setText("secret1");
        view(login, R.id.btn_login).performClick();
        Intent[] splash = new Intent[1];
        // A one-element array lets the lambda store the intent it found, since locals captured by
        // a lambda must be effectively final.
        waitFor("the login", () -> (splash[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), splash[0].getComponent().getClassName());
        // leaveSplash asserts that the splash leads to the main screen, which shows the new login
        // was accepted.
        leaveSplash(Robolectric.buildActivity(SplashActivity.class, splash[0]).setup().get());
        assertEquals(id(me), prefs.getUserID());
        // Logging in again must store a freshly issued token, not the one the server dropped.
        assertNotEquals(token(me), prefs.getAccessToken());
    }

    // ---- helpers ----

    /** Logs in as the login screen does, starts the app and shows the more tab with my header. */
    private MainActivity loggedIn(JSONObject me) throws Exception {
        logIn(me);
        MainActivity main = launch();
        TextView name = view(main, R.id.tv_name);
        // The header name is the sign that the main screen has loaded my info.
        waitFor("my name on the more tab", () -> name.getText().length() > 0);
        return main;
    }

    /** Starts the app from its launcher and picks the more tab. */
    private MainActivity launch() throws Exception {
        // Granting these permissions up front lets the splash go on without waiting for a runtime
        // permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = leaveSplash(Robolectric.buildActivity(SplashActivity.class).setup().get());
        main.findViewById(R.id.tab_more).performClick();
        return main;
    }

    /** Lets the splash run (its first launch asks for the permissions) until it opens the main screen. */
    private MainActivity leaveSplash(SplashActivity splash) throws Exception {
        // Only a showing support-library AlertDialog is answered; otherwise the splash is left to
        // run on its own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Intent next = null;
        // Up to 200 rounds, each advancing the looper by 100 ms and sleeping 10 ms of real time so
        // background requests can finish: at most 20 s of looper time.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // If no activity was started in time, next is null and this line throws, which fails the
        // test.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Taps a view and returns the intent of the screen it opened, which must be of that class. */
    private static Intent click(Activity activity, int viewId, Class<? extends Activity> screen) {
        view(activity, viewId).performClick();
        return started(activity, screen);
    }

    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        // The started intent is popped from the queue; if nothing was started it is null, and the
        // next line throws and fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a view and builds the screen it opened. */
    private static <T extends Activity> T open(Activity activity, int viewId, Class<T> screen) {
        // The screen is built from the very intent the tap started, so it receives the same
        // extras.
        return Robolectric.buildActivity(screen, click(activity, viewId, screen)).setup().get();
    }

    /** Taps a dialog button; the dialog answers through the main looper. */
    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Click listeners post their work, so draining the looper makes the effects visible to the
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) view(activity, viewId)).getText().toString();
    }

    /** A view of the screen; on the main screen, of the more tab (the other tabs use the same ids). */
    private static <V extends View> V view(Activity activity, int viewId) {
        if (activity instanceof MainActivity) {
            // The first FragmentMore wins; its view must already exist, since a fragment without a
            // view would throw here.
            for (Fragment tab : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
                if (tab instanceof FragmentMore) {
                    return tab.getView().findViewById(viewId);
                }
            }
        }
        return activity.findViewById(viewId);
    }

    private static void assertNotMember(VipCenterActivity vip) {
        assertEquals("开通会员尊享全部特权", text(vip, R.id.tv_vip));
        assertEquals("点亮会员标识", text(vip, R.id.tv_vip_expired_at));
        // The 0.001 tolerance absorbs float rounding of the 0.1 alpha.
        assertEquals(0.1f, view(vip, R.id.tv_vip_icon).getAlpha(), 0.001f);
    }

    private static SensorEvent acceleration(Sensor sensor, float x, float y, float z) {
        // Each event is stamped with the current System.nanoTime, so successive events carry
        // increasing timestamps.
        return SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).setTimestamp(System.nanoTime()).build();
    }
}
