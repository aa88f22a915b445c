package com.lorrato.mgbottle.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.OthersAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import org.json.JSONObject;

/**
 * Second step of finding a password: the code sent by FindPasswordByEmailActivity (an email auth
 * code) or FindPasswordByMobileActivity (an SMS code) and a new password. On success the login
 * screen opens again, filled with this account, for a login with the new password. The resend
 * link unlocks after a 60-second countdown.
 */
public class FindPasswordResetActivity extends BaseActivity {
    private static final String KEY_EMAIL = "key_email";
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_AREA_CODE = "key_area_code";

    private EditText edtVerifCode;
    private EditText edtPassword;
    private Button btnNext;
    private TextView tvResentCode;
    private LoadingProgress loadingProgress;

    /**
     * Either email, or mobile with areaCode (without "+"), is set.
     */
    private String email;
    private String mobile;
    private String areaCode;

    EventHandler eh;
    private final Handler handler = new Handler();
    private int seconds;

    public static Intent createIntent(Context context, String email) {
        Intent intent = new Intent(context, FindPasswordResetActivity.class);
        intent.putExtra(KEY_EMAIL, email);
        return intent;
    }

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
        startCountDown();
    }

    private boolean byEmail() {
        return !TextUtils.isEmpty(email);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("重置密码");

        String to = byEmail() ? email : "(+" + areaCode + ")" + mobile;
        ((TextView) findViewById(R.id.tv_tips)).setText("验证码已发送至 " + to);
        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvResentCode = (TextView) findViewById(R.id.tv_resent_code);
        checkEnable();
    }

    private void bindEvent() {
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
        tvResentCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendAction();
            }
        });
    }

    private void submitAction() {
        String verifCode = edtVerifCode.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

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
                        Toast.makeText(getApplicationContext(), "密码已重置，请使用新密码登录", Toast.LENGTH_SHORT).show();
                        // The login screen fills its account field from the last login account.
                        UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount,
                                byEmail() ? "email:" + email : "mobile:" + mobile + ":" + areaCode);
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        };

        if (byEmail()) {
            AccountAPI.resetPasswordByEmail(email, verifCode, password, callback);
        } else {
            AccountAPI.resetPasswordByMobile("+" + areaCode + "-" + mobile, verifCode, password, callback);
        }
    }

    private void resendAction() {
        if (seconds > 0) return;

        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
        if (byEmail()) {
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
            return;
        }

        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        if (eh == null) {
            eh = new EventHandler() {
                @Override
                public void afterEvent(int event, int result, Object data) {
                    LogUtil.d(TAG, "SMSSDK afterEvent, event: " + event + ", result: " + result);
                    if (result != SMSSDK.RESULT_COMPLETE) {
                        afterSendCode(false);
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        afterSendCode(true);
                    }
                }
            };
            SMSSDK.registerEventHandler(eh);
        }
        SMSSDK.getVerificationCode(areaCode, mobile);
    }

    private void afterSendCode(final boolean success) {
        if (activityDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingProgress != null) loadingProgress.dismiss();
                if (success) {
                    startCountDown();
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查账号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eh != null) SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null) SMSSDK.unregisterEventHandler(eh);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    private void startCountDown() {
        seconds = 60;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    /**
     * One second of the countdown on the main thread; at 0 the link offers a resend.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds--;
            if (seconds > 0) {
                tvResentCode.setText(getString(R.string.resend_tips, "" + seconds));
                handler.postDelayed(this, 1000);
            } else {
                tvResentCode.setText("还未收到？点我重新发送验证码");
            }
        }
    };

    /**
     * A code of 4 to 8 characters and a password of 6 to 20.
     */
    private void checkEnable() {
        int codeLength = edtVerifCode.getText().toString().trim().length();
        int passwordLength = edtPassword.getText().toString().trim().length();
        boolean enable = codeLength > 3 && codeLength < 9 && passwordLength > 5 && passwordLength < 21;
        btnNext.setEnabled(enable);
        btnNext.setAlpha(enable ? 1f : 0.5f);
    }
}
