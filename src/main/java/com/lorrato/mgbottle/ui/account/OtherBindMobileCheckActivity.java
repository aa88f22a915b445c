/*
 * A screen where the user enters an SMS verification code to bind a mobile number to the account.
 * Callers build the launch intent with createIntent, and onCreate reads the number, area code and
 * password back from it. On launch the views are wired up and a 60-second countdown starts.
 * Submitting sends "+area-mobile", the code and the password to AccountAPI.bindMobile; success
 * shows a dialog, sends a close broadcast and finishes. Resending is refused until the countdown
 * has nearly run out, then goes through the SMSSDK event handler. The field seconds is shared by
 * the timer, the resend check and afterSendCode, and every UI change is posted to the UI thread.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class OtherBindMobileCheckActivity extends BaseActivity {
    /**
     * Extra keys written by createIntent and read back in onCreate, so the two must stay in step.
     */
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_PASSWORD = "key_password";
    private static final String KEY_AREA_CODE = "key_area_code";

    private EditText edtVerifCode;
    private Button btnNext;
    private TextView tvResentCode;

    /**
     * Null until the first resend calls initMob, so onResume and onPause do nothing before then.
     */
    EventHandler eh;
    private String mobile;
    private String password;
    private String areaCode;
    private Timer timer;
    /**
     * Seconds left before a resend is allowed; the timer decrements it and resendAction reads it.
     */
    private int seconds = 60;
    /**
     * Replaced by each submit or resend; afterSendCode dismisses whichever one was created last.
     */
    private LoadingProgress loginLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_mobile_check);
        Intent intent = getIntent();
        mobile = intent.getStringExtra(KEY_MOBILE);
        password = intent.getStringExtra(KEY_PASSWORD);
        areaCode = intent.getStringExtra(KEY_AREA_CODE);
        initComponent();
        bindEvent();

        // The countdown starts at once, so the resend link stays blocked for the first minute.
        startCountDown();
    }

    /**
     * Puts the three values under the keys that onCreate reads; a missing extra becomes null in
     * onCreate and is later concatenated as the text "null".
     */
    public static Intent createIntent(Context context, String mobile, String areaCode, String password) {
        Intent intent = new Intent(context, OtherBindMobileCheckActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        intent.putExtra(KEY_PASSWORD, password);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        edtVerifCode = findViewById(R.id.edt_verif_code);
        btnNext = findViewById(R.id.btn_next);
        tvResentCode = findViewById(R.id.tv_resent_code);
        // The field starts empty, so this leaves the button disabled and dimmed.
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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

    /**
     * Each call builds a new handler. Only RESULT_COMPLETE leads into the event checks, and only
     * EVENT_GET_VERIFICATION_CODE in that path calls afterSendCode(true). Any other result calls
     * afterSendCode(false), whatever the event was.
     */
    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {

            @Override
            public void afterEvent(int event, int result, Object data) {
                String log = "";
                if (data != null) {
                    log = data.toString();
                }
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + log);
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        LogUtil.d(TAG, "获取验证码成功");
                        afterSendCode(true);
                    } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        LogUtil.d(TAG, "提交验证成功");
                    }
                } else {
                    afterSendCode(false);
                }
            }

        };
        // Clearing every handler first means repeated resends leave only the newest handler
        // registered, so one SMS result never triggers afterSendCode twice.
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the handler while the screen is visible; it is removed in onPause, so SDK
        // events that arrive while paused are not handled here.
        if (eh != null) {
            SMSSDK.registerEventHandler(eh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }
    }

    private void submitAction() {
        // The button is disabled before the request, so a second tap cannot send a duplicate bind;
        // only onFailure turns it back on.
        final String verificationCode = edtVerifCode.getText().toString().trim();
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loginLoading = new LoadingProgress(context, "");
        loginLoading.setCancelable(false);
        loginLoading.show();
        // The number is sent as "+" plus area code, a hyphen and then the mobile, so area code
        // "86" and mobile "5550100" give "+86-5550100".
        AccountAPI.bindMobile("+" + areaCode + "-" + mobile, verificationCode, password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                // The callback can arrive after the screen is gone, so UI work is skipped in that
                // case.
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1.0f);
                        btnNext.setEnabled(true);
                        loginLoading.dismiss();
                        String errMsg;
                        // Four server error codes get their own messages, and every other code
                        // falls to the generic default message.
                        switch (error.errorCode) {
                            case 4001020:
                                errMsg = "抱歉，该手机号已经被注册";
                                break;
                            case 4001030:
                                errMsg = "抱歉，手机号或区号不正确";
                                break;
                            case 4001040:
                                errMsg = "抱歉，验证码不正确";
                                break;
                            case 4002010:
                                errMsg = "抱歉, 已经绑定过了,不能重复绑定";
                                break;
                            default:
                                errMsg = "抱歉，网络异常或该账号已被注册";
                        }
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject result) {
                // The profile sync runs before the destroyed check, so it still happens when the
                // screen has already closed.
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLoading.dismiss();
                        new AlertDialog.Builder(context).setMessage("绑定成功").setCancelable(false).setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Other screens listening for this action can close themselves;
                                // this screen then finishes once the dialog is acknowledged.
                                sendBroadcast(new Intent(OtherBindMobileActivity.BROADCAST_CLOSE));
                                finish();
                            }
                        }).show();
                    }
                });
            }
        });
    }

    private void resendAction() {
        // Does nothing while more than one second remains, which blocks resends during the
        // countdown.
        if (this.seconds > 1) {
            return;
        }
        loginLoading = new LoadingProgress(context, "");
        loginLoading.show();
        initMob();
        // The handler is created on the UI thread, so the code request runs there 500 ms later,
        // after initMob has initialised the SDK and registered the handler.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SMSSDK.getVerificationCode(areaCode, mobile);
            }
        }.sendEmptyMessageDelayed(0, 500);

    }

    private void startCountDown() {
        // Reset to 60 here because the resend path reuses this method after the earlier timer
        // reached zero.
        seconds = 60;
        // A resend at the last second starts the count again, so the old timer ends here.
        if (timer != null) {
            timer.cancel();
        }
        //Timer定时器对象
        timer = new Timer();
        // Counts down once per second, starting after one second
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activityDestroyed()) {
                    timer.cancel();
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, the first tick turns 60 into 59 and shows it in the resend
                        // text. After 60 ticks the value reaches 0, the timer is cancelled and the
                        // resend prompt replaces the count.
                        seconds--;
                        String str = getResources().getString(R.string.resend_tips, "" + seconds);
                        tvResentCode.setText(str);
                        if (seconds < 1) {
                            timer.cancel();
                            tvResentCode.setText("还未收到？点我重新发送验证码");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Called from the SMSSDK callback thread, so the dialog and toast work is posted to the UI
     * thread.
     */
    private void afterSendCode(final boolean isSuccess) {
        if (activityDestroyed()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginLoading != null) {
                    loginLoading.dismiss();
                }
                if (isSuccess) {
                    // A successful send starts a new Timer and resets the count to 60, which
                    // blocks resends again.
                    startCountDown();
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Enables the button only for a trimmed length of 4 to 8 characters, so "123" disables it and
     * "12345" enables it. The method returns the same decision it applies to the button.
     */
    private boolean checkEnable() {
        int length = edtVerifCode.getText().toString().trim().length();
        if (length > 3 && length < 9) {
            btnNext.setEnabled(true);
            btnNext.setAlpha(1.0f);
            return true;
        } else {
            btnNext.setEnabled(false);
            btnNext.setAlpha(0.5f);
            return false;
        }
    }
}
