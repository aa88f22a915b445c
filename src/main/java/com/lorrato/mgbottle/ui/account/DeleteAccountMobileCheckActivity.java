/*
 * Second step of account deletion: it takes the SMS code, submits it with the phone number and
 * password carried in the Intent, and on success wipes all local user state and returns to login.
 * A 60-second countdown starts as soon as the screen opens and gates the resend link. resendAction
 * re-initialises SMSSDK via initMob, registers the handler and requests a new code after a short
 * delay. The handler then routes the result to afterSendCode, which restarts the countdown on
 * success. submitAction sends AccountAPI.delete and, on success, runs finishDelete on the UI
 * thread.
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
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.fayeim.FayeIM;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.NotificationHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 删除账号2
 * 输入验证码
 * 发送验证码  + 密码 --》 账号
 */
public class DeleteAccountMobileCheckActivity extends BaseActivity {
    /**
     * Extra keys shared by createIntent and onCreate; renaming one side alone would leave the
     * fields null.
     */
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_PASSWORD = "key_password";
    private static final String KEY_AREA_CODE = "key_area_code";

    private Button btnNext;
    private EditText edtVerifCode;
    private String mobile;
    private String password;
    private String areaCode;
    private TextView tvResentCode;


    private Timer timer;
    /**
     * Seconds left before a resend is allowed. Only the UI-thread runnable in startCountDown
     * decrements it.
     */
    private int seconds = 60;

    private LoadingProgress loginLoading;

    //sms
    EventHandler eh; //事件接收器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_delete_mobile_check);

        Intent intent = getIntent();
        this.mobile = intent.getStringExtra(KEY_MOBILE);
        this.password = intent.getStringExtra(KEY_PASSWORD);
        this.areaCode = intent.getStringExtra(KEY_AREA_CODE);

        initComponent();
        bindEvent();

