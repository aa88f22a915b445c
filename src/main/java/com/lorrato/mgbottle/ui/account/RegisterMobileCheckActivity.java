/*
 * Verifies a phone number and completes sign-up with it. The screen receives the profile, number,
 * area code and password from the previous step, lets the user type the texted code, and sends
 * everything in one registration request. A one-second timer counts down from 60 and gates the
 * resend link. Resending goes through the SMS SDK, whose event handler reports back into
 * afterSendCode, which restarts the countdown on success. After a successful registration the
 * login result is saved and the avatar is uploaded, and whatever the upload outcome the app is
 * reset and relaunched from the splash screen.
 */
package com.lorrato.mgbottle.ui.account;

import android.content.Context;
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

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppHelper;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterMobileCheckActivity extends BaseActivity {
    /**
     * Extra keys shared by createIntent and onCreate. The new account goes under
     * NewAccount.KEY_NEW_ACCOUNT, as on the other registration screens.
     */
    private final static String KEY_MOBILE = "key_mobile";
    private final static String KEY_AREA_CODE = "key_area_code";
    private final static String KEY_PASSWORD = "key_password";

    private EditText edtVerifCode;
    private Button btnNext;
    private TextView tvResentCode;

    /**
     * Replaced by each submit or resend. Callbacks dismiss whichever instance is current when they
     * run.
     */
    private LoadingProgress loginLoading;
    private Timer timer;
    /**
     * Seconds left before a resend is allowed. It starts at 60, is counted down on the UI thread
     * by startCountDown, and is checked by resendAction, which accepts a tap only once it is 1 or
     * lower.
     */
    private int seconds = 60;

    private NewAccount account;
    private String mobile;
    private String password;
    private String areaCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_mobile_check);
        Intent intent = getIntent();
        account = (NewAccount)intent.getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        mobile = intent.getStringExtra(KEY_MOBILE);
        password = intent.getStringExtra(KEY_PASSWORD);
        areaCode = intent.getStringExtra(KEY_AREA_CODE);

        initComponent();
        bindEvent();
        // The countdown starts as soon as the screen opens, so the first resend becomes possible
        // only after about 60 seconds.
        startCountDown();
    }

    /**
     * Builds the launch intent for this screen. The account travels as a Serializable extra;
     * mobile and areaCode are later joined into "+areaCode-mobile" for the request.
     */
    public static Intent createIntent(Context context, NewAccount account, String mobile, String areaCode , String password) {
        Intent intent = new Intent(context, RegisterMobileCheckActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        intent.putExtra(KEY_PASSWORD, password);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        edtVerifCode = (EditText)findViewById(R.id.edt_verif_code);
        btnNext = (Button)findViewById(R.id.btn_next);
        tvResentCode = (TextView)findViewById(R.id.tv_resent_code);

        // With the field still empty, this leaves the submit button disabled until 4 to 8
        // characters are entered.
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
                // Re-evaluated after every edit, so the button always reflects the current code
                // length.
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
     * Stays null until the first resend calls initMob, so the onResume and onPause hooks do
     * nothing before then.
     */
    EventHandler eh;
    private void initMob() {
        // 启动sdk
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                String dataStr = data != null ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: "+dataStr);
                // Any result other than RESULT_COMPLETE counts as a failed send, whatever the event,
                // and leads to the failure toast. On success only EVENT_GET_VERIFICATION_CODE
                // changes state; the other events are just logged.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    //回调完成
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        //提交验证码成功
                        LogUtil.d(TAG, "提交验证成功");

                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //获取验证码成功
                        LogUtil.d(TAG, "获取验证码成功");
                        afterSendCode(true);
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        //返回支持发送验证码的国家列表
                        LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                    }
                } else {
                    afterSendCode(false);
                }
            }
        };
        //注册回调监听接口
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eh != null) {
            // Pairs with onPause: the handler is registered only while the screen is in the
            // foreground, so SMS results that arrive while it is paused are not seen here.
            SMSSDK.registerEventHandler(eh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }
    }

    private void submitAction() {
        String verifCode = edtVerifCode.getText().toString().trim();
        // The button stays disabled during the request; only the failure path and finishRegister
        // turn it back on.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);

        loginLoading = new LoadingProgress(context, "");
        loginLoading.setCancelable(false);
        loginLoading.show();

        // Formats the number as plus, area code, dash, number: area code "86" and mobile "123456"
        // give "+86-123456".
        String fullMobile = "+"+areaCode+"-"+mobile;
        HashMap<String, Object> params = new HashMap<>();
        // Profile values are passed as stored in NewAccount; the UUID screen sends gender and
        // birthday as strings instead.
        params.put("nickname", account.name);
        params.put("gender", account.gender);
        params.put("birthday", account.birthday);
        params.put("country", account.country);
        params.put("province", account.province);
        params.put("city", account.city);

        AccountAPI.registerByMobile(fullMobile, verifCode, password, params, new ResultCallback<LoginUser>() {
            @Override
            public void onFailure(final RequestError error) {
                // Each callback checks activityDestroyed before posting to the UI thread, so views
                // of a destroyed screen are not touched.
                if(activityDestroyed())
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1f);
                        btnNext.setEnabled(true);
                        loginLoading.dismiss();

                        String errorMsg = "抱歉，网络异常或该账号已被注册";
                        // Known server codes get a specific message; any other code keeps the
                        // default "network error or already registered" message.
                        switch (error.errorCode) {
                            case 4001040: {
                                errorMsg = "抱歉，验证码不正确";
                               break;
                            }
                            case 4001020: {
                                errorMsg = "抱歉，该手机号已经被注册";
                                break;
                            }
                            case 4001030: {
                                errorMsg = "抱歉，手机号或区号不正确";
                                break;
                            }
                        }
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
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
                        // The login result is saved first, then the avatar is uploaded.
                        // Registration finishes whether the upload fails or succeeds, so a failed
                        // upload never blocks sign-up.
                        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);
                        UserAPI.updateAvatarByOSS(account.avatarFile, new ResultCallback<String>() {
                            @Override
                            public void onFailure(RequestError error) {
                                if(activityDestroyed())
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }

                            @Override
                            public void onCompletion(String avatarUrl) {
                                if(activityDestroyed())
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }
                        });
                        // Runs right after the upload is started, not after it ends. The order
                        // here is number then area code, e.g. "mobile:123456:86".
                        String userName = "mobile:"+mobile+":"+areaCode;
                        UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount, userName);
                    }
                });
            }
        });
    }

    private void resendAction() {
        // Ignores taps while the countdown is above 1; once it reaches 1 or 0, a new code can be
        // requested.
        if(seconds > 1)
            return;

        loginLoading = new LoadingProgress(context, "");
        loginLoading.setCanceledOnTouchOutside(false);
        loginLoading.show();

        // initMob registers the result handler before the request goes out, so afterSendCode
        // receives the outcome.
        initMob();
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                /** 重新获取验证码 */
                SMSSDK.getVerificationCode(areaCode, mobile);
            }
        };
        // The code request is sent 500 ms later through a Handler created on the thread that
        // handled the click.
        handler.sendEmptyMessageDelayed(0, 500);
    }

    private void startCountDown() {
        // Resets to 60 each time. The first tick comes after 1000 ms and then one per second, so
        // the label shows 59 down to 1; at 0 the timer is cancelled and the label switches to the
        // resend prompt.
        seconds = 60;
        // A resend at the last second starts the count again, so the old timer ends here.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(activityDestroyed()) {
                    timer.cancel();
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decremented on the UI thread, the same thread on which resendAction
                        // reads it from a click.
                        seconds --;
                        String text = getResources().getString(R.string.resend_tips, seconds+"");
                        tvResentCode.setText(text);
                        if(seconds < 1) {
                            timer.cancel();
                            tvResentCode.setText("还未收到？点我重新发送验证码");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void finishRegister() {
        btnNext.setAlpha(1f);
        btnNext.setEnabled(true);
        loginLoading.dismiss();

        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
        // After the app state is reset, the splash screen starts with CLEAR_TASK and NEW_TASK,
        // which removes this screen and every earlier screen of the task.
        MyApplication.getApplication().reset();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void afterSendCode(final boolean success) {
        if(activityDestroyed())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses the dialog shown by resendAction. A successful send restarts the
                // 60-second countdown; a failure leaves the resend link usable.
                if(loginLoading != null)
                    loginLoading.dismiss();

                if(success) {
                    startCountDown();
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Enables submit only for 4 to 8 trimmed characters: "123" disables it, "1234" and "12345678"
     * enable it, and "123456789" disables it again.
     */
    private boolean checkEnable() {
        String text = edtVerifCode.getText().toString().trim();
        int length = text.length();

        if(length > 3 && length < 9) {
            btnNext.setEnabled(true);
            btnNext.setAlpha(1f);
            return true;
        } else {
            btnNext.setEnabled(false);
            btnNext.setAlpha(0.5f);
            return false;
        }
    }
}
