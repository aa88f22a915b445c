/*
 * Drives the app under Robolectric from its splash screen through nearby people, profiles, profile
 * cards and the own photo album, checking both the screens and the accounts held by TestSupport.
 * Each test first creates accounts and data through TestSupport (newAccount, http, logIn) and
 * starts the app with startApp. It then clicks views and waits with waitFor until background loads
 * show on screen. The next and back helpers share the static screens map: next builds the screen
 * that was just started and records its controller, and back later takes that controller out to
 * end the screen's lifecycle. setUp calls TestSupport.server before every test and tearDown calls
 * TestSupport.reset after it.
 */
package com.lorrato.mgbottle.ui;

import static com.lorrato.mgbottle.TestSupport.account;
import static com.lorrato.mgbottle.TestSupport.http;
import static com.lorrato.mgbottle.TestSupport.id;
import static com.lorrato.mgbottle.TestSupport.logIn;
import static com.lorrato.mgbottle.TestSupport.newAccount;
import static com.lorrato.mgbottle.TestSupport.token;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.TestSupport;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.models.DiscoveredPhoto;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.activitys.ProfileCardActivity;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.more.album.PhotoAlbumActivity;
import com.lorrato.mgbottle.ui.more.setting.UserInfoActivity;
import com.lorrato.mgbottle.ui.sea.PeopleCardAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * People: nearby people on the home tab, profiles, profile cards and the own album, driven from the
 * app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Ann logs in, and at least 22 other accounts exist: 21 men and Eve. The list must show a
     * first page of 20, load a second page when scrolled to the end, and not grow past the last
     * page. A refresh must bring a newer account into the first page. The filter dialog must
     * narrow the list to men. An offline restart must still show the saved filter and the cached
     * rows.
     */
    @Test
    public void nearbyPeopleLoadRefreshPageAndKeepTheirFilter() throws Exception {
        logIn(newAccount("Ann", 2));
        for (int i = 0; i < 21; i++) {
            newAccount("Man" + i, 1);
        }
        newAccount("Eve", 2);
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.content_view);
        waitFor("the first page", () -> people(list).size() == 20);

        // The first scroll to the end asks for page two; waitFor then needs more than the 20 rows
        // of page one.
        shownToTheEnd(list);
        waitFor("the next page", () -> people(list).size() > 20);
        int all = people(list).size();
        // All pages are already loaded, so a second scroll to the end must not add rows.
        shownToTheEnd(list); // the last page was shown
        // This gives any stray page request time to arrive before the count is compared with all.
        TestSupport.settle(300);
        assertEquals(all, people(list).size());

        // Sleeping past a full second gives the newcomer a later activity time than every account
        // made above, so the refreshed first page of 20 should include it.
        Thread.sleep(1100); // the newcomer is the latest active
        newAccount("Newcomer", 1);
        // SwipeRefreshLayout starts a refresh only when its list cannot scroll further up, so the
        // list is put back at its top first.
        list.setSelection(0);
        pullToRefresh(main.findViewById(R.id.refresh_view));
        waitFor("the refreshed first page", () -> people(list).size() == 20 && names(list).contains("Newcomer"));

        // The header view at index 1 is the one that opens the filter dialog.
        shadowOf(list).getHeaderViews().get(1).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.tv_gender_male).performClick();
        filter.findViewById(R.id.tv_active_two).performClick(); // active within an hour
        filter.findViewById(R.id.tv_done).performClick();
        // Gender 1 is the value given to the men made above, which matches the male option picked
        // in the dialog.
        waitFor("only men", () -> !names(list).contains("Eve") && people(list).stream().allMatch(u -> u.gender == 1));
        assertEquals("男 最近活跃", ((TextView) main.findViewById(R.id.tv_filter)).getText().toString());

        // Offline, a new start shows the kept filter and the cached first page.
        AppConfig.getInstance().apiBaseURL = "http://127.0.0.1:" + closedPort();
        // The account is already logged in, so MainActivity is built directly instead of going
        // through the splash again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView cached = again.findViewById(R.id.content_view);
        assertEquals("男 最近活跃", ((TextView) again.findViewById(R.id.tv_filter)).getText().toString());
        waitFor("the failure", () -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        // The cached rows must match the last filtered rows of the first screen, which showed only
        // men.
        assertEquals(names(list), names(cached));
    }

    /**
     * Hal's intro, occupation and one public photo must show on his profile. Liking and unliking
     * him must update Ann's likes on the server and the button label. An intro edited from Ann's
     * own profile must be saved and shown.
     */
    @Test
    public void profileShowsInfoPhotosAndLikesAndOwnProfileEditsAreKept() throws Exception {
        JSONObject me = newAccount("Ann", 2), hal = newAccount("Hal", 1);
        http("PATCH", "/v1/user", token(hal), "intro", "爱爬山", "occupation", "工程师");
        http("POST", "/v1/photos", token(hal), "photo_url", "gifts/1.png", "is_private", 0);
        logIn(me);
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.content_view);
        waitFor("Hal nearby", () -> names(list).contains("Hal"));
        // performItemClick counts positions across the whole list, including its headers, so the
        // header count is added to Hal's index among the people.
        int position = list.getHeaderViewsCount() + names(list).indexOf("Hal");
        list.performItemClick(null, position, position);
        ProfileActivity profile = next(ProfileActivity.class);
        ViewGroup photos = profile.findViewById(R.id.layout_photos_container);
        waitFor("Hal's info and photo", () -> text(profile, R.id.tv_intro).equals("爱爬山") && photos.getChildCount() == 1);
        assertEquals("Hal", text(profile, R.id.tv_nickname));
        // The info tags start with the age at index 0, so index 1 is the occupation.
        View occupation = ((ViewGroup) profile.findViewById(R.id.layout_info_tags)).getChildAt(1); // after the age
        assertEquals("工程师", ((TextView) occupation.findViewById(R.id.tv_tag)).getText().toString());

        profile.findViewById(R.id.btn_love).performClick();
        // contactsChanged counts every matching broadcast since the test began, so the like makes
        // the total 1 and the unlike makes it 2.
        waitFor("the like", () -> contactsChanged() == 1);
        assertTrue(account(me).likes.containsKey(id(hal)));
        assertEquals("已喜欢", text(profile, R.id.tv_love));
        profile.findViewById(R.id.btn_love).performClick();
        waitFor("the unlike", () -> contactsChanged() == 2);
        assertFalse(account(me).likes.containsKey(id(hal)));
        assertEquals("喜欢", text(profile, R.id.tv_love));

        main.findViewById(R.id.tab_more).performClick();
        main.findViewById(R.id.layout_user_bar).performClick();
        ProfileActivity own = next(ProfileActivity.class);
        assertEquals(View.VISIBLE, own.findViewById(R.id.layout_bottom_edit).getVisibility());
        own.findViewById(R.id.ivNavRight).performClick();
        UserInfoActivity edit = next(UserInfoActivity.class);
        ((EditText) edit.findViewById(R.id.edt_intro)).setText("喜欢看海");
        edit.findViewById(R.id.tvNavRight).performClick();
        // Saving finishes the edit screen, so isFinishing marks the point at which the save is
        // done.
        waitFor("the saved info", edit::isFinishing);
        assertEquals("喜欢看海", account(me).user.optString("intro"));
        // The own profile screen stays open the whole time and must pick up the new intro without
        // being rebuilt.
        waitFor("the own profile showing it", () -> text(own, R.id.tv_intro).equals("喜欢看海"));
    }

    /**
     * Bob posts a card bottle. Ann opens it from the bottle tab, and liking it must open Bob's
     * profile card, which shows his nickname and his intro behind a label.
     */
    @Test
    public void likingABottleOpensTheSendersProfileCard() throws Exception {
        JSONObject bob = newAccount("Bob", 1);
        http("PATCH", "/v1/user", token(bob), "intro", "爱爬山");
        http("POST", "/v1/bottles", token(bob), "kind", "card", "body", "今天的海很蓝");
        logIn(newAccount("Ann", 2));
        MainActivity main = startApp();
        main.findViewById(R.id.tab_bottle).performClick();
        ViewGroup sea = main.findViewById(R.id.layout_bottle_container);
        waitFor("a bottle", () -> sea.getChildCount() > 0);
        sea.getChildAt(0).performClick();
        Dialog bottle = ShadowDialog.getLatestDialog();
        assertEquals("今天的海很蓝", ((TextView) bottle.findViewById(R.id.tv_text)).getText().toString());
        bottle.findViewById(R.id.btn_like).performClick();
        ProfileCardActivity card = next(ProfileCardActivity.class);
        assertEquals("Bob", text(card, R.id.tv_nickname));
        assertEquals("个性签名：爱爬山", text(card, R.id.tv_intro));
    }

    /**
     * Ann's album starts empty, so the photos row on her profile is hidden. A picture picked from
     * the gallery is uploaded and shows in the album and on the profile. Reopening the album must
     * not load extra pages. Deleting the photo in edit mode must empty the album on the server and
     * in the grid.
     */
    @Test
    public void ownAlbumAddsShowsAndDeletesPhotos() throws Exception {
        JSONObject me = newAccount("Ann", 2);
        logIn(me);
        MainActivity main = startApp();
        main.findViewById(R.id.tab_more).performClick();
        main.findViewById(R.id.layout_user_bar).performClick();
        ProfileActivity own = next(ProfileActivity.class);
        View photosRow = own.findViewById(R.id.layout_photos);
        waitFor("the empty album", () -> photosRow.getVisibility() == View.GONE);

        own.findViewById(R.id.img_big_avatar).performClick();
        PhotoAlbumActivity album = next(PhotoAlbumActivity.class);
        GridView grid = album.findViewById(R.id.contentView);
        // cell idles the looper first so the grid has laid out the child that gets clicked.
        cell(grid, 0).performClick(); // the add tile
        tap(ShadowDialog.getLatestDialog(), "相册");
        // The gallery's answer is faked: the intent the album started for a result is handed back
        // with RESULT_OK and the Uri of a JPEG file.
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        // The grid's count is 2 because item 0 is the add tile and item 1 is the uploaded photo.
        waitFor("the uploaded photo", () -> grid.getAdapter().getCount() == 2);
        String url = account(me).photos.get(0).getString("url");
        assertTrue(url, url.startsWith("photo/"));
        // back also pauses, stops and destroys the album through its controller, as the system
        // would after it finishes.
        back(album);
        waitFor("the photo on the own profile", () -> photosRow.getVisibility() == View.VISIBLE);

        photosRow.performClick();
        PhotoAlbumActivity again = next(PhotoAlbumActivity.class);
        GridView photos = again.findViewById(R.id.contentView);
        TestSupport.settle(300);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(url, ((DiscoveredPhoto) photos.getAdapter().getItem(1)).photoURL);
        // At the end of its only page, the grid asks for no page again, however often it settles.
        shadowOf(photos).getOnScrollListener().onScrollStateChanged(photos, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(photos).getOnScrollListener().onScrollStateChanged(photos, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.settle(500);
        assertEquals(2, photos.getAdapter().getCount());
        again.findViewById(R.id.tvNavRight).performClick(); // 编辑
        cell(photos, 0).performClick();
        TextView delete = again.findViewById(R.id.tv_delete);
        assertEquals("(1)删除", delete.getText().toString());
        // Delete asks for confirmation first, and only the positive button goes on with it.
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deleted photo", () -> account(me).photos.isEmpty());
        assertEquals(0, photos.getAdapter().getCount());
    }

    /**
     * Bob is a man, so his default filter shows only women. Picking "all" in the filter dialog and
     * then cancelling must leave the label and the list unchanged, even after a refresh.
     */
    @Test
    public void aManSeesWomenFirstAndACancelledFilterEditChangesNothing() throws Exception {
        logIn(newAccount("Bob", 1));
        newAccount("Eve", 2);
        newAccount("Tom", 1);
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.content_view);
        TextView label = main.findViewById(R.id.tv_filter);
        waitFor("women nearby", () -> names(list).contains("Eve"));
        assertTrue(people(list).stream().allMatch(u -> u.gender == 2));
        assertEquals("女", label.getText().toString());

        shadowOf(list).getHeaderViews().get(1).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.tv_gender_all).performClick();
        filter.findViewById(R.id.tv_cancel).performClick();
        pullToRefresh(main.findViewById(R.id.refresh_view));
        // This waits for the refresh to end, so the checks below see the refreshed list and not
        // the one from before.
        waitFor("the refresh", () -> !((SwipeRefreshLayout) main.findViewById(R.id.refresh_view)).isRefreshing());
        assertEquals("女", label.getText().toString());
        assertTrue(names(list).contains("Eve"));
        assertTrue(people(list).stream().allMatch(u -> u.gender == 2));
    }

    // ---- helpers ----

    /** A grid cell as laid out on screen. */
    private static View cell(GridView grid, int index) {
        // getChildAt looks only at children that are already laid out, so pending layout on the
        // main looper runs first; the index is a position on screen, not in the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(index);
    }

    /** Taps the item with that text in a dialog (an action sheet). */
    private static void tap(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given string, ignoring
        // case, and the first match is clicked; with no match, get(0) throws.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** A JPEG the gallery hands back. */
    private static File picture() throws Exception {
        // The nanoTime suffix gives each call its own file name, so no two picks share a file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        // A small bitmap filled with one colour is enough to give the upload a real JPEG to read.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long contactsChanged() {
        // The count covers every broadcast the application has sent since the test began, so
        // callers compare it with running totals.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BROADCAST_CONTACTS_CHANGED".equals(i.getAction())).count();
    }

    /** Starts the app at its launcher and follows the splash to the main screen. */
    private static MainActivity startApp() throws Exception {
        // Granting these permissions up front keeps runtime permission requests from stopping the
        // splash.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Each round clicks the positive button of any support AlertDialog that is showing, then
        // runs 100 ms of main-looper time. The loop stops as soon as an activity has been started,
        // or after 300 rounds, which is 30 seconds of looper time.
        for (int i = 0; i < 300 && peekStarted() == null; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives background threads, such as network calls, time to post
            // their results to the main looper.
            Thread.sleep(10);
        }
        MainActivity main = next(MainActivity.class);
        // The user's stored ethnic value being set is what this test takes as the sign that the
        // own info has loaded.
        waitFor("the own info", () -> UserSharedPreferencesUtil.getInstance().getEthnic() != null);
        return main;
    }

    private static Intent peekStarted() {
        // peekNextStartedActivity leaves the intent in place, so next can still take it with
        // getNextStartedActivity.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /**
     * Each activity built by next is mapped to its controller, so that back can later drive its
     * lifecycle.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Builds the screen the app started last, which must be of that type. */
    private static <T extends Activity> T next(Class<T> type) throws Exception {
        // This waits until some activity has been started, then takes that intent off the queue
        // and checks that it names the expected class.
        waitFor(type.getSimpleName(), () -> peekStarted() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built with the started intent, so its extras reach it; setup takes it
        // through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The person goes back from the screen, which the system then destroys. */
    private static void back(Activity activity) {
        activity.onBackPressed();
        // The activity must have come from next, because remove returns null for any other
        // activity and the lifecycle calls would then throw.
        screens.remove(activity).pause().stop().destroy();
    }

    private static List<DiscoveredUser> people(ListView list) {
        // The list wraps its people adapter in a HeaderViewListAdapter because it has headers.
        // Unwrapping it gives counts and positions that cover only the people.
        PeopleCardAdapter adapter = (PeopleCardAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<DiscoveredUser> users = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            users.add(adapter.getItem(i).user);
        }
        return users;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (DiscoveredUser user : people(list)) {
            names.add(user.nickname);
        }
        return names;
    }

    /** The person scrolls the list to its end and lets go. */
    private static void shownToTheEnd(ListView list) {
        // Selecting the last row and idling the main looper brings the end of the list on screen
        // before the listener is told that scrolling has stopped.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The person drags the top of the list down and lets go. */
    private static void pullToRefresh(ViewGroup view) throws Exception {
        // Running one second of looper time lets any earlier refresh spinner finish before the
        // next drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the spinner has gone
        long at = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The drag starts at y 10 and moves in steps of 30 down to 600, 20 moves in all, with each
        // event timed later than the one before. It is let go at 600, far enough down to start a
        // refresh.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // The spinner's animation ends in the view's onAnimationEnd, which only a drawing host calls.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is not public, so it is made accessible and called only on children that
        // still hold an animation.
        onAnimationEnd.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getAnimation() != null) {
                onAnimationEnd.invoke(view.getChildAt(i));
            }
        }
    }

    private static int closedPort() throws Exception {
        // Binding to port 0 makes the system pick a free port, and the socket closes on return, so
        // nothing listens there unless another socket takes it in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
