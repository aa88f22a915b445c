/*
 * Robolectric tests that drive the account screens by clicking real views and following the
 * activities they start, with the local test server answering: logging in, registering by mobile,
 * email or device uuid, resetting and changing the password, binding a mobile or email, and
 * deleting the account. The private helpers form a small driver. open builds an activity from a
 * class or a started intent, click and tap press a view or a dialog text and idle the main looper,
 * next polls for the next started intent while advancing the clock, and smsCode reads a code from
 * the SMSSDK log. Accounts of other people are made straight at the server, and outcomes are
 * checked against the server's account records. setUp starts the server, loads the config and
 * marks privacy as agreed; tearDown drops SMS handlers and resets the app.
 */
package com.lorrato.mgbottle.ui;

import static com.lorrato.mgbottle.TestSupport.account;
import static com.lorrato.mgbottle.TestSupport.http;
import static com.lorrato.mgbottle.TestSupport.logIn;
import static com.lorrato.mgbottle.TestSupport.newAccount;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.TestSupport;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.realms.OfflineJSON;
import com.lorrato.mgbottle.ui.account.AccountSecurityActivity;
import com.lorrato.mgbottle.ui.account.BindEmailActivity;
import com.lorrato.mgbottle.ui.account.BindMobileActivity;
import com.lorrato.mgbottle.ui.account.DeleteAccountMobileActivity;
import com.lorrato.mgbottle.ui.account.FindPasswordByEmailActivity;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.ui.account.NewAccount;
import com.lorrato.mgbottle.ui.account.OtherBindEmailActivity;
import com.lorrato.mgbottle.ui.account.OtherBindMobileActivity;
import com.lorrato.mgbottle.ui.account.OtherBindMobileCheckActivity;
import com.lorrato.mgbottle.ui.account.RegisterCreateAccountActivity;
import com.lorrato.mgbottle.ui.account.RegisterCreateInfoActivity;
import com.lorrato.mgbottle.ui.account.RegisterEmailActivity;
import com.lorrato.mgbottle.ui.account.RegisterMobileActivity;
import com.lorrato.mgbottle.ui.account.RegisterMobileCheckActivity;
import com.lorrato.mgbottle.ui.account.UpdatePasswordActivity;
import com.lorrato.mgbottle.ui.activitys.EntryActivity;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.utils.AreaCodeConst;
import com.lorrato.mgbottle.utils.CommonUtil;

