/*
 * Final registration step for an email sign-in: it takes a NewAccount whose profile is already
 * complete, validates an email and password, and calls AccountAPI.registerByEmail with the profile
 * fields. On success it saves the returned login, uploads the avatar separately, then restarts the
 * app from the splash screen whatever the upload's outcome. Failures re-enable the form and map
 * known error codes to messages. AppUtil.regOrder() decides whether the switch-to-mobile link and
 * the skip (UUID) button are offered.
 */
package com.lorrato.mgbottle.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppHelper;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.ValidateUtil;

import java.util.HashMap;

public class RegisterEmailActivity extends BaseActivity {

    private Button btnNext;
    private EditText edtEmail;
    private EditText edtPassword;
    private String email;
    private String password;
    /**
     * Arrives complete from RegisterCreateInfoActivity; its profile fields are sent in the
     * request, and its avatarFile is uploaded only after the account exists.
     */
    private NewAccount account;
    private LoadingProgress loginLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_email);
        Intent intent = getIntent();
        if (intent.hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount) getIntent().getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }
        // Repeats the previous screen's checks, using the same markers (birthday 1, gender 0), so
        // an incomplete account opened here directly closes at once.
        if (account == null || TextUtils.isEmpty(account.avatarFile) || TextUtils.isEmpty(account.name)
                || account.birthday == 1 || TextUtils.isEmpty(AppUtil.hometown(account.country, account.province, account.city))
                || account.gender == 0) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initComponent();
        bindEvent();
    }

    public static Intent createIntent(Context context, NewAccount account) {
        Intent intent = new Intent(context, RegisterEmailActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("设置账号");
        tvNavRight.setText("跳过");
        edtEmail = (EditText) findViewById(R.id.edt_email);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnNext = (Button) findViewById(R.id.btn_next);

        View tvRegisterMobile = findViewById(R.id.tv_register_mobile);

        // The mobile link is shown only if "mobile" is in the registration order, and the skip
        // button only if "uuid" is.
        String[] regOrder = AppUtil.regOrder();
        boolean hasMobile = false;
        boolean hasUuid = false;
        for (String s : regOrder) {
            if ("mobile".equals(s)) {
                hasMobile = true;
            }
            if ("uuid".equals(s)) {
                hasUuid = true;
            }
        }

        if (hasMobile) {
            tvRegisterMobile.setVisibility(View.VISIBLE);
        } else {
            tvRegisterMobile.setVisibility(View.GONE);
        }

        if (!hasUuid) {
            tvNavRight.setVisibility(View.GONE);
        }
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                checkEnable();
            }
        });

        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                checkEnable();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });

        findViewById(R.id.tv_register_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to mobile registration finishes this screen, unlike the skip button
                // below, which leaves it on the back stack.
                startActivity(RegisterMobileActivity.createIntent(context, account));
                finish();
            }
        });

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(RegisterUUIDActivity.createIntent(context, account));
            }
        });
    }

    /**
     * Email is checked before the password, so a user with both wrong sees only the email toast.
     */
    private void nextAction() {
        if (!checkEmail()) {
            return;
        }

        if (!checkPassword()) {
            return;
        }

        if (!checkEnable()) {
            return;
        }
        email = edtEmail.getText().toString().trim();
        password = edtPassword.getText().toString().trim();
        // The button is disabled and a non-cancelable progress dialog is shown so the request
        // cannot be sent twice; every callback path below undoes both.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loginLoading = new LoadingProgress(context, "正在创建账号");
        loginLoading.setCancelable(false);
        loginLoading.show();

        // Profile fields travel as extra parameters next to email and password; the avatar is not
        // in this map and is uploaded after registration.
        HashMap<String, Object> map = new HashMap<>();

        map.put("nickname", account.name);
        map.put("gender", account.gender);
        map.put("birthday", account.birthday);
        map.put("country", account.country);
        map.put("province", account.province);
        map.put("city", account.city);

        AccountAPI.registerByEmail(email, password, map, new ResultCallback<LoginUser>() {
            @Override
            public void onFailure(final RequestError error) {
                // Views are touched only on the UI thread and only while the activity is still
                // alive; after destruction the result is dropped.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1.0f);
                        btnNext.setEnabled(true);
                        loginLoading.dismiss();

                        String message;
                        // Known server codes get their own message; any other code, including
                        // network failures, falls to the generic default.
                        switch (error.errorCode) {
                            case 4001020:
                                message = "抱歉，该邮箱已经被注册";
                                break;
                            case 4001030:
                                message = "抱歉，邮箱格式不正确";
                                break;
                            case 4001040:
                                message = "抱歉，验证码不正确";
                                break;
                            default:
                                message = "抱歉，网络异常或该账号已被注册";

                        }
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCompletion(final LoginUser loginUser) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new login's token and user info are saved before the avatar upload
                        // is started.
                        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);

                        // Both outcomes of the upload call finishRegister, so a failed avatar
                        // upload does not stop the registration from completing.
                        UserAPI.updateAvatarByOSS(account.avatarFile, new ResultCallback<String>() {
                            @Override
                            public void onFailure(RequestError e) {
                                if (activityDestroyed()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }

                            @Override
                            public void onCompletion(String s) {
                                if (activityDestroyed()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }
                        });

                        // Records which account was used, stored as an "email:" prefix followed by
                        // the trimmed address.
                        String accountString = "email:" + email;
                        UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount, accountString);
                    }
                });
            }
        });
    }

    /**
     * Applies the same rules as checkEmail and checkPassword combined, but without showing any
     * toast.
     */
    private boolean checkEnable() {
        String email = edtEmail.getText().toString().trim();
        int passwordLength = edtPassword.getText().toString().trim().length();
        return passwordLength > 5 && passwordLength < 21 && ValidateUtil.isEmail(email);
    }

    private boolean checkEmail() {
        String email = edtEmail.getText().toString().trim();
        boolean validated = ValidateUtil.isEmail(email);
        if (!validated) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
        }
        return validated;
    }

    private boolean checkPassword() {
        int length = edtPassword.getText().toString().trim().length();
        // After trimming, the password must be 6 to 20 characters long: for example, 5 characters
        // is rejected and 20 is accepted.
        boolean validated = length > 5 && length < 21;
        if (!validated) {
            Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }
        return validated;
    }

    /**
     * Called only after a successful registration, once the avatar upload has either completed or
     * failed.
     */
    private void finishRegister() {
        btnNext.setAlpha(1.0f);
        btnNext.setEnabled(true);
        loginLoading.dismiss();
        // Uses the application context because the task holding this activity is cleared right
        // after.
        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
        MyApplication.getApplication().reset();
        Intent intent = new Intent(context, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every registration screen from the back stack,
        // so the splash screen starts fresh with the saved login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
