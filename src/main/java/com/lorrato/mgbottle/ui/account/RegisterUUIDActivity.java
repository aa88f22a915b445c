/*
 * Creates an account tied to the device UUID instead of a phone number, as soon as the screen
 * opens. The profile passed in the intent is checked first, and the screen closes if anything is
 * missing; otherwise register posts the profile with the UUID. If the server reports that the
 * account already exists, the same UUID is used to log in. Either way, a successful result is
 * saved and the app is restarted from the splash screen. After a failure, both the nav-bar retry
 * button and the tips text call register again.
 */
package com.lorrato.mgbottle.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppHelper;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.CommonUtil;

import java.util.HashMap;

public class RegisterUUIDActivity extends BaseActivity {
    private TextView tvTips;
    private NewAccount account;
    private LoadingProgress loginLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_uuid);
        Intent intent = getIntent();
        // Without this extra, account stays null and the check below closes the screen.
        if(intent.hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount)intent.getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }
        // Rejects a missing account or any empty required field before any view is set up.
        // Birthday 1l and gender 0 count as not filled in, and hometown is checked as the value
        // combined by AppUtil.hometown rather than part by part.
        if(account == null ||
                TextUtils.isEmpty(account.avatarFile) ||
                TextUtils.isEmpty(account.name) ||
                account.birthday == 1l ||
                TextUtils.isEmpty(AppUtil.hometown(account.country, account.province, account.city)) ||
                account.gender == 0) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            // Returns before initComponent, so no listener or request is ever set up for an
            // incomplete profile.
            return ;
        }

        initComponent();
        bindEvent();
        register();
    }

    public static Intent createIntent(Context context, NewAccount account) {
        Intent intent = new Intent(context, RegisterUUIDActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavRight.setText("重试");
        // The retry control starts disabled and is enabled only when a registration attempt fails.
        setNavRightEnable(false);
        tvTips = (TextView)findViewById(R.id.tv_tips);
    }

    private void bindEvent() {
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // The tips text doubles as a retry control, matching the "registration failed, please
        // retry" text set on failure.
        tvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        tvTips.setText("正在创建账号...");
        // A new dialog is created per attempt, so a retry replaces the reference and the callbacks
        // dismiss the latest one.
        loginLoading = new LoadingProgress(context, "正在创建账号");
        loginLoading.setCancelable(false);
        loginLoading.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("nickname", account.name);
        // Gender and birthday are sent as strings here, while the mobile screen passes them as
        // stored.
        params.put("gender", account.gender+"");
        params.put("birthday", account.birthday +"");
        params.put("country", account.country);
        params.put("province", account.province);
        params.put("city", account.city);
        // CommonUtil.getUUID supplies the identity; login makes the same call, so both requests
        // use one UUID.
        AccountAPI.registerByUUID(CommonUtil.getUUID(context), params, new ResultCallback<LoginUser>() {
            @Override
            public void onFailure(final RequestError error) {
                if(activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNavRightEnable(true);
                        String errorMsg = "抱歉，网络异常或该账号已被注册";
                        switch (error.errorCode) {
                            // Code 4001020 hands over to login. The return skips the dismiss and
                            // toast below, leaving the dialog up until login finishes.
                            case 4001020: {
                                //登陆操作
                                login();
                                return;
                            }
                            case 4001040: {
                                errorMsg = "抱歉，验证码不正确";
                                break;
                            }
                            case 4001030: {
                                errorMsg = "抱歉，邮箱格式不正确";
                                break;
                            }
                        }
                        loginLoading.dismiss();
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                        // Tells the user that tapping the tips text retries.
                        tvTips.setText("注册失败,请重试");
                    }
                });
            }

            @Override
            public void onCompletion(final LoginUser loginUser) {
                if(activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The login result is saved before the avatar upload, and registration
                        // finishes whether the upload succeeds or fails.
                        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);
                        UserAPI.updateAvatarByOSS(account.avatarFile, new ResultCallback<String>() {
                            @Override
                            public void onFailure(RequestError error) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }

                            @Override
                            public void onCompletion(String avatarUrl) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Dismisses the dialog from register, then resets the app and relaunches the splash screen
     * with CLEAR_TASK and NEW_TASK so no earlier screen remains in the task.
     */
    private void finishRegister() {
        loginLoading.dismiss();
        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
        MyApplication.getApplication().reset();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void login() {
        //登陆操作
        AccountAPI.loginByUUID(CommonUtil.getUUID(context), new ResultCallback<LoginUser>() {
            @Override
            public void onFailure(RequestError error) {
                if(activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLoading.dismiss();
                        Toast.makeText(context, "出错了", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCompletion(final LoginUser loginUser) {
                if(activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A successful login is saved and finished the same way as a new
                        // registration, but without an avatar upload.
                        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);
                        finishRegister();
                    }
                });
            }
        });
    }
}