import cn.smssdk.SMSSDK;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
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
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Jobs 4-8: logging in, registering, resetting a password, account security and deleting the
 * account, on the real screens against the stand-in server, and the checks they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.loadConfig();
        // Marks the privacy agreement as accepted before any screen opens.
        UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
    }

    @After
    public void tearDown() throws Exception {
        // Drops the SMSSDK event handlers the screens registered, so that none outlives the test.
        SMSSDK.unregisterAllEventHandler();
        TestSupport.reset();
    }

    @Test
    public void logInByMobileWithAPickedAreaCodeThenTheAccountRefills() throws Exception {
        // Another person's account is registered at the server under +44, with an SMS verification
        // code.
        String id = TestSupport.id(mobileAccount("44", "7700900123", "secret12"));
        Activity login = open(LoginActivity.class);
        click(login, R.id.tv_area_code);
        // Picks by the index of "44" in AreaCodeConst.codes(), which relies on the dialog listing
        // the codes in that order.
        pick(Arrays.asList(AreaCodeConst.codes()).indexOf("44"));
        type(login, R.id.edt_email, "7700900123");
        type(login, R.id.edt_password, "wrong12");
        click(login, R.id.btn_login);
        // The wrong password first: the server's refusal shows up as a toast, and the screen stays
        // open for a second try.
        toast("账号或密码错误");
        type(login, R.id.edt_password, "secret12");
        click(login, R.id.btn_login);
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(id, UserSharedPreferencesUtil.getInstance().getUserID());

        // Reopening the login screen shows the last account filled in: the number, its area code
        // and the visible area-code row.
        login = open(LoginActivity.class);
        assertEquals("7700900123", text(login, R.id.edt_email));
        assertEquals("44", text(login, R.id.edt_area_code));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_areacode).getVisibility());
    }

    @Test
    public void logInByEmail() throws Exception {
        JSONObject answer = newAccount("Ann", 2);
        Activity login = open(LoginActivity.class);
        // The email comes from the server's record of the new account.
        type(login, R.id.edt_email, account(answer).email);
        type(login, R.id.edt_password, "secret1");
        click(login, R.id.btn_login);
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(TestSupport.id(answer), UserSharedPreferencesUtil.getInstance().getUserID());
        assertEquals(account(answer).email, text(open(LoginActivity.class), R.id.edt_email));
    }

    @Test
    public void registerByMobileUploadsTheAvatarAndLogsIn() throws Exception {
        // profile fills the whole profile and returns the mobile registration screen.
        Activity mobile = profile("小雨");
        type(mobile, R.id.edt_mobile, "13900000051");
        type(mobile, R.id.edt_password, "secret12");
        click(mobile, R.id.btn_next);
        tap("确定");
        // Timer threads are snapshotted before the check screen opens, so that the difference
        // isolates the countdown that screen starts.
        Set<Thread> timers = TestSupport.timerThreads();
        // Built through a controller so that the screen can be paused, stopped and destroyed
        // later.
        ActivityController<RegisterMobileCheckActivity> checkScreen = Robolectric.buildActivity(RegisterMobileCheckActivity.class, next()).setup();
        Activity check = checkScreen.get();
        Set<Thread> countdown = TestSupport.timerThreads();
        countdown.removeAll(timers);
        // A wrong code gets a toast and no request to register.
        type(check, R.id.edt_verif_code, "00000");
        click(check, R.id.btn_next);
        toast("抱歉，验证码不正确");
        type(check, R.id.edt_verif_code, smsCode());
        click(check, R.id.btn_next);
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());

        // The server stores the mobile as +86-number, the area code the screen used without any
        // pick.
        StandInServer.Account a = accountWhere(x -> x.mobile.equals("+86-13900000051"));
        assertEquals(a.id, UserSharedPreferencesUtil.getInstance().getUserID());
        assertEquals("小雨", a.user.optString("nickname"));
        assertEquals(2, a.user.optInt("gender"));
        assertEquals("中国 广东 深圳", a.user.optString("country") + " " + a.user.optString("province") + " " + a.user.optString("city"));
        // The avatar is fetched back from the server's /data path and compared byte for byte with
        // the cropped file the profile step made.
        byte[] uploaded = read(new URL(AppConfig.getInstance().apiBaseURL + "/data/" + a.user.optString("avatar")).openStream());
        assertArrayEquals(Files.readAllBytes(new File(avatar).toPath()), uploaded);
        // Closed, the screen's countdown ends.
        checkScreen.pause().stop().destroy();
        // Exactly one new timer thread belonged to the screen, and destroying the screen lets it
        // end.
        assertEquals(1, countdown.size());
        waitFor("the countdown to end", () -> countdown.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void registerByEmailOrByDeviceUuid() throws Exception {
        // On the mobile registration screen, the email link leads to email registration with the
        // same profile.
        Activity email = open(next(profile("小风"), R.id.tv_register_email));
        type(email, R.id.edt_email, "wind@test.example");
        type(email, R.id.edt_password, "secret12");
        click(email, R.id.btn_next);
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        String id = accountWhere(x -> x.email.equals("wind@test.example")).id;
        assertEquals(id, UserSharedPreferencesUtil.getInstance().getUserID());
        // A non-empty avatar shows that the email path uploads the avatar too.
        assertFalse(accountWhere(x -> x.id.equals(id)).user.optString("avatar").isEmpty());

        open(next(profile("小云"), R.id.tvNavRight)); // "跳过": registers this device at once
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        // The account the server holds for this device's uuid must be the one now logged in.
        String uuid = CommonUtil.getUUID(RuntimeEnvironment.getApplication());
        assertEquals(accountWhere(x -> x.uuid.equals(uuid)).id, UserSharedPreferencesUtil.getInstance().getUserID());
    }

    @Test
    public void resetAForgottenPasswordByMobileThenLogIn() throws Exception {
        String id = TestSupport.id(mobileAccount("86", "13800000061", "secret12"));
        // Login screen, then forgot password, then the mobile option, then the find screen.
        Activity find = open(next(open(next(open(LoginActivity.class), R.id.tv_forget_password)), R.id.layout_mobile_bar));
        type(find, R.id.edt_mobile, "13800000061");
        Activity reset = open(next(find, R.id.tvNavRight));
        type(reset, R.id.edt_verif_code, smsCode());
        type(reset, R.id.edt_password, "newpass1");
        // The shared ending submits the reset, expects the login screen, and logs in with the new
        // password.
        logInWithNewPassword(reset, id);
    }

    @Test
    public void resetAForgottenPasswordByEmailThenLogIn() throws Exception {
        JSONObject answer = newAccount("Ann", 2);
        String email = account(answer).email;
        Activity find = open(next(open(next(open(LoginActivity.class), R.id.tv_forget_password)), R.id.layout_email_bar));
        type(find, R.id.edt_email, email);
        Activity reset = open(next(find, R.id.tvNavRight));
        // Email codes are not written to the SMSSDK log, so the code the server issued is read
        // from the server itself.
        type(reset, R.id.edt_verif_code, StandInServer.lastAuthCode(email));
        type(reset, R.id.edt_password, "newpass1");
        logInWithNewPassword(reset, TestSupport.id(answer));
    }

    @Test
    public void changeThePassword() throws Exception {
        JSONObject answer = newAccount("Ann", 2);
        logIn(answer);
        // Account security, then the change-password screen.
        Activity update = open(next(open(AccountSecurityActivity.class), R.id.layout_reset_password_bar));
        type(update, R.id.edt_old_password, "wrong1");
        type(update, R.id.edt_password, "newpass1");
        click(update, R.id.btn_submit);
        toast("旧密码错误");
        type(update, R.id.edt_old_password, "secret1");
        click(update, R.id.btn_submit);
        toast("修改成功");
        assertTrue(update.isFinishing());
        // http throws an AssertionError on any non-success answer, so passing this line proves
        // that the new password is accepted.
        http("POST", "/v1/account/auth", null, "email", account(answer).email, "password", CommonUtil.MD5("newpass1"));
    }

    @Test
    public void bindAMobileOrAnEmailToAnAccount() throws Exception {
        JSONObject answer = newAccount("Ann", 2);
        logIn(answer);
        Activity bindMobile = open(BindMobileActivity.class);
        type(bindMobile, R.id.edt_mobile, "13800000071");
        click(bindMobile, R.id.btn_next);
        tap("确定");
        // The check screen is the next activity started after the confirmation dialog.
        Activity check = open(next());
        type(check, R.id.edt_verif_code, smsCode());
        click(check, R.id.btn_next);
        success();
        // A successful bind finishes both the check screen and the mobile screen under it.
        assertTrue(check.isFinishing() && bindMobile.isFinishing());
        assertEquals("+86-13800000071", account(answer).mobile);

        // A second account with only a mobile binds an email straight from the form, without a
        // code.
        JSONObject mobileOnly = mobileAccount("86", "13800000073", "secret12");
        logIn(mobileOnly);
        Activity bindEmail = open(next(open(AccountSecurityActivity.class), R.id.layout_bind_email_bar));
        type(bindEmail, R.id.edt_email, "mobile@test.example");
        click(bindEmail, R.id.btn_next);
        success();
        // The email screen reports RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(bindEmail).getResultCode());
        assertEquals("mobile@test.example", account(mobileOnly).email);
    }

    @Test
    public void bindAMobileWithAPasswordToADeviceAccount() throws Exception {
        // The device account has no mobile, email or password, so the bind screens here ask for a
        // password as well.
        logIn(uuidAccount());
        Activity bindMobile = open(OtherBindMobileActivity.class);
        type(bindMobile, R.id.edt_mobile, "13800000072");
        type(bindMobile, R.id.edt_password, "secret12");
        click(bindMobile, R.id.btn_next);
        tap("确定");
        Set<Thread> timers = TestSupport.timerThreads();
        ActivityController<OtherBindMobileCheckActivity> checkScreen = Robolectric.buildActivity(OtherBindMobileCheckActivity.class, next()).setup();
        Activity check = checkScreen.get();
        Set<Thread> countdown = TestSupport.timerThreads();
        // Only the timer thread started by the check screen remains in the set.
        countdown.removeAll(timers);
        type(check, R.id.edt_verif_code, smsCode());
        click(check, R.id.btn_next);
        success();
        assertTrue(check.isFinishing() && bindMobile.isFinishing());
        checkScreen.pause().stop().destroy();
        assertEquals(1, countdown.size());
        waitFor("the countdown to end", () -> countdown.stream().noneMatch(Thread::isAlive));
        // The device account can now log in at the server by the new mobile and password.
        http("POST", "/v1/account/auth", null, "mobile", "+86-13800000072", "password", CommonUtil.MD5("secret12"));
        // Now that the account has a mobile, it binds nothing more.
        waitFor("the synced mobile", () -> !TextUtils.isEmpty(UserSharedPreferencesUtil.getInstance().getMobile()));
        // The screen finishes during setup, so isFinishing is already true when open returns.
        assertTrue(open(OtherBindEmailActivity.class).isFinishing());
        assertEquals("已经绑定过账号了,无需再次绑定", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindAnEmailWithAPasswordToADeviceAccount() throws Exception {
        logIn(uuidAccount());
        Activity bindEmail = open(OtherBindEmailActivity.class);
        type(bindEmail, R.id.edt_email, "other@test.example");
        type(bindEmail, R.id.edt_password, "secret12");
        click(bindEmail, R.id.btn_next);
        success();
        assertTrue(bindEmail.isFinishing());
        // The device account can now log in at the server by this email and password.
        http("POST", "/v1/account/auth", null, "email", "other@test.example", "password", CommonUtil.MD5("secret12"));
    }

    @Test
    public void deleteTheAccount() throws Exception {
        JSONObject answer = mobileAccount("86", "13800000081", "secret12");
        logIn(answer);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Stores an offline chat-history row so that the test can show deletion clears local
        // offline data.
        realm.copyToRealmOrUpdate(new OfflineJSON(OfflineJSON.OfflineJSONName.ChatHistories.rawValue(), "[]"));
        realm.commitTransaction();

        // Account security, then delete, then next, leads to the delete-by-mobile screen. A
        // controller is used so that the screen can be paused while its request is out.
        ActivityController<DeleteAccountMobileActivity> deleteScreen = Robolectric.buildActivity(DeleteAccountMobileActivity.class,
                next(open(next(open(AccountSecurityActivity.class), R.id.layout_delete_bar)), R.id.btn_next)).setup();
        Activity delete = deleteScreen.get();
        type(delete, R.id.edt_mobile, "13800000081");
        type(delete, R.id.edt_password, "secret12");
        click(delete, R.id.btn_next);
        // Confirms in the dialog that follows the validated form.
        find(ShadowDialog.getLatestDialog(), "确定").performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // 确定 sends the code request
        deleteScreen.pause(); // the user leaves before the answer
        // The check screen is started by the answer that arrives after the pause; next idles the
        // looper until it does.
        Activity check = open(next());
        type(check, R.id.edt_verif_code, smsCode());
        click(check, R.id.btn_next);
        // After deletion, the app sends the user to the login screen.
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // Half a second for the final toast to be posted.
        TestSupport.settle(500);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        // Nothing else is started from the check screen after the login screen.
        assertNull(shadowOf(check).getNextStartedActivity());
        // The server no longer holds the account, so account returns null.
        assertNull(account(answer));
        assertFalse(UserSharedPreferencesUtil.getInstance().isLogined());
        assertEquals(0, realm.where(OfflineJSON.class).count());
        realm.close();
    }

    @Test
    public void logInAndRegistrationRefuseEmptyOrMalformedFieldsBeforeAnyRequest() throws Exception {
        // Each refused call checks the toast and that no dialog or screen followed.
        Activity login = open(LoginActivity.class);
        refused(login, R.id.btn_login, "请输入账号");
        type(login, R.id.edt_email, "13800000000");
        refused(login, R.id.btn_login, "请输入密码");
        type(login, R.id.edt_email, "1380000");
        type(login, R.id.edt_password, "secret12");
        refused(login, R.id.btn_login, "请输入正确的手机号或邮箱");
        // No refused attempt stored an account to refill later.
        assertNull(UsageStateUtil.getInstance().getString(UsageStateUtil.keyLogAccount));

        Activity name = open(RegisterCreateAccountActivity.class);
        type(name, R.id.edt_name, "雨");
        // A single-character name is refused.
        refused(name, R.id.btn_next, "请输入名称,2个字以上");
        NewAccount account = new NewAccount();
        account.name = "小雨";
        // A NewAccount with only a name: the info screen requires an avatar first.
        refused(open(RegisterCreateInfoActivity.createIntent(RuntimeEnvironment.getApplication(), account)), R.id.btn_next, "请设置头像");
        // Mobile registration with an incomplete profile finishes during setup and shows a toast.
        assertTrue(open(RegisterMobileActivity.createIntent(RuntimeEnvironment.getApplication(), account)).isFinishing());
        assertEquals("请先完善资料", ShadowToast.getTextOfLatestToast());

        // Fills the rest of the profile so that the registration screens stay open.
        account.avatarFile = "/sdcard/a.jpg";
        account.birthday = 800000000;
        account.country = "中国";
        account.gender = 1;
        Activity mobile = open(RegisterMobileActivity.createIntent(RuntimeEnvironment.getApplication(), account));
        type(mobile, R.id.edt_mobile, "1390000");
        refused(mobile, R.id.btn_next, "请输入正确的手机号");
        type(mobile, R.id.edt_mobile, "13900000000");
        type(mobile, R.id.edt_password, "12345");
        // A 5-character password falls below the registration range of 6 to 21.
        refused(mobile, R.id.btn_next, "密码长度至少6位,不能多于21位");
        Activity email = open(RegisterEmailActivity.createIntent(RuntimeEnvironment.getApplication(), account));
        type(email, R.id.edt_email, "wind@test");
        refused(email, R.id.btn_next, "请输入正确的邮箱");
    }

    @Test
    public void resetSecurityAndDeletionRefuseEmptyOrMalformedFieldsBeforeAnyRequest() throws Exception {
        logIn(newAccount("Ann", 2));
        Activity find = open(FindPasswordByEmailActivity.class);
        type(find, R.id.edt_email, "ann@");
        // "ann@" has no domain, so the find screen refuses it.
        refused(find, R.id.tvNavRight, "请输入正确的邮箱");

        Activity update = open(UpdatePasswordActivity.class);
        refused(update, R.id.btn_submit, "请输入旧密码");
        type(update, R.id.edt_old_password, "secret1");
        refused(update, R.id.btn_submit, "请输入新密码");
        type(update, R.id.edt_password, "1234");
        // The change-password screen has its own rule text, and "1234" has 4 characters.
        refused(update, R.id.btn_submit, "密码长度5~15位");

        Activity bind = open(BindEmailActivity.class);
        type(bind, R.id.edt_email, "ann.test.example");
        refused(bind, R.id.btn_next, "请输入正确的邮箱");

        Activity delete = open(DeleteAccountMobileActivity.class);
        // A ten-digit number starting with 2 is refused as a mobile.
        type(delete, R.id.edt_mobile, "2380000000");
        type(delete, R.id.edt_password, "secret12");
        refused(delete, R.id.btn_next, "请输入正确的手机号");
        type(delete, R.id.edt_mobile, "13800000000");
        type(delete, R.id.edt_password, "12345");
        refused(delete, R.id.btn_next, "密码长度至少6位,不能多于21位");
    }

    /**
     * Path of the cropped avatar that profile records; the mobile registration test compares the
     * uploaded bytes with this file.
     */
    private String avatar;

    /**
     * From the entry screen: the name, then the profile (a gallery picture cropped for the avatar,
     * a birthday, 中国 广东 深圳, 女); answers the registration screen it leads to.
     */
    private Activity profile(String nickname) throws Exception {
        // Entry screen, then register, then the name screen.
        Activity name = open(next(open(EntryActivity.class), R.id.btn_register));
        type(name, R.id.edt_name, nickname);
        Activity info = open(next(name, R.id.btn_next));

        // Storage permission is granted before the gallery option is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(info, R.id.img_avatar);
        tap("相册");
        // The gallery intent is kept so that a result can be delivered for it, as the system would
        // after a pick.
        Intent gallery = next();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A 120×90 bitmap in one colour is saved as a JPEG to give the crop screen a real image
        // file.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Receiving the picked picture starts the crop screen.
        Intent cropping = next();
        Activity crop = open(cropping);
        click(crop, R.id.btn_confirm);
        // The crop screen returns the cropped file's path in the key_cropped_path extra.
        avatar = shadowOf(crop).getResultIntent().getStringExtra("key_cropped_path");
        shadowOf(info).receiveResult(cropping, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        click(info, R.id.edt_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May and the date is 20 May 1995.
        picker.updateDate(1995, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the date's listener runs before the next view is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent regionPick = next(info, R.id.edt_hometown);
        Activity region = open(regionPick);
        // The region list changes after each click, so the view is looked up again and the
        // matching item is clicked, level by level.
        for (String place : new String[]{"中国", "广东", "深圳"}) {
            AdapterView<?> list = region.findViewById(R.id.list_view);
            for (int i = 0; i < list.getCount(); i++) {
                if (place.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
        // Hands the region screen's result code and intent back to the profile screen.
        shadowOf(info).receiveResult(regionPick, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        click(info, R.id.edt_gender);
        tap("女");
        // The profile's next button opens the mobile registration screen.
        return open(next(info, R.id.btn_next));
    }

    private void logInWithNewPassword(Activity reset, String id) throws Exception {
        // The reset is submitted, and the login screen must follow.
        click(reset, R.id.btn_next);
        Activity login = open(next());
        assertEquals("密码已重置，请使用新密码登录", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_password, "newpass1");
        click(login, R.id.btn_login);
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(id, UserSharedPreferencesUtil.getInstance().getUserID());
    }

    /** Another person's account with a mobile, registered straight at the server with an SMS code. */
    private static JSONObject mobileAccount(String areaCode, String number, String password) throws Exception {
        // Requests a code first, so that the log smsCode reads holds a code for this number.
        SMSSDK.getVerificationCode(areaCode, number);
        return http("POST", "/v1/account", null, "mobile", "+" + areaCode + "-" + number, "verify_code", smsCode(),
                "password", CommonUtil.MD5(password), "nickname", "Lee", "gender", 1, "birthday", 631152000,
                "country", "中国", "province", "广东", "city", "深圳");
    }

    /** An account made for a device, without mobile, email or password. */
    private static JSONObject uuidAccount() throws Exception {
        // 16 fixed hex characters follow the nanoTime hex, so substring(3, 14), 11 characters,
        // always exists. Its MD5 with "account/uuid" is sent as uuid_code.
        String uuid = Long.toHexString(System.nanoTime()) + "0123456789abcdef";
        return http("POST", "/v1/account/uuid", null, "uuid", uuid, "uuid_code", CommonUtil.MD5(uuid.substring(3, 14) + "account/uuid"),
                "nickname", "Dev", "gender", 1, "birthday", 631152000, "country", "中国");
    }

    /**
     * Holds the same lock on the server that TestSupport.account takes while it reads the account
     * map.
     */
    private static StandInServer.Account accountWhere(Predicate<StandInServer.Account> test) throws Exception {
        StandInServer server = TestSupport.server();
        synchronized (server) {
            return server.accounts.values().stream().filter(test).findFirst().orElse(null);
        }
    }

    /** The code of the last text message the SMS service sent, as the person reads it. */
    private static String smsCode() throws InterruptedException {
        // Idles first so that pending main-looper work can write its log before the last SMSSDK
        // entry is read for "code is" and its digits.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
        Matcher matcher = Pattern.compile("code is (\\d+)").matcher(logs.get(logs.size() - 1).msg);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    /** Clicking the button shows that toast, and no dialog, request or screen follows. */
    private static void refused(Activity activity, int button, String message) {
        // Clears earlier toasts so that only this click's toast can match.
        ShadowToast.reset();
        click(activity, button);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Waits for the "绑定成功" dialog and taps its "好的". */
    private static void success() throws InterruptedException {
        // Polls until the latest dialog shows the success text, then taps its button.
        waitFor("the success dialog", () -> find(ShadowDialog.getLatestDialog(), "绑定成功") != null);
        tap("好的");
    }

    /**
     * Waits until the latest toast has exactly this text.
     */
    private static void toast(String message) throws InterruptedException {
        waitFor("the toast " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Activity open(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static Activity open(Intent intent) throws Exception {
        // Takes the class from the intent's component and builds it with that intent, so that its
        // extras reach the screen.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Clicks the view and answers the screen it starts. */
    private static Intent next(Activity activity, int id) throws InterruptedException {
        click(activity, id);
        return next();
    }

    /** The next screen started, while the clock and the network run. */
    private static Intent next() throws InterruptedException {
        // Fails after 20 seconds; idleFor moves the looper clock ahead by 50 ms per pass, so
        // delayed posts also run.
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no screen was started");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return next;
    }

    private static void click(Activity activity, int id) {
        // Idles after the click so that work the click posted runs before the next step.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the item at that position in the latest list dialog. */
    private static void pick(int position) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        // Idles so that the item's listener runs and the dialog's effects follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(String text) {
        // Clicks the view whose text matches in the latest dialog, then idles.
        find(ShadowDialog.getLatestDialog(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Dialog dialog, String text) {
        // Null when there is no dialog or it is no longer showing, which lets success poll for it.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // A depth-first search; the first TextView with exactly this text wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns 0 or -1, appending each filled part of the buffer.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
