/*
 * Drives the app's first screens under Robolectric: each test builds the splash or login activity,
 * answers its dialogs by their visible text, and follows each started intent to the next screen.
 * Every test begins with TestSupport.server() and ends with TestSupport.reset(). Screens are
 * chained as launch, then leave, then open. leave polls the shadow application for the next
 * started activity while running the main looper. open builds that activity from the intent. find
 * walks a dialog's view tree depth-first for a TextView with exactly the given text, and tap
 * clicks it and drains the main looper so posted work runs.
 */
package com.lorrato.mgbottle.ui;

import static com.lorrato.mgbottle.TestSupport.logIn;
import static com.lorrato.mgbottle.TestSupport.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.TestSupport;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.helpers.TouristInfoKeeper;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.ui.activitys.CommonWebActivity;
import com.lorrato.mgbottle.ui.activitys.EntryActivity;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.activitys.UnLoginFragmentMessage;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1-3: the first launch and the splash, the tourist mode with the main screen, the privacy
 * consent and the agreement pages on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set in setUp and used for permission grants, the connectivity service and the app's assets.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before the application is fetched, in every test of this class.
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that fail, so the next test starts from reset
        // state.
        TestSupport.reset();
    }

    @Test
    public void firstLaunchAsksForPermissionsAndLeavesForEntryWhenLoggedOut() throws Exception {
        // setup() carries the activity through create, start and resume, so the permission dialog
        // is already showing when it is looked up.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(find(ShadowDialog.getLatestDialog(), "权限申请"));
        tap("一键开启");
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The splash asks for five permissions in one request; the grants below reuse the same
        // array.
        assertEquals(5, request.requestedPermissions.length);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[5] holds five zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted. The shadow grant above makes permission checks agree with
        // this result.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[5]);

        // Logged out, the splash's next screen is the entry activity.
        assertEquals(EntryActivity.class.getName(), leave().getComponent().getClassName());
        // The default passed is true, so false here means the splash stored the flag during this
        // launch.
        assertFalse(UsageStateUtil.getInstance().getBoolean("keyFirstLaunch", true));
    }

    @Test
    public void loggedInLaunchFindsNoAdAndGoesToMain() throws Exception {
        // The account is logged in before the splash is built, so the splash takes the logged-in
        // path.
        logIn(newAccount("Ann", 2));
        SplashActivity splash = launch();
        MainActivity main = (MainActivity) open(leave());
        // The ad container has no children, so no ad view was added.
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.layout_ad)).getChildCount());
        // An ad was asked for, none filled: the launch counts as one without an ad.
        assertEquals(1, UserSharedPreferencesUtil.getInstance().getInt("splash_intervaled"));
        // tab(main, 2) looks up the fragment tagged "tab_2", so the fragment only exists once its
        // tab is clicked.
        main.findViewById(R.id.tab_message).performClick();
        assertTrue(tab(main, 2) instanceof FragmentMessage);
    }

    @Test
    public void touristGivesBirthdayAndGenderThenUsesTheMainScreen() throws Exception {
        // No account is logged in, so the splash leads to the entry screen with the tourist
        // button.
        launch();
        Activity entry = open(leave());
        entry.findViewById(R.id.btn_tourist).performClick();
        Activity info = open(leave());
        info.findViewById(R.id.btn_next).performClick();
        // Pressing next with no birthday shows a toast instead of leaving the screen.
        assertEquals("请选择生日", ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.edt_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 sets the fifth month.
        picker.updateDate(1995, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's positive click posts work to the main looper; idle runs it so the birthday
        // field is filled before next is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        info.findViewById(R.id.btn_next).performClick();
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.edt_gender).performClick();
        tap("男");
        // With both birthday and gender set, next starts the main screen, which leave picks up.
        info.findViewById(R.id.btn_next).performClick();

        MainActivity main = (MainActivity) open(leave());
        // Choosing the first gender item in the dialog stores gender 1.
        assertEquals(1, TouristInfoKeeper.getInstance().getGender());
        main.findViewById(R.id.tab_bottle).performClick();
        // Tabs are shown and hidden, not replaced: after switching, tab 0 still exists but is
        // hidden.
        assertTrue(tab(main, 1) instanceof FragmentBottle && tab(main, 0).isHidden() && !tab(main, 1).isHidden());
        main.findViewById(R.id.tab_message).performClick();
        // Logged out, the messages tab holds the logged-out fragment, whose login button is
        // pressed next.
        assertTrue(tab(main, 2) instanceof UnLoginFragmentMessage && tab(main, 1).isHidden());
        tab(main, 2).getView().findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), leave().getComponent().getClassName());
        // A later launch goes straight to the main screen.
        launch();
        // The stored tourist info makes the next launch skip the entry screen.
        assertEquals(MainActivity.class.getName(), leave().getComponent().getClassName());
    }

    @Test
    public void loginScreenAsksPrivacyConsentAndOpensTheAgreementAndPrivacyPages() throws Exception {
        // The links checked below must start with AppConfig's homepageBaseURL, so the config is
        // loaded before the login screen is built.
        TestSupport.loadConfig();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // Declining the consent dialog opens a second dialog instead of closing the prompt.
        consent.findViewById(R.id.btn_no).performClick();
        assertNotNull(find(ShadowDialog.getLatestDialog(), "温馨提示"));
        tap("【同意并继续使用】");
        assertTrue(UsageStateUtil.getInstance().getBoolean("privacy_agree", false));
        // The shown-dialog count is saved before a second login screen is built; an equal count
        // afterwards means the consent dialog did not appear again once agreed.
        int shown = ShadowDialog.getShownDialogs().size();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        TextView links = login.findViewById(R.id.tv_privacy);
        // The spans are read in text order, so spans[0] pairs with the first title and spans[1]
        // with the second.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        String[] titles = {"用户协议", "隐私政策"};
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(links);
            // Each span starts the web screen; its WebView's last loaded URL is the page the app
            // chose.
            String url = shadowOf((WebView) open(leave()).findViewById(R.id.web_view)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(AppConfig.getInstance().homepageBaseURL + "/"));
            // The URL is fetched for real, and the page body must contain the matching title.
            assertTrue(read(new URL(url).openStream()).contains(titles[i]));
        }
        // Offline, the pages come from the app's own assets.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No active network makes the app choose the bundled asset instead of the web page.
        spans[1].onClick(links);
        String url = shadowOf((WebView) open(leave()).findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/privacy.html", url);
        // The asset itself must carry the privacy title, so the offline page is the same document.
        assertTrue(read(app.getAssets().open("www/privacy.html")).contains("隐私政策"));
    }

    @Test
    public void leavingTheSplashWithBackStopsItsWaiting() throws Exception {
        // Granting all five permissions up front keeps the splash from asking the system again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash may still show its own permission dialog; it is answered only if present.
        if (find(ShadowDialog.getLatestDialog(), "一键开启") != null) {
            tap("一键开启");
        }
        splash.get().onBackPressed();
        // Back is pressed first, then the whole lifecycle runs to destroy, as when the person
        // leaves.
        splash.pause().stop().destroy();
        // Advances 60 seconds of looper time so any delayed task left by the splash would run or
        // stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Duration.ZERO from getNextScheduledTaskTime means no task remains queued on the main
        // looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Starts the app from its launcher with the permissions the host has granted. */
    private SplashActivity launch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // The permissions are already granted, so only the splash's own dialog can appear.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (find(ShadowDialog.getLatestDialog(), "一键开启") != null) {
            tap("一键开启");
        }
        return splash;
    }

    /** The next screen started, while the clock and the network run. */
    private static Intent leave() throws InterruptedException {
        // A wall-clock deadline of 20000 ms, since network replies arrive on other threads in real
        // time.
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        // Intents without a component are consumed and skipped, so only an explicit screen start
        // ends the loop.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                || next.getComponent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no screen was started");
            }
            // Each round runs 50 ms of looper time, then sleeps 10 ms of real time so background
            // threads can deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return next;
    }

    private static Activity open(Intent intent) throws Exception {
        // The class named in the intent is loaded; asSubclass throws if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Fragment tab(MainActivity main, int index) {
        // Fragments are tagged "tab_" plus their index, e.g. "tab_2" for the messages tab.
        return main.getSupportFragmentManager().findFragmentByTag("tab_" + index);
    }

    private static void tap(String text) {
        // find returns null when no view matches, so a missing label fails here with a
        // NullPointerException.
        find(ShadowDialog.getLatestDialog(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing that text in the dialog's window, or null. */
    private static View find(Dialog dialog, String text) {
        // A null or hidden dialog yields null rather than searching a window that is not shown.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, and the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The delimiter "\\A" matches only at the input's start, so next() returns the whole
            // stream; an empty stream throws NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
