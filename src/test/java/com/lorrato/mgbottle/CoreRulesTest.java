/*
 * Robolectric tests of mechanisms the app's jobs share, each run against the local test server
 * that setUp starts and whose online config it loads. A refused login reaches the caller with its
 * server code and text through ResultCallback.onFailure, and a refused access token starts
 * LoginActivity. Caching a user a second time merges fields into one Realm row. CropperHelper
 * starts a gallery pick from a fragment, SmartAnti runs a message's action once when the check
 * fails, and MultiOSSService reports once per round and once per retry. Tests that wait on the
 * network idle the main looper through TestSupport.waitFor or settle, and tearDown resets the
 * process-wide singletons.
 */
package com.lorrato.mgbottle;

import static com.lorrato.mgbottle.TestSupport.loadConfig;
import static com.lorrato.mgbottle.TestSupport.settle;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.CropperHelper;
import com.lorrato.mgbottle.helpers.SmartAnti;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.aliyunoss.MultiOSSService;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.utils.CommonUtil;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the app's own jobs rest on: how requests fail, a refused token, the Realm caches, and
 * the helpers for pictures, uploads and the chat check.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Before
    public void setUp() throws Exception {
        // Starts the server once per JVM. loadConfig comes after it so that the fetched config is
        // the one this server serves.
        TestSupport.server();
        loadConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Stops FayeIM, clears the preferences and nulls the singletons, then lets pending network
        // answers in, so that none lands on the main looper while the next test is being set up.
        TestSupport.reset();
    }

    @Test
    public void serverErrorReachesCallerWithItsCodeAndMessage() throws Exception {
        // The nanoTime suffix keeps this email distinct from every account created earlier in the
        // same server process.
        String email = "rules" + System.nanoTime() + "@test.example";
        // Registers straight at the server, sending the MD5 of "secret1" as the password, the same
        // form newAccount uses. The app then logs in with a different password, so the server
        // refuses the login.
        TestSupport.http("POST", "/v1/account", null, "email", email, "password", CommonUtil.MD5("secret1"),
                "nickname", "Ann", "gender", 2, "uuid", "uuid-" + email, "installation_id", "test");
        // The callback may run off the test thread, so the error is kept in an AtomicReference for
        // the polling condition to read.
        AtomicReference<RequestError> failure = new AtomicReference<>();
        AccountAPI.loginByEmail(email, "wrong-password", new ResultCallback<LoginUser>() {
            @Override
            public void onCompletion(LoginUser result) {
            }

            @Override
            public void onFailure(RequestError error) {
                failure.set(error);
            }
        });
        // waitFor idles the main looper on each pass, so a callback posted there can run; it
        // throws an AssertionError after 20 seconds.
        waitFor("the refused login", () -> failure.get() != null);
        // The server's numeric code and its message text reach the caller unchanged, as errorCode
        // and errorMessage.
        assertEquals(4001050, failure.get().errorCode);
        assertEquals("账号或密码错误", failure.get().errorMessage);
    }

    @Test
    public void refusedTokenOpensTheLogin() throws Exception {
        // A user id plus a token the server does not accept make the app send an authorized sync
        // request that the server refuses.
        UserSharedPreferencesUtil.getInstance().setUserID("10001");
        UserSharedPreferencesUtil.getInstance().setAccessToken("not-a-token");
        // Null passes no follow-up action; only the refusal of the token matters here.
        UserAPI.syncMyInfoAndDoFurtherAction(null);
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor("the login screen", () -> {
            // getNextStartedActivity removes the intent it returns, so the intent is stored before
            // it is checked, and polling continues until some activity has started.
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(LoginActivity.class.getName(), started.get().getComponent().getClassName());
    }

    @Test
    public void cachingAUserAgainMergesAndKeepsLocalState() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // The first cache inserts user 777 with a nickname and an intro.
        UserHelper.cache(new JSONObject("{\"user_id\":\"777\",\"nickname\":\"Ann\",\"intro\":\"hi\"}"), realm, true);
        realm.beginTransaction();
        // friendState is not in either payload, so it stands for local state. It is changed inside
        // a transaction because Realm only allows writes to managed objects inside one.
        UserHelper.userWithUserID("777", realm).realmSet$friendState(User.UserFriendState.Normal.rawValue());
        realm.commitTransaction();

        // The second payload changes the nickname and has no intro. The asserts that follow show
        // that the row count stays at 1, the missing intro keeps "hi", and friendState is kept.
        UserHelper.cache(new JSONObject("{\"user_id\":\"777\",\"nickname\":\"Anna\"}"), realm, true);
        User user = UserHelper.userWithUserID("777", realm);
        assertEquals(1, realm.where(User.class).equalTo("userID", "777").count());
        assertEquals("Anna", user.realmGet$nickname());
        assertEquals("hi", user.realmGet$introduction());
        assertEquals(User.UserFriendState.Normal.rawValue(), user.realmGet$friendState());
        realm.close();
    }

    @Test
    public void aFragmentPicksAPictureFromTheGallery() throws Exception {
        // Storage permission is granted up front, so that the next started activity is the gallery
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real activity hosts the plain Fragment, and commitNow attaches it at once, so the
        // fragment has a host to start activities from when CropperHelper uses it.
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "picker").commitNow();
        new CropperHelper(fragment, null).cropFormGallery();
        // The request is read from the host activity's shadow, which shows that the fragment's
        // request is routed through its activity.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
    }

    @Test
    public void aMessageRunsOnceWhenTheCheckAfterTheFirstFiveFails() throws Exception {
        // Turns examination on and presets the count to 5, so this message comes after the first
        // five.
        UserSharedPreferencesUtil.getInstance().setNeedExamine(true);
        UserSharedPreferencesUtil.getInstance().setExamineCount(5);
        AtomicInteger runs = new AtomicInteger();
        // Logged out, the server refuses the check.
        SmartAnti.antiChat(new JSONObject("{\"text\":\"hello\"}"), "10001", runs::incrementAndGet);
        // Two seconds let the check's request and its refusal run. A count of exactly 1 shows that
        // the failed check ran the action once and did not repeat it.
        settle(2000);
        assertEquals(1, runs.get());
    }

    @Test
    public void uploadsReportOnceForEachRoundAndEachRetry() throws Exception {
        // The uploads run as a freshly registered, logged-in account.
        TestSupport.logIn(TestSupport.newAccount("Oss", 1));
        AppConfig.OSSConfig oss = AppConfig.getInstance().oss;
        // The endpoint, bucket, STS server and callback URL all come from the online config loaded
        // in setUp.
        MultiOSSService service = new MultiOSSService(RuntimeEnvironment.getApplication(), oss.endpoint, oss.bucket, oss.stsServer, oss.callbackURL);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File a = new File(dir, "a.jpg"), b = new File(dir, "b.jpg"), c = new File(dir, "c.jpg");
        // Only a has content at first. The first round therefore reports a failure that carries
        // the one key that did upload, m/a.
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        // The list is synchronized because the upload callbacks may arrive on other threads.
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        MultiOSSService.MultiOSSUploadCallback callback = new MultiOSSService.MultiOSSUploadCallback() {
            @Override
            public void onSuccess(List<String> objectKeys) {
                reports.add("ok " + objectKeys);
            }

            @Override
            public void onFailure(String errorInfo, List<String> objectKeys) {
                reports.add("failed " + objectKeys);
            }

            @Override
            public void onProgress(long progress, long total) {
            }
        };
        // b and c are not written yet, so their uploads fail.
        service.asyncUpload(Arrays.asList(new MultiOSSService.Node(a.getPath(), "m/a"),
                new MultiOSSService.Node(b.getPath(), "m/b"), new MultiOSSService.Node(c.getPath(), "m/c")), callback);
        // Each wait ends as soon as the expected next report arrives, so any duplicate report
        // would show up as an extra entry in the final list.
        waitFor("the first round", () -> reports.size() == 1);
        Files.write(b.toPath(), new byte[]{4, 5});
        Files.write(c.toPath(), new byte[]{6});
        // retry works on the previous round's nodes, which now all have files. It reports the
        // whole set, m/a, m/b and m/c, in one success.
        service.retry();
        waitFor("the retry", () -> reports.size() == 2);
        service.asyncUpload(Arrays.asList(new MultiOSSService.Node(b.getPath(), "m/d"), new MultiOSSService.Node(c.getPath(), "m/e")), callback);
        waitFor("the second round", () -> reports.size() == 3);
        // A last second for any late duplicate to arrive before the exact list is compared.
        settle(1000);
        // Three reports in order: the first round's failure with [m/a], the retry's success with
        // all three keys, and the second round's success with only its own keys [m/d, m/e].
        assertEquals(Arrays.asList("failed [m/a]", "ok [m/a, m/b, m/c]", "ok [m/d, m/e]"), reports);
    }
}
