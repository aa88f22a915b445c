/*
 * Lets a user start a password reset by phone number. The number is validated against the area
 * code and checked on the server as "+code-number". SMSSDK is then asked to send a verification
 * code. Its result arrives later through an event handler, which dismisses the loading dialog and
 * either opens the reset screen with number and area code or shows an error. areaCode, mobile and
 * loadingProgress are fields because nextAction sets them and afterSendCode, called from that
 * handler, reads them. The handler is built in onCreate, registered in onResume and unregistered
 * in onPause. The area code comes from a picker dialog whose last entry switches the field to
 * manual typing.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.AreaCodeConst;
import com.lorrato.mgbottle.utils.ValidateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class FindPasswordByMobileActivity extends BaseActivity {
    private EditText edtMobile;
    private EditText edtAreaCode;

    /**
     * Default only; nextAction overwrites it from the field on each attempt, with any "+" removed.
     */
    private String areaCode = "86";
    private String mobile;
    /**
     * Null until the first nextAction, which is why afterSendCode checks it before dismissing.
     */
    private LoadingProgress loadingProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_find_password_by_mobile);
        initComponent();
        bindEvent();
        initMob();
    }
    
    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("找回密码");
        tvNavRight.setText("下一步");
        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
    }
    
    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });

        // Opens the picker; choosing manual input removes this listener so later taps edit the
        // text instead.
        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAreaCodeAction();
            }
        });
    }
    
    private void nextAction() {
        if (!checkMobile()) return;
        mobile = edtMobile.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();
        // Removes every "+", so "+86" becomes "86"; checkMobile strips the same way, so validation
        // and request see the same code.
        areaCode = areaCode.replace("+","");

        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        // For area code 86 and number 5551234 the server receives "+86-5551234".
        AccountAPI.checkMobileExist("+" + areaCode + "-" + mobile, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return ;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        new AlertDialog.Builder(context)
                                .setMessage("网络异常或该手机号未注册,请输入您开通账号时绑定的手机号。")
                                .setPositiveButton("好的", null)
                                .show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject json) {
                // The loading dialog stays open here; it is dismissed only in afterSendCode once
                // the SMS result event arrives.
                if (activityDestroyed()) return ;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SMSSDK.getVerificationCode(areaCode, mobile);
                    }
                });
            }
        });
    }
    
    private void choiceAreaCodeAction() {
        // Picker items map to codes by position, so the two arrays must line up index for index.
        String[] areas = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();

        ArrayList<String> list = new ArrayList<>();
        for (String area : areas) {
            list.add(area);
        }
        list.add("手动输入");

        String[] areasWithInput = list.toArray(new String[list.size()]);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle("选择国际区号");
        dialogBuilder.setItems(areasWithInput, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The appended manual entry sits at index codes.length, so for three codes a tap
                // on index 3 yields an empty code.
                String areaCode=  which < codes.length ? codes[which] : "";
                edtAreaCode.setText(areaCode);
                // An empty code means manual input: the picker listener is dropped and the field
                // becomes focusable for typing.
                if (TextUtils.isEmpty(areaCode)) {
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();

                    // Waits one second after the choice before focusing the field and showing the
                    // soft keyboard.
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            //触发键盘动作
                            InputMethodManager inputManager = (InputMethodManager)
                                    edtAreaCode.getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });

        dialogBuilder.create().show();
    }
    
    //check mobile
    private boolean checkMobile() {
        String mobile = edtMobile.getText().toString().trim();
        boolean result = false;
        // These locals shadow the fields, so validation does not change the stored area code or
        // number.
        String areaCode = edtAreaCode.getText().toString().trim();
        areaCode = areaCode.replace("+","");

        if ("86".equals(areaCode)) {
            result = ValidateUtil.isMobileNO(mobile);
        } else {
            // Outside area code 86 the only check is length, so a number needs at least four
            // characters.
            result = mobile.length() > 3;
        }
        
        if (!result) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        
        return result;
    }

    /**
     * Null until initMob runs in onCreate; onResume and onPause check for null before registering.
     */
    EventHandler eh;
    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);

        eh = new EventHandler() {

            // A completed get-code event reports success, other completed events only log, and any
            // non-complete result for any event reports failure.
            public void afterEvent(int event, int result, Object data) {

                String dataString = (data != null) ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + dataString);

                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
                            LogUtil.d(TAG, "提交验证成功");

                            break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE:
                            LogUtil.d(TAG, "获取验证码成功");
                            afterSendCode(true);
                            break;
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES:
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                            break;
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
        // The handler is registered only while the screen is in the foreground.
        if (eh != null) SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null) SMSSDK.unregisterEventHandler(eh);
    }

    private void afterSendCode(final boolean success) {
        // Skips UI work when the SDK reports after the activity is gone.
        if (activityDestroyed()) return ;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingProgress != null) loadingProgress.dismiss();
                if (success) {
                    // Passes the number and the area code without "+" as stored by nextAction.
                    startActivity(FindPasswordResetActivity.createIntent(context, mobile, areaCode));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
