/*
 * Lets a logged-in user attach a phone number to the account. The user picks or types a country
 * calling code. Next then confirms the number in a dialog and asks the server whether
 * "+code-number" already exists; only a failure reply goes on to ask the SMS SDK to send a
 * verification code. The SDK event handler is registered only between onResume and onPause. It
 * reports the outcome to afterSendCode, which opens BindMobileCheckActivity with the number and
 * code, or shows a failure toast. The screen also finishes with RESULT_OK when it receives a
 * BROADCAST_CLOSE broadcast.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.AreaCodeConst;
import com.lorrato.mgbottle.utils.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BindMobileActivity extends BaseActivity {

    /**
     * Any broadcast with this action makes the screen finish with RESULT_OK through MyReceiver.
     */
    public static final String BROADCAST_CLOSE = "android.intent.action.BROADCAST_CLOSE_BIND_MOBILE";

    private Button btnNext;
    private EditText edtMobile;
    private EditText edtAreaCode;
    private LoadingProgress loadingProgress;

    /**
     * Set from the field in nextAction and reused by sendCode and afterSendCode, so all three
     * steps use the same number.
     */
    private String mobile;
    /**
     * Stored without the plus sign; it starts as "86" and is replaced by the field's text in
     * nextAction.
     */
    private String areaCode = "86";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_bind_mobile);

        // Returns before initMob and the receiver registration, so on this path eh and receiver
        // stay null; the lifecycle methods below check for that.
        if(!AppUtil.checkLogin(context)) {
            finish();
            return;
        }

        initMob();
        initComponent();
        bindEvent();

        // 通过广播的方式 设置页面关闭
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_CLOSE);
        // Registered here and unregistered only in onDestroy, so the close broadcast is still
        // heard while another screen covers this one.
        registerReceiver(receiver, filter);
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("绑定手机号");
        tvNavRight.setVisibility(View.GONE);


        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
        btnNext = (Button) findViewById(R.id.btn_next);

        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edtMobile.addTextChangedListener(new TextWatcher() {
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
                nextAction();
            }
        });

        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAreaCodeAction();
            }
        });
    }

    private void nextAction() {
        if(!checkMobile()) {
            return;
        }

        if(!checkEnable()) {
            return;
        }

        mobile = edtMobile.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();
        // The field may show a leading plus: "+852" becomes "852", and showNumber then reads
        // "(+852)" followed by the number.
        areaCode = areaCode.replace("+", "");

        String showNumber = "(+" + areaCode + ")" + mobile;

        // Only the confirm button sends a code; the other button just closes the dialog so the
        // number can be edited.
        new AlertDialog.Builder(context).setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n" + showNumber)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCode();
                    }
                }).setNegativeButton(R.string.modificaiton, null)
                .show();
    }

    private void choiceAreaCodeAction() {
        final String[] areas = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();

        List<String> items = new ArrayList<String>();

        // 列表选择
        for(String area : areas) {
            items.add(area);
        }
        // This entry is appended after all areas, so its index is areas.length. The picker maps
        // indexes through codes, so this entry gets a code only if codes holds more entries than
        // areas.
        items.add("手动输入");


        String[] showItems = items.toArray(new String[items.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(showItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String code = "";
                // Indexes at or past codes.length give an empty code instead of an out-of-range
                // read.
                if(which < codes.length) {
                    code = codes[which];
                }
                edtAreaCode.setText(code);

                // An empty code switches the field to manual entry. The click listener is dropped
                // so the picker no longer opens, and the field becomes focusable for typing.
                if(TextUtils.isEmpty(code)) {
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();


                    // Focus and the soft keyboard are requested after a 1000 ms delay rather than
                    // inside the dialog callback.
                    edtAreaCode.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                edtAreaCode.requestFocus();
                                InputMethodManager inputManager =
                                        (InputMethodManager) edtAreaCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(edtAreaCode, 0);
                            }
                    }, 1000);
                }

            }
        });

        builder.create().show();
    }

    private void initMob() {
        // Starts the SMS SDK with the app's key and secret before any code request is made. The
        // handler is only built here; it is registered later in onResume.
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {

                String dataStr = "";
                if(data != null) {
                    dataStr = data.toString();
                }
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + dataStr);

                // Any result that is not complete, whatever the event, is reported as a failed
                // code send.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE: {
                            //提交验证码成功
                            LogUtil.d(TAG, "提交验证成功");
                            break;
                        }
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: {
                            //获取验证码成功
                            LogUtil.d(TAG, "获取验证码成功");

                            // Only a completed code request moves on; completed submit and
                            // country-list events are just logged.
                            afterSendCode(true);
                        }
                        break;
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES: {
                            //返回支持发送验证码的国家列表
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                            break;
                        }
                    }
                } else {
                    afterSendCode(false);
                }


            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(eh != null) {
            // Paired with onPause, this keeps the handler registered only while the screen is in
            // the foreground, so SDK events that arrive while it is paused are not handled here.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when onCreate finished early because of a missing login.
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    EventHandler eh;


    private void sendCode() {
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        // The server check uses the "+code-number" form, for example "+852-12345678", while the
        // SDK below gets code and number separately.
        AccountAPI.checkMobileExist("+" + areaCode + "-" + mobile, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError err) {
                // 代表改手机号是可用的
                if(activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog stays open here; afterSendCode closes it when the
                        // SDK reports the outcome.
                        SMSSDK.getVerificationCode(areaCode, mobile);
                    }
                });

            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                if(activityDestroyed()) {
                    return;
                }

                // 改手机号被注册过了
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        Toast.makeText(context, "抱歉,该手机号已经注册过了,不能用来绑定新号", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void afterSendCode(final boolean success) {
        // Called from the SDK handler, so the destroyed check and runOnUiThread guard the view
        // work.
        if(activityDestroyed()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingProgress != null) {
                    loadingProgress.dismiss();
                }

                if(success) {
                    // Passes the stripped area code, for example "852", together with the trimmed
                    // number.
                    startActivity(BindMobileCheckActivity.createIntent(context, mobile, areaCode));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A silent version of checkMobile. The "86" code needs ValidateUtil.isMobileNO to pass; any
     * other code needs only more than three characters, so "1234" passes and "123" fails.
     */
    private boolean checkEnable() {
        String mobile = edtMobile.getText().toString().trim();

        String areaCode = edtAreaCode.getText().toString().trim();
        areaCode = areaCode.replace("+", "");
        if("86".equals(areaCode)) {
            // 大陆区域 严格判断

            if(ValidateUtil.isMobileNO(mobile)) {
                return true;
            }

        } else {
            // 国际手机号 简单处理

            if(mobile.length() > 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same rule as checkEnable, but it shows a short toast when the number fails.
     */
    private boolean checkMobile() {
        boolean ok = false;
        String mobile = edtMobile.getText().toString().trim();

        String areaCode = edtAreaCode.getText().toString().trim();
        areaCode = areaCode.replace("+", "");
        if("86".equals(areaCode)) {
            // 大陆区域 严格判断

            ok = ValidateUtil.isMobileNO(mobile);

        } else {
            // 国际手机号 简单处理

            ok = mobile.length() > 3;
        }

        if(!ok) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }

        return ok;
    }


    // 广播接收设置页面关闭
    private MyReceiver receiver;
    /**
     * Ignores the intent's contents; its filter admits only BROADCAST_CLOSE.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindOK();
        }
    }

    /**
     * A caller that started this screen for a result sees a successful bind.
     */
    private void bindOK() {
        setResult(RESULT_OK);
        finish();
    }
}
