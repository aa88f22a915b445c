package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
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
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import org.json.JSONObject;

/**
 * Second step of binding a mobile to the logged-in account: the SMS code that BindMobileActivity
 * had sent. The number is bound without a password (the account keeps its own); on success the
 * user info is synced and BindMobileActivity.BROADCAST_CLOSE closes the first step. The resend link
 * unlocks after a 60-second countdown.
 */
public class BindMobileCheckActivity extends BaseActivity {
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_AREA_CODE = "key_area_code";

    private EditText edtVerifCode;
    private Button btnNext;
    private TextView tvResentCode;
    private LoadingProgress loadingProgress;

    private String mobile;
    /**
     * Without "+", e.g. "86".
     */
    private String areaCode;

    EventHandler eh;
    private final Handler handler = new Handler();
    private int seconds;

    public static Intent createIntent(Context context, String mobile, String areaCode) {
        Intent intent = new Intent(context, BindMobileCheckActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_bind_mobile_check);
        mobile = getIntent().getStringExtra(KEY_MOBILE);
        areaCode = getIntent().getStringExtra(KEY_AREA_CODE);

        initComponent();
        bindEvent();
        startCountDown();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        ((TextView) findViewById(R.id.tv_tips)).setText("验证码已发送至 (+" + areaCode + ")" + mobile);
        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvResentCode = (TextView) findViewById(R.id.tv_resent_code);
        checkEnable();
    }

    private void bindEvent() {
        edtVerifCode.addTextChangedListener(new TextWatcher() {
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
        });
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
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loadingProgress = new LoadingProgress(context, "正在绑定");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        // No password: the account already has one, and bindMobile leaves it as it is.
        AccountAPI.bindMobile("+" + areaCode + "-" + mobile, verifCode, "", new ApiRequest.RequestCallback() {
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
                            case 4001020:
                                msg = "抱歉，该手机号已经被注册";
                                break;
                            case 4001030:
                                msg = "抱歉，手机号或区号不正确";
                                break;
                            case 4001040:
                                msg = "抱歉，验证码不正确";
                                break;
                            case 4002010:
                                msg = "抱歉, 已经绑定过了,不能重复绑定";
                                break;
                            default:
                                msg = "抱歉，网络异常或该账号已被注册";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject result) {
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        new AlertDialog.Builder(context).setMessage("绑定成功").setCancelable(false)
                                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendBroadcast(new Intent(BindMobileActivity.BROADCAST_CLOSE));
                                        finish();
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    private void resendAction() {
        if (seconds > 0) return;

        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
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
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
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
     * The code is 4 to 8 characters.
     */
    private void checkEnable() {
        int length = edtVerifCode.getText().toString().trim().length();
        boolean enable = length > 3 && length < 9;
        btnNext.setEnabled(enable);
        btnNext.setAlpha(enable ? 1f : 0.5f);
    }
}
