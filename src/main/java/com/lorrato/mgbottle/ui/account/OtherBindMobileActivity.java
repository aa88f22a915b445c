/*
 * Binds a phone number and password to the current account, which has neither a mobile nor an
 * email. The user enters an area code, number and password, and confirms them in a dialog. The
 * server is asked whether the number already exists; only a failed lookup leads to SMSSDK
 * requesting a verification code. The SDK event handler reports the outcome back on the UI thread.
 * On success the captured number, area code and password go to OtherBindMobileCheckActivity, and a
 * BROADCAST_CLOSE broadcast closes this screen.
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
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.AreaCodeConst;
import com.lorrato.mgbottle.utils.ValidateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class OtherBindMobileActivity extends BaseActivity {

    /**
     * Any broadcast with this action finishes the activity. The receiver is only registered when
     * the account still needs binding.
     */
    public static final String BROADCAST_CLOSE = "android.intent.action.BROADCAST_CLOSE_BIND_MOBILE";

    private EditText edtMobile;
    private EditText edtPassword;
    private EditText edtAreaCode;
    private Button btnNext;

    /**
     * The default is overwritten in nextAction with the area-code field text minus any "+", so it
     * only matters before the first confirmation.
     */
    private String areaCode = "86";

    // 弹框 , 发送验证码时有效
    private LoadingProgress loadingProgress;
    /**
     * This stays null when onCreate finishes early because a binding exists. The lifecycle methods
     * check for null before registering it.
     */
    EventHandler eh;
    /**
     * mobile and password are captured when the user confirms, so edits made while the code is
     * being sent do not change what is passed on.
     */
    private String mobile;
    private String password;
    /**
     * This is also null on the early-finish path, which is why onDestroy checks it before
     * unregistering.
     */
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_mobile);
        UserSharedPreferencesUtil util = UserSharedPreferencesUtil.getInstance();
        // If either a mobile or an email is stored, the screen closes right away and none of the
        // SDK, views or receiver are set up.
        if(!TextUtils.isEmpty(util.getMobile()) || !TextUtils.isEmpty(util.getEmail())) {
            Toast.makeText(context, "已经绑定过账号了,无需再次绑定", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initMob();
            initComponent();
            bindEvent();
            receiver = new MyReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_CLOSE);
            registerReceiver(receiver, filter);
        }
    }

    private void initComponent() {
        super.initNavigationBar();
        tvNavTitle.setText("绑定账号");
        tvNavRight.setVisibility(View.GONE);

        edtMobile = (EditText)findViewById(R.id.edt_mobile);
        edtPassword = (EditText)findViewById(R.id.edt_password);
        edtAreaCode = (EditText)findViewById(R.id.edt_area_code);
        btnNext = (Button)findViewById(R.id.btn_next);

        View view = findViewById(R.id.tv_by_email);
        boolean isHasEmail = false;
        // The email-binding link is shown only when some entry of regOrder equals "email". An
        // empty array hides it.
        String[] regOrders = AppUtil.regOrder();
        for (String item : regOrders) {
            if ("email".equals(item)) {
                isHasEmail = true;
            }
        }
        if (isHasEmail) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        // The initial check only computes validity; its result is not used here.
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void afterTextChanged(Editable editable) {
                checkEnable();
            }
        });

        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkEnable();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextAction();
            }
        });

        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choiceAreaCodeAction();
            }
        });

        findViewById(R.id.tv_by_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to email binding replaces this screen instead of stacking on it.
                startActivity(new Intent(context, OtherBindEmailActivity.class));
                finish();
            }
        });
    }

    private void nextAction() {
        if (!checkMobile()) {
            return;
        }

        if (!checkPassword()) {
            return;
        }

        // This repeats the combined rule after the two checks that show messages, so it adds no
        // toast of its own.
        if (!checkEnable()) {
            return;
        }

        mobile = edtMobile.getText().toString().trim();
        password = edtPassword.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();
        // The "+" is stripped, so "+852" becomes "852". The dialog shows "(+852)12345678", while
        // sendCode builds "+852-12345678" for the existence check.
        areaCode = areaCode.replace("+", "");

        String mobileStr = "(+" + areaCode + ")" + mobile;

        new AlertDialog.Builder(context)
                .setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n" + mobileStr)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCode();
                    }
                }).setNegativeButton(R.string.modificaiton, null).show();
    }

    private void choiceAreaCodeAction() {
        String[] areas = AreaCodeConst.areas();
        String[] codes = AreaCodeConst.codes();

        ArrayList<String> list = new ArrayList<>();
        for (String item : areas) {
            list.add(item);
        }
        // "手动输入" is appended after all area names, so its index is at least codes.length whenever
        // areas and codes have equal length.
        list.add("手动输入");
        String[] names = list.toArray(new String[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String code = "";
                // Any index with no matching code yields an empty string, which switches the field
                // to manual entry.
                if (i < codes.length) {
                    code = codes[i];
                }
                edtAreaCode.setText(code);
                if (TextUtils.isEmpty(code)) {
                    // Removing the click listener stops the picker from reopening, so the field
                    // stays a plain editable input from then on.
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();
                    // After a one-second delay the field takes focus and the soft keyboard opens
                    // for typing the code by hand.
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            InputMethodManager inputManager = (InputMethodManager) edtAreaCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });
        builder.create().show();
    }

    /**
     * 初始化 mob
     */
    private void initMob() {
        // The SDK is initialised before the handler exists. The handler is only attached later, in
        // onResume.
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {
            // afterEvent may run off the UI thread, so afterSendCode moves its work onto it. Any
            // non-complete result, for any event type, is reported as a failed send.
            public void afterEvent(int event, int result, Object data) {
                String callbackStr = "";
                if (null != data) {
                    callbackStr = data.toString();
                }
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + callbackStr);
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        // 返回支持发送验证码的国家列表
                        LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        LogUtil.d(TAG, "获取验证码成功");
                        afterSendCode(true);
                    } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        // A successful submit event is only logged and does not call
                        // afterSendCode.
                        LogUtil.d(TAG, "提交验证成功");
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
            // The handler is attached only while the activity is resumed. SDK events that arrive
            // while it is paused are not delivered to it.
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
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void sendCode() {
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        // The lookup key uses the "+code-number" form, not the SDK's separate code and number
        // arguments.
        AccountAPI.checkMobileExist("+" + areaCode + "-" + mobile, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError e) {
                // Network callbacks can come after the activity is gone. The check stops UI work
                // on a destroyed activity.
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed existence lookup is taken to mean the number is free. The
                        // loading dialog stays up until afterSendCode dismisses it.
                        SMSSDK.getVerificationCode(areaCode, mobile);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject json) {
                // A successful lookup means the number is already registered, so no code is sent
                // and the user is told it cannot be bound.
                if (activityDestroyed()) {
                    return;
                }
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

    /**
     * On success this activity is not finished, so it remains underneath the check screen.
     */
    private void afterSendCode(final boolean success) {
        if (activityDestroyed()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadingProgress can be null if an SDK event arrives before sendCode ever ran.
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                }
                if (success) {
                    startActivity(OtherBindMobileCheckActivity.createIntent(context, mobile, areaCode, password));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Passwords must be 6 to 20 characters after trimming: "abcde" fails, "abc123" passes. For
     * code 86 the number must pass ValidateUtil.isMobileNO. Any other code only needs more than
     * three characters, so "123" fails and "1234" passes.
     */
    private boolean checkEnable() {
        String mobileStr = edtMobile.getText().toString().trim();
        String passwordStr = edtPassword.getText().toString().trim();
        String codeStr = edtAreaCode.getText().toString().trim();
        codeStr = codeStr.replace("+", "");
        int passwordLen = passwordStr.length();
        if (passwordLen <= 5 || passwordLen >= 21) {
            return false;
        }
        if ("86".equals(codeStr)) {
            if (!ValidateUtil.isMobileNO(mobileStr)) {
                return false;
            }
        } else {
            if (mobileStr.length() <= 3) {
                return false;
            }
        }

        return true;
    }

    /**
     * This applies the same phone rule as checkEnable but shows a toast when it fails. An empty
     * area code counts as non-86.
     */
    private boolean checkMobile() {
        String mobileStr = edtMobile.getText().toString().trim();
        String codeStr = edtAreaCode.getText().toString().trim();
        codeStr = codeStr.replace("+", "");

        boolean isValid = false;
        if ("86".equals(codeStr)) {
            if (ValidateUtil.isMobileNO(mobileStr)) {
                isValid = true;
            }
        } else {
            if (mobileStr.length() > 3) {
                isValid = true;
            }
        }
        if (!isValid) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    private boolean checkPassword() {
        String passwordStr = edtPassword.getText().toString().trim();
        int passwordLen = passwordStr.length();
        // The accepted range is 6 to 20 characters, the same bounds as checkEnable.
        if (passwordLen > 5 && passwordLen < 21) {
            return true;
        }
        Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The receiver finishes on any intent delivered to it. Its filter carries only
     * BROADCAST_CLOSE.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

}
