/*
 * Handles the reset step for both channels, chosen by byEmail: the email is set, or else the
 * mobile and area code are. onCreate reads the extras, fills the tip and wires both fields to one
 * length check. Submitting locks the button behind a non-cancelable loading dialog and sends one
 * shared callback to either the email or the mobile reset request. On success the account is saved
 * as the last login account, so the login screen can fill it in. The resend path also splits by
 * channel, between the SMS SDK in CodeCheckActivity and the server's auth-code request. Both
 * report through afterSendCode.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.OthersAPI;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import org.json.JSONObject;

/**
 * Second step of finding a password: the code sent by FindPasswordByEmailActivity (an email auth
 * code) or FindPasswordByMobileActivity (an SMS code) and a new password. On success the login
 * screen opens again, filled with this account, for a login with the new password. The resend
 * link unlocks after a 60-second countdown.
 */
public class FindPasswordResetActivity extends CodeCheckActivity {
    /**
     * Extra names shared by both createIntent overloads and read in onCreate.
     */
    private static final String KEY_EMAIL = "key_email";
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_AREA_CODE = "key_area_code";

    private EditText edtVerifCode;
    private EditText edtPassword;
    private Button btnNext;

    /**
     * Either email, or mobile with areaCode (without "+"), is set.
     */
    private String email;
    private String mobile;
    private String areaCode;

    /**
     * Only the email extra is set, so byEmail is true for this screen.
     */
    public static Intent createIntent(Context context, String email) {
        Intent intent = new Intent(context, FindPasswordResetActivity.class);
        intent.putExtra(KEY_EMAIL, email);
        return intent;
    }

    /**
     * Without an email extra, getStringExtra returns null for it and byEmail is false, so the
     * mobile channel is used.
     */
    public static Intent createIntent(Context context, String mobile, String areaCode) {
        Intent intent = new Intent(context, FindPasswordResetActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_find_password_reset);
        email = getIntent().getStringExtra(KEY_EMAIL);
        mobile = getIntent().getStringExtra(KEY_MOBILE);
        areaCode = getIntent().getStringExtra(KEY_AREA_CODE);

        initComponent();
        bindEvent();
        initResend((TextView) findViewById(R.id.tv_resent_code));
    }

    /**
     * This one test picks the channel for the tip, the reset request, the saved login account and
     * the resend. An empty email counts as the mobile channel.
     */
    private boolean byEmail() {
        return !TextUtils.isEmpty(email);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("重置密码");

        // For example, area code "86" and mobile "12345678" give "(+86)12345678".
        String to = byEmail() ? email : "(+" + areaCode + ")" + mobile;
        ((TextView) findViewById(R.id.tv_tips)).setText("验证码已发送至 " + to);
        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnNext = (Button) findViewById(R.id.btn_next);
        // Run once so the button starts disabled while both fields are empty.
        checkEnable();
    }

    private void bindEvent() {
        // One watcher is shared by both fields, so an edit in either re-checks both lengths
        // together.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEnable();
            }
        };
        edtVerifCode.addTextChangedListener(watcher);
        edtPassword.addTextChangedListener(watcher);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAction();
            }
        });
    }

    private void submitAction() {
        String verifCode = edtVerifCode.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        // The button is locked until onFailure re-enables it, which blocks a second reset request.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        // Built once and passed to whichever reset request runs. It checks activityDestroyed and
        // then posts its view work to the main thread.
        ApiRequest.RequestCallback callback = new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1f);
                        btnNext.setEnabled(true);
                        loadingProgress.dismiss();
                        String msg;
                        // Known codes get their own toast, 404 meaning no such account. Anything
                        // else uses the http_failure string.
                        switch (error.errorCode) {
                            case 4001030:
                                msg = "抱歉，手机号或区号不正确";
                                break;
                            case 4001040:
                                msg = "抱歉，验证码不正确";
                                break;
                            case 404:
                                msg = "抱歉，账号不存在";
                                break;
                            default:
                                msg = getString(R.string.http_failure);
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject result) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // The application context keeps the toast usable after this activity
                        // finishes just below.
                        Toast.makeText(getApplicationContext(), "密码已重置，请使用新密码登录", Toast.LENGTH_SHORT).show();
                        // The login screen fills its account field from the last login account.
                        UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount,
                                byEmail() ? "email:" + email : "mobile:" + mobile + ":" + areaCode);
                        // The saved value takes the form "email:<address>" or
                        // "mobile:<number>:<areaCode>", for example "mobile:12345678:86".
                        Intent intent = new Intent(context, LoginActivity.class);
                        // CLEAR_TOP closes any screens above an existing login screen in the task,
                        // the find-password steps among them, instead of stacking a second login
                        // screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        };

        // Email resets send the address as it is. Mobile resets send "+areaCode-mobile", for
        // example "+86-12345678".
        if (byEmail()) {
            AccountAPI.resetPasswordByEmail(email, verifCode, password, callback);
        } else {
            AccountAPI.resetPasswordByMobile("+" + areaCode + "-" + mobile, verifCode, password, callback);
        }
    }

    @Override
    protected void sendCodeAgain() {
        // Mobile resends go through the SMS SDK in the base class. Email resends ask the server
        // for a new auth code with the purpose "findpassword".
        if (!byEmail()) {
            sendSmsCode(areaCode, mobile);
            return;
        }
        OthersAPI.sendAuthCode(email, "", "findpassword", new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                afterSendCode(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                afterSendCode(true);
            }
        });
    }

    @Override
    protected String sendFailedMessage() {
        // The base class shows this text as a long toast when a resend fails.
        return "发送验证码失败，请检查账号或网络连接";
    }

    /**
     * A code of 4 to 8 characters and a password of 6 to 20.
     */
    private void checkEnable() {
        int codeLength = edtVerifCode.getText().toString().trim().length();
        int passwordLength = edtPassword.getText().toString().trim().length();
        // The code must be 4 to 8 characters and the password 6 to 20, both trimmed. "1234" with
        // "abc123" enables the button, but a 21-character password disables it.
        boolean enable = codeLength > 3 && codeLength < 9 && passwordLength > 5 && passwordLength < 21;
        btnNext.setEnabled(enable);
        btnNext.setAlpha(enable ? 1f : 0.5f);
    }
}
