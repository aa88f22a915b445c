/*
 * Drives the app end to end under Robolectric: each test registers accounts over HTTP, logs one
 * in, launches the splash and main screens, then taps views and checks both what the screens show
 * and what the server keeps. Every screen opened through open is collected in screens so tearDown
 * can close it before TestSupport.reset. All taps go through click, which refuses hidden or
 * disabled views and then runs the main looper's due tasks, so effects posted on the main thread
 * have happened by the next line. Work on other threads is polled with waitFor, and delayed posts
 * are moved forward with later. The server's lists are read only while holding its monitor.
 */
package com.lorrato.mgbottle.ui.sea;

import static com.lorrato.mgbottle.TestSupport.account;
import static com.lorrato.mgbottle.TestSupport.http;
import static com.lorrato.mgbottle.TestSupport.id;
import static com.lorrato.mgbottle.TestSupport.logIn;
import static com.lorrato.mgbottle.TestSupport.newAccount;
import static com.lorrato.mgbottle.TestSupport.token;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.TestSupport;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.ui.FragmentBottle;
import com.lorrato.mgbottle.ui.MainActivity;
import com.lorrato.mgbottle.ui.account.BindMobileActivity;
import com.lorrato.mgbottle.ui.activitys.CropPictureActivity;
import com.lorrato.mgbottle.ui.activitys.ProfileCardActivity;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.sea.create.CreateAudioBottleActivity;
import com.lorrato.mgbottle.ui.sea.create.CreateCardBottleActivity;
import com.lorrato.mgbottle.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The bottle jobs, from the app's start, logged in, against the stand-in server: the sea and its
 * filter, picking a bottle up, throwing voice and card bottles that another account picks up, and
 * where the sea joins the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BottleTest {
    /**
     * The shared server from TestSupport, fetched again for each test; the tests read and change
     * its bottles, records and accounts directly.
     */
    private StandInServer server;
    /**
     * Every controller built by open, in the order opened, so tearDown can close each of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Each test starts on an empty sea: bottles of earlier tests' accounts would float here too.
        synchronized (server) {
            server.bottles.clear();
        }
        // Granted before any screen starts, so the app's permission checks pass; the splash may
        // still show its own dialog, which startApp answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the screens stops their countdown timers.
        for (ActivityController<?> screen : screens) {
            try {
                // The calls follow the lifecycle order, because a screen that is still resumed
                // cannot be destroyed directly.
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed
            }
        }
        // Runs only after every screen is closed, so no screen is left running while shared state
        // is reset.
        TestSupport.reset();
    }

    @Test
    public void seaFloatsBottlesFiltersByGenderAndCountsDownWhenEmpty() throws Exception {
        // Gender 1 counts as male and 2 as female here: the boys-only filter later shows Bob's two
        // bottles, and the girls-only filter shows Cat's one.
        JSONObject me = mobileAccount("Ann", 2), bob = newAccount("Bob", 1), cat = newAccount("Cat", 2);
        logIn(me);
        MainActivity main = startApp();
        click(main.findViewById(R.id.tab_bottle));
        ViewGroup sea = main.findViewById(R.id.layout_bottle_container);
        TextView tips = main.findViewById(R.id.tv_empty_tips);
        // Before any bottle exists, the sea shows the empty tips with a countdown that starts at
        // 59 seconds.
        waitFor("the countdown on an empty sea", () -> tips.isShown() && tips.getText().toString().contains("倒计时 59 秒"));

        // These are thrown straight at the server after the sea is already empty, so they show
        // only once choosing a filter reloads the sea.
        throwCard(bob, "一", "");
        throwCard(bob, "二", "");
        throwCard(cat, "三", "");
        View filter = main.findViewById(R.id.img_filter_btn);
        click(filter);
        choose("不限性别");
        // Three bottles in all: Bob's two and Cat's one. Ann's own account has none.
        waitFor("three bottles", () -> sea.getChildCount() == 3);
        assertFalse(tips.isShown());
        click(filter);
        choose("只看男生");
        waitFor("Bob's two bottles", () -> sea.getChildCount() == 2);
        click(filter);
        choose("只看女生");
        waitFor("Cat's bottle", () -> sea.getChildCount() == 1);
    }

    @Test
    public void pickUpShowsTheCardReportsThrowsBackAndLikes() throws Exception {
        JSONObject me = mobileAccount("Ann", 2), bob = newAccount("Bob", 1);
        // older is thrown first. newer carries a picture path, and the first child of the sea
        // turns out to be this newer bottle.
        String older = throwCard(bob, "第一个瓶子", ""), newer = throwCard(bob, "海的那边有人吗", "system/notice.png");
        logIn(me);
        MainActivity main = startApp();
        click(main.findViewById(R.id.tab_bottle));
        ViewGroup sea = main.findViewById(R.id.layout_bottle_container);
        waitFor("two bottles", () -> sea.getChildCount() == 2);

        click(sea.getChildAt(0));
        // The tap on a floating bottle opens a BottleDialog, which is the newest dialog.
        BottleDialog dialog = (BottleDialog) ShadowDialog.getLatestDialog();
        assertEquals("海的那边有人吗", ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        ImageView picture = dialog.findViewById(R.id.img_picture);
        waitFor("the picture", () -> picture.getDrawable() != null);
        // Opening a bottle is enough to record it under Ann's picks on the server.
        waitFor("the pick on the server", () -> account(me).picked.contains(newer));

        click(dialog.findViewById(R.id.img_more_btn));
        // First the menu entry, then the reason; the reason chosen here is stored as reason_type
        // "1" on the record checked below.
        choose("举报");
        choose("广告");
        waitFor("the report", () -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        // The report is the newest record the server holds.
        JSONObject report = lastRecord();
        assertEquals("bottle", report.optString("type"));
        assertEquals(newer, report.optString("target_id"));
        assertEquals("1", report.optString("reason_type"));

        // The frames run within the tap: the thrown bottle flies off and is gone.
        int floating = sea.getChildCount();
        click(dialog.findViewById(R.id.btn_drop));
        assertFalse(dialog.isShowing());
        assertEquals(floating, sea.getChildCount());

        // With the newer bottle thrown back, the first child now holds the older one, which is the
        // bottle the like is checked against.
        click(sea.getChildAt(0));
        BottleDialog second = (BottleDialog) ShadowDialog.getLatestDialog();
        click(second.findViewById(R.id.btn_like));
        // Liking opens the profile card of the bottle's owner, started from the main screen.
        ProfileCardActivity card = open(ProfileCardActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Bob", ((TextView) card.findViewById(R.id.tv_nickname)).getText().toString());
        waitFor("the like on the server", () -> account(me).likedBottles.contains(older));
        // The dialog does not close at once after a like, but it has closed once 700 ms of app
        // time have passed.
        later(700);
        assertFalse(second.isShowing());
    }

    @Test
    public void voiceBottleIsRecordedUploadedPostedAndHeardByAnother() throws Exception {
        JSONObject me = mobileAccount("Ann", 2), bob = newAccount("Bob", 1);
        logIn(me);
        MainActivity main = startApp();
        click(main.findViewById(R.id.tab_bottle));
        CreateAudioBottleActivity create = publish(main, "语音", CreateAudioBottleActivity.class);
        View record = create.findViewById(R.id.btn_record_start), ok = create.findViewById(R.id.btn_ok);
        // Snapshot of the timer threads before recording starts, so the threads that recording
        // adds can be found by difference.
        Set<Thread> timers = TestSupport.timerThreads();
        click(record);
        Set<Thread> level = TestSupport.timerThreads();
        level.removeAll(timers);
        // About 300 ms of real recording time between the start and stop taps.
        Thread.sleep(300);
        click(record);
        Thread.sleep(200); // the recorder closes its file
        // Exactly one new timer thread came with the recording, and it must end once the recording
        // stops.
        assertEquals(1, level.size());
        waitFor("the level timer to end with the recording", () -> level.stream().noneMatch(Thread::isAlive));
        String path = FileManager.appTempPath() + "record.mp3";
        // Robolectric's retriever has no metadata for a file unless it is registered. With 1500 ms
        // registered, the app refuses the recording as too short and keeps the screen open.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        click(ok);
        assertEquals("录音时长太短啦~", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        // With 2300 ms the recording is accepted, and the server keeps audio_duration as 2.3, that
        // is 2300 ms / 1000.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2300");
        click(ok);
        JSONObject kept = waitForBottleOf(me);
        assertTrue(create.isFinishing());
        assertEquals("audio", kept.getString("kind"));
        assertEquals(2.3, new JSONObject(kept.getJSONObject("attachment").getString("metadata")).getDouble("audio_duration"), 0.001);
        // The file the server serves must match the local recording byte for byte.
        byte[] voice = Files.readAllBytes(new File(path).toPath());
        assertArrayEquals(voice, bytesAt(URLHelper.dataURL(kept.getJSONObject("attachment").getString("file_path"))));

        // Bob logs in within the same process and starts the app again, like a second user on a
        // fresh launch.
        logIn(bob);
        MainActivity other = startApp();
        click(other.findViewById(R.id.tab_bottle));
        ViewGroup sea = other.findViewById(R.id.layout_bottle_container);
        waitFor("Ann's bottle", () -> sea.getChildCount() == 1);
        // A one-slot array, so the lambda passed to waitFor can hand back the file it found.
        File[] downloaded = new File[1];
        // The cached file's name is not known, so it is found by its content.
        waitFor("the voice downloaded", () -> (downloaded[0] = fileWithBytes(FileManager.attachmentCachesPath(), voice)) != null);
        // The host can play that file (and only that one).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded[0].getPath()), new ShadowMediaPlayer.MediaInfo(2300, 0));
        click(sea.getChildAt(0));
        BottleDialog dialog = (BottleDialog) ShadowDialog.getLatestDialog();
        CheckBox play = dialog.findViewById(R.id.cbx_play);
        // Playback starts by itself when the dialog opens, and the check box shows that state; a
        // tap then stops it.
        waitFor("the voice playing", play::isChecked);
        click(play);
        assertFalse(play.isChecked());
    }

    @Test
    public void cardBottleNeedsTextOrPictureAndIsPickedUpByAnother() throws Exception {
        JSONObject me = mobileAccount("Ann", 2), bob = newAccount("Bob", 1);
        logIn(me);
        MainActivity main = startApp();
        click(main.findViewById(R.id.tab_bottle));
        CreateCardBottleActivity create = publish(main, "卡片", CreateCardBottleActivity.class);
        TextView done = create.findViewById(R.id.tvNavRight);
        EditText text = create.findViewById(R.id.edt_card_text);
        // With no text and no picture, done is off, and text made only of spaces still counts as
        // none.
        assertFalse(done.isEnabled());
        text.setText("   ");
        assertFalse(done.isEnabled());

        addPicture(create);
        // A picture alone is enough to turn done on.
        assertTrue(done.isEnabled());

        // The spaces around the text are trimmed before posting, so the body stored on the server
        // has none.
        text.setText(" 你好，远方的人 ");
        click(done);
        JSONObject kept = waitForBottleOf(me);
        assertTrue(create.isFinishing());
        assertEquals("card", kept.getString("kind"));
        assertEquals("你好，远方的人", kept.getString("body"));
        // The picture was uploaded and can be read back from the server as a non-empty file.
        assertTrue(bytesAt(URLHelper.dataURL(kept.getString("picture_url"))).length > 0);
        // The sea hears of the post: the bottle is thrown, then the toast.
        shadowOf(main).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), null);
        // Once the result reaches the sea, the toast shows only after a delay; 1300 ms of app time
        // covers it.
        later(1300);
        assertEquals("发送成功! 等待遇见神奇~", ShadowToast.getTextOfLatestToast());

        logIn(bob);
        MainActivity other = startApp();
        click(other.findViewById(R.id.tab_bottle));
        ViewGroup sea = other.findViewById(R.id.layout_bottle_container);
        waitFor("Ann's bottle", () -> sea.getChildCount() == 1);
        click(sea.getChildAt(0));
        BottleDialog dialog = (BottleDialog) ShadowDialog.getLatestDialog();
        assertEquals("你好，远方的人", ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        ImageView picture = dialog.findViewById(R.id.img_picture);
        waitFor("the picture", () -> picture.getDrawable() != null);
    }

    @Test
    public void aCardsPictureCanBeRemovedAgain() throws Exception {
        JSONObject me = mobileAccount("Ann", 2);
        logIn(me);
        MainActivity main = startApp();
        click(main.findViewById(R.id.tab_bottle));
        CreateCardBottleActivity create = publish(main, "卡片", CreateCardBottleActivity.class);
        TextView done = create.findViewById(R.id.tvNavRight);
        addPicture(create);
        // Removing the picture restores the add-picture state, and with no text done turns off
        // again.
        click(create.findViewById(R.id.img_del_pic));
        assertFalse(done.isEnabled());
        assertEquals(View.GONE, create.findViewById(R.id.img_picture).getVisibility());
        assertEquals(View.GONE, create.findViewById(R.id.img_del_pic).getVisibility());
        assertTrue(create.findViewById(R.id.tv_add_pic).isShown());

        ((EditText) create.findViewById(R.id.edt_card_text)).setText("只有文字");
        click(done);
        // A card posted with text only has an empty picture_url.
        assertEquals("", waitForBottleOf(me).optString("picture_url"));
    }

    @Test
    public void bottleTabJoinsMainAndSeaOpensFromHome() throws Exception {
        JSONObject me = mobileAccount("Ann", 2), bob = newAccount("Bob", 1);
        throwCard(bob, "你好", "");
        logIn(me);
        MainActivity main = startApp();
        click(main.findViewById(R.id.tab_bottle));
        // The bottle tab is held as a FragmentBottle under the tag "tab_1".
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab_1") instanceof FragmentBottle);
        waitFor("the bottle on the tab", () -> ((ViewGroup) main.findViewById(R.id.layout_bottle_container)).getChildCount() == 1);

        click(main.findViewById(R.id.tab_home));
        // The home tab's entry starts a separate SeaActivity, which has its own bottle container
        // with the same id.
        click(main.findViewById(R.id.layout_tinder));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SeaActivity.class.getName(), intent.getComponent().getClassName());
        SeaActivity sea = open(SeaActivity.class, intent);
        waitFor("the bottle on the sea", () -> ((ViewGroup) sea.findViewById(R.id.layout_bottle_container)).getChildCount() == 1);
        // Publishing works from SeaActivity too, and the create screen stays open.
        CreateCardBottleActivity create = publish(sea, "卡片", CreateCardBottleActivity.class);
        assertFalse(create.isFinishing());
    }

    /** Publishing needs a bound mobile: without one the app offers to bind it and opens no create screen. */
    @Test
    public void throwingNeedsABoundMobile() throws Exception {
        logIn(newAccount("Eve", 2));
        MainActivity main = startApp();
        click(main.findViewById(R.id.tab_bottle));
        click(main.findViewById(R.id.img_create_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "根据相关规定，需要绑定手机号后才能使用此功能"));
        // No screen is started until the dialog is answered.
        assertNull(shadowOf(main).getNextStartedActivity());
        choose("去绑定");
        assertEquals(BindMobileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * After ten picks in an hour the server answers the cooldown error with the seconds left: a sea
     * that still shows bottles keeps them, an empty one counts down from the server's seconds.
     */
    @Test
    public void cooldownCountsDownFromTheServerOnlyWhenNoBottleIsLeft() throws Exception {
        JSONObject me = mobileAccount("Ann", 2), bob = newAccount("Bob", 1);
        // Ten bottles, so that Ann can make ten picks.
        for (int i = 0; i < 10; i++) {
            throwCard(bob, "瓶子" + i, "");
        }
        logIn(me);
        MainActivity main = startApp();
        click(main.findViewById(R.id.layout_tinder));
        SeaActivity first = open(SeaActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup sea = first.findViewById(R.id.layout_bottle_container);
        // The sea shows six bottles at a time, even though ten exist.
        waitFor("six bottles", () -> sea.getChildCount() == 6);
        for (int i = 1; i <= 10; i++) {
            // Each round picks the first bottle, throws it back, and waits for the server to count
            // that pick before the next one, so the picks arrive in order.
            click(sea.getChildAt(0));
            click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_drop));
            final int picks = i;
            waitFor("pick " + i, () -> account(me).picks.size() == picks);
            later(300); // the next bottle comes up
        }
        // After the tenth pick, reloading this sea keeps the bottles it already shows, and no
        // countdown appears.
        click(first.findViewById(R.id.img_filter_btn));
        choose("不限性别");
        TestSupport.settle(500);
        assertTrue(sea.getChildCount() > 0);
        assertFalse(first.findViewById(R.id.tv_empty_tips).isShown());

        // A new SeaActivity starts with no bottles, so the cooldown answer leads to a countdown. A
        // value above 3500 seconds shows it comes from the server rather than from the 59-second
        // countdown seen on an ordinary empty sea.
        click(main.findViewById(R.id.layout_tinder));
        SeaActivity second = open(SeaActivity.class, shadowOf(main).getNextStartedActivity());
        TextView tips = second.findViewById(R.id.tv_empty_tips);
        Pattern left = Pattern.compile("倒计时 (\\d+) 秒");
        waitFor("the countdown", () -> tips.isShown() && left.matcher(tips.getText()).find());
        Matcher seconds = left.matcher(tips.getText());
        assertTrue(seconds.find());
        assertTrue(tips.getText().toString(), Integer.parseInt(seconds.group(1)) > 3500);
    }

    // ---- helpers ----

    /** An account registered with a mobile number, the code typed from the text message. */
    private static JSONObject mobileAccount(String nickname, int gender) throws Exception {
        // 10000000 + (nanoTime % 89999999) always has 8 digits, so the number has 11. For example,
        // a remainder of 5 gives "13910000005".
        String number = "139" + (10000000 + System.nanoTime() % 89999999);
        // Requesting the code logs a message under the tag "SMSSDK", and its last four characters
        // are taken as the code typed in.
        SMSSDK.getVerificationCode("86", number);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("SMSSDK");
        String message = messages.get(messages.size() - 1).msg;
        // The mobile is sent as "+86-number", and the password as the MD5 of the plain text.
        return http("POST", "/v1/account", null, "mobile", "+86-" + number, "verify_code", message.substring(message.length() - 4),
                "password", CommonUtil.MD5("secret1"), "nickname", nickname, "gender", gender, "birthday", 631152000,
                "country", "中国", "province", "广东", "city", "深圳");
    }

    /** A card bottle the other account throws straight at the server; answers its id. */
    private String throwCard(JSONObject owner, String text, String picture) throws Exception {
        // Goes straight to the server and skips every screen. The id read below is that of the
        // newest bottle, so this relies on no other bottle being added in between.
        http("POST", "/v1/bottles", token(owner), "kind", "card", "body", text, "picture_url", picture);
        synchronized (server) {
            return server.bottles.get(server.bottles.size() - 1).getString("id");
        }
    }

    /**
     * Each poll scans every bottle and keeps the last one owned by the account, so with several
     * bottles it answers the one added most recently.
     */
    private JSONObject waitForBottleOf(JSONObject owner) throws Exception {
        JSONObject[] kept = new JSONObject[1];
        waitFor("the bottle on the server", () -> {
            synchronized (server) {
                for (JSONObject bottle : server.bottles) {
                    if (bottle.optString("user_id").equals(id(owner))) kept[0] = bottle;
                }
            }
            return kept[0] != null;
        });
        return kept[0];
    }

    /**
     * The newest record on the server, read under its lock. A report is checked through this.
     */
    private JSONObject lastRecord() {
        synchronized (server) {
            return server.records.get(server.records.size() - 1);
        }
    }

    /** The app from its launcher: the splash (the first launch asks for permissions), then the main screen. */
    private MainActivity startApp() throws Exception {
        // The splash is built with no intent, as a launch from the launcher would give.
        Activity splash = open(SplashActivity.class, null);
        Intent next = null;
        // At most 300 rounds, each moving the app clock 100 ms and sleeping 20 ms, until the
        // splash starts its next screen; if none starts, next stays null.
        for (int i = 0; i < 300 && next == null; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The splash's own permission dialog may appear in any round, and it is answered
            // whenever it is showing.
            if (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), "一键开启") != null) {
                choose("一键开启");
            }
            later(100);
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, next);
        // The first config fetch syncs the account's info (its bound mobile).
        waitFor("my info", () -> UserSharedPreferencesUtil.getInstance().getEthnic() != null);
        return main;
    }

    /** Taps the create button, picks the kind from the menu and opens the create screen, past its rules. */
    private <T extends Activity> T publish(Activity host, String kind, Class<T> type) {
        // The create button opens a menu of kinds. The chosen entry must start the expected
        // screen, whose rules dialog is then dismissed.
        click(host.findViewById(R.id.img_create_btn));
        choose(kind);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = open(type, intent);
        choose("我知道了");
        return screen;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so its views can be
        // found and tapped at once.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** A tap as a person makes it: only on a view that is on screen and enabled. */
    /** Picks a picture from the gallery and crops it, as the card screen asks. */
    private void addPicture(CreateCardBottleActivity create) throws Exception {
        // The gallery entry must start an ACTION_PICK. Its result carries the file URI of photo(),
        // and the app then starts cropping, whose confirmed result is passed back to the card
        // screen.
        click(create.findViewById(R.id.tv_add_pic));
        choose("相册");
        Intent gallery = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Intent cropping = shadowOf(create).getNextStartedActivity();
        CropPictureActivity crop = open(CropPictureActivity.class, cropping);
        click(crop.findViewById(R.id.btn_confirm));
        shadowOf(create).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static void click(View view) {
        // A tap on a view the user could not reach fails the test here and is never performed.
        assertTrue("on screen: " + view, view.isShown());
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
        // Runs the main-looper tasks that are due now, but not delayed posts; later moves the
        // clock for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry with that text in the dialog on top (a menu or an alert). */
    private static void choose(String text) {
        // Only the newest dialog is searched, so an entry in a dialog beneath it is not found.
        View entry = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog", entry);
        click(entry);
    }

    private static View find(View view, String text) {
        // Depth-first, checking each parent before its children, and the first match wins.
        // contentEquals compares the view's text as a CharSequence, so styled text matches as
        // well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the app's clock move on (delayed posts and animations). */
    private static void later(long millis) {
        // Moves the main looper's clock forward and runs every post that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A picture in the gallery, as the host's photo picker hands it over. */
    private static File photo() throws Exception {
        // A plain 64 by 48 bitmap filled with one colour; PNG ignores the quality of 100.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 144, 255));
        // Kept under the app's external files directory and overwritten on each call.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sea.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static byte[] bytesAt(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static File fileWithBytes(String directory, byte[] bytes) {
        File[] files = new File(directory).listFiles();
        // listFiles gives null when the directory is not there yet, and that case is treated as no
        // files.
        for (File file : files == null ? new File[0] : files) {
            try {
                if (java.util.Arrays.equals(bytes, Files.readAllBytes(file.toPath()))) return file;
            } catch (java.io.IOException e) {
                // still being written
            }
        }
        return null;
    }
}
