package com.lorrato.mgbottle;

import static com.lorrato.mgbottle.TestSupport.loadConfig;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.utils.CommonUtil;

import io.realm.Realm;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the app's own jobs rest on: how requests fail, a refused token, and the Realm caches.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        loadConfig();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void serverErrorReachesCallerWithItsCodeAndMessage() throws Exception {
        String email = "rules" + System.nanoTime() + "@test.example";
        TestSupport.http("POST", "/v1/account", null, "email", email, "password", CommonUtil.MD5("secret1"),
                "nickname", "Ann", "gender", 2, "uuid", "uuid-" + email, "installation_id", "test");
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
        waitFor("the refused login", () -> failure.get() != null);
        assertEquals(4001050, failure.get().errorCode);
        assertEquals("账号或密码错误", failure.get().errorMessage);
    }

    @Test
    public void refusedTokenOpensTheLogin() throws Exception {
        UserSharedPreferencesUtil.getInstance().setUserID("10001");
        UserSharedPreferencesUtil.getInstance().setAccessToken("not-a-token");
        UserAPI.syncMyInfoAndDoFurtherAction(null);
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor("the login screen", () -> {
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(LoginActivity.class.getName(), started.get().getComponent().getClassName());
    }

    @Test
    public void cachingAUserAgainMergesAndKeepsLocalState() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        UserHelper.cache(new JSONObject("{\"user_id\":\"777\",\"nickname\":\"Ann\",\"intro\":\"hi\"}"), realm, true);
        realm.beginTransaction();
        UserHelper.userWithUserID("777", realm).realmSet$friendState(User.UserFriendState.Normal.rawValue());
        realm.commitTransaction();

        UserHelper.cache(new JSONObject("{\"user_id\":\"777\",\"nickname\":\"Anna\"}"), realm, true);
        User user = UserHelper.userWithUserID("777", realm);
        assertEquals(1, realm.where(User.class).equalTo("userID", "777").count());
        assertEquals("Anna", user.realmGet$nickname());
        assertEquals("hi", user.realmGet$introduction());
        assertEquals(User.UserFriendState.Normal.rawValue(), user.realmGet$friendState());
        realm.close();
    }
}