        // The previous screen has already sent a code, so the countdown starts at once.
        startCountDown();
    }

    public static Intent createIntent(Context context, String mobile, String areaCode, String password) {
        Intent intent = new Intent(context, DeleteAccountMobileCheckActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        intent.putExtra(KEY_PASSWORD, password);
        return intent;
    }

    private void initComponent(){
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvResentCode = (TextView) findViewById(R.id.tv_resent_code);

        checkEnable();
    }

    private void bindEvent(){
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edtVerifCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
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
     * Only resendAction calls this, so eh stays null until the first resend, and onResume and
     * onPause skip registration until then.
     */
    private void initMob(){
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh=new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data) {
                String strData = data==null ? "": data.toString();
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + strData);
                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES: {
                            //返回支持发送验证码的国家列表
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                        }
                        break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: {
                            LogUtil.d(TAG, "获取验证码成功");
                            afterSendCode(true);
                            return;
                        }
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:{
                            LogUtil.d(TAG, "提交验证成功");
                        }
                        break;
                    }
                } else {
                    afterSendCode(false);
                }

            }
        };
        // Clears every registered SDK handler, then registers eh right away, because the activity
        // is already resumed and onResume will not run again to do it.
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eh != null)
            SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(eh != null)
            SMSSDK.unregisterEventHandler(eh);
    }

    private void submitAction(){
        //检测验证码，是否正确
        String code = edtVerifCode.getText().toString().trim();

        // The button stays disabled and the spinner stays up until onFailure or finishDelete
        // restores them.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loginLoading = new LoadingProgress(context,"");
        loginLoading.setCancelable(false);
        loginLoading.show();

        final String inputMobile = "+" + areaCode + "-" + mobile;
        // Uses the same "+area-mobile" form as the existence check on the first screen, for
        // example "+1-5551234".
        AccountAPI.delete(inputMobile, code, password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError requestError) {
                if(activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1);
                        btnNext.setEnabled(true);
                        loginLoading.dismiss();

                        // This default applies to any error code not matched below.
                        String tips = "抱歉，网络异常或密码错误";
                        int errorCode = requestError.errorCode;
                        switch (errorCode){
                            case 4001020: {
                                tips = "抱歉，该手机号已经被注册";
                            }
                            break;
                            case 4001030: {
                                tips = "抱歉，手机号或区号不正确";
                            }
                            break;
                            case 4001040: {
                                tips = "抱歉，验证码不正确";
                            }
                            break;
                            // The last case needs no break because nothing follows it.
                            case 404: {
                                tips = "账号不存在或密码错误";
                            }
                        }
                        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                if(activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishDelete();
                    }
                });
            }
        });

    }

    private void resendAction(){
        // A resend runs only once the countdown has reached 1 or 0; earlier taps are ignored.
        if(seconds > 1) return;

        loginLoading = new LoadingProgress(context, "");
        loginLoading.setCanceledOnTouchOutside(false);
        loginLoading.show();
        initMob();

        // The Handler is created on the UI thread. The 500 ms delay puts the code request after
        // initMob has re-initialised the SDK and registered eh.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SMSSDK.getVerificationCode(areaCode, mobile);
            }
        };
        handler.sendEmptyMessageDelayed(0, 500);
    }

    private void startCountDown(){
        seconds = 60;
        // Timer ticks run on a background thread, so each tick posts its text update and the
        // decrement to the UI thread. A resend at the last second ends the old timer first.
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
                        // Starting from 60, the first tick a second later shows 59. The sixtieth
                        // tick reaches 0, cancels the timer and replaces the countdown with the
                        // resend prompt.
                        seconds--;

                        String strTips = getResources().getString(R.string.resend_tips, ("" + seconds));
                        tvResentCode.setText(strTips);
                        if(seconds < 1) {
                            timer.cancel();
                            tvResentCode.setText("还未收到？点我重新发送验证码");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * 注销账号成功
     */
    private void finishDelete(){
        // Restores the button and spinner that submitAction changed before tearing down the
        // session.
        btnNext.setAlpha(1);
        btnNext.setEnabled(true);
        loginLoading.dismiss();


        Toast.makeText(getApplicationContext(), "注销成功", Toast.LENGTH_SHORT).show();

        //退回登录界面
        FayeIM.stop();
        // Passes a null callback, so the logout result is ignored and teardown continues
        // regardless.
        AccountAPI.logout(null);

        //退出第三方推送
        MyApplication.getApplication().unregisterThirdPartyPush();
        //清空账号信息
        Realm realm = Realm.getDefaultInstance();
        // Deletes every object in the default Realm inside one transaction, then closes this
        // instance.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        FileManager.cleanCaches();//清空本地缓存文件
        UserSharedPreferencesUtil.getInstance().clearAllData();//清空用户信息缓存


        NotificationHelper mHelper = new NotificationHelper(getActivity());
        mHelper.cancelAll();

        
        MyApplication.getApplication().reset();//重置状态

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, so both deletion screens are gone and Back
        // cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void afterSendCode(final boolean success){
        if(activityDestroyed()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null-checked because the first resend callback can arrive before anything has
                // assigned loginLoading.
                if(loginLoading != null)
                    loginLoading.dismiss();
                if(success) {
                    // Resets seconds to 60 with a new timer, which blocks resendAction again.
                    startCountDown();
                }else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG ).show();
                }

            }
        });
    }


    /**
     * 检测数据的合法性
     * @return
     */
    private boolean checkEnable(){
        // Enables the button only for codes of 4 to 8 trimmed characters; "123" stays disabled and
        // "1234" enables it. Unlike the first screen, this version also updates the button's state
        // and transparency.
        String verifToken = edtVerifCode.getText().toString().trim();

        boolean enable = false;
        int length = verifToken.length();
        if (length > 3 && length < 9) {
            enable = true;
        }
        btnNext.setEnabled(enable);
        btnNext.setAlpha(enable ? 1: 0.5f);
        return enable;
    }


}
