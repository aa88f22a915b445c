/*
 * Collects a phone number, area code and password for a new account whose profile was filled in on
 * earlier screens, then requests an SMS verification code before moving on to the code-entry
 * screen. onCreate rejects an incomplete NewAccount; otherwise it builds the SMS handler, looks up
 * the views and attaches listeners. The next button validates the input and asks for confirmation.
 * sendCode then asks the server whether the number is taken, and only when that check fails does
 * it ask SMSSDK for a code. The SDK callback dismisses the progress dialog and navigates.
 * nextAction captures mobile, areaCode and password into fields that sendCode and afterSendCode
 * read later, so that order must hold.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * 新用户注册
 */
public class RegisterMobileActivity extends BaseActivity {
    private EditText edtMobile;
    private EditText edtPassword;
    private EditText edtAreaCode;
    private Button btnNext;
    private LoadingProgress loadingProgress;

    /**
     * Profile data received through createIntent and forwarded unchanged to the email, uuid and
     * code-check screens.
     */
    private NewAccount account;
    /**
     * This field, password and areaCode hold trimmed input captured in nextAction; the server and
     * SMS calls use these copies, not the live text fields.
     */
    private String mobile;
    private String password;
    /**
     * Defaults to 86, and the value 86 also selects the stricter number rule in checkEnable and
     * checkMobile.
     */
    private String areaCode = "86";

    /**
     * Stores the account under the same extra key that onCreate reads back with
     * getSerializableExtra.
     */
    public static Intent createIntent(Context context, NewAccount account) {
        Intent intent = new Intent(context, RegisterMobileActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_mobile);
        Intent intent = getIntent();
        // Without the extra, account stays null, which the completeness check below treats as
        // incomplete, so the activity shows a toast and finishes.
        if (intent.hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount) intent.getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }

        //判断资料是否完整
        if (account == null ||
                TextUtils.isEmpty(account.avatarFile) ||
                TextUtils.isEmpty(account.name) ||
                account.birthday == 1L ||
                TextUtils.isEmpty(AppUtil.hometown(account.country, account.province, account.city)) ||
                account.gender == 0) {
            //如果资料不完整,则退出注册
            Toast.makeText(this.context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // initMob must run before onResume registers eh; when the activity finishes above, eh
            // stays null and the null checks in onResume and onPause skip the SDK.
            initMob();
            initComponent();
            bindEvent();
        }
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("设置账号");
        tvNavRight.setText("跳过");
        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        View tvRegEmail = findViewById(R.id.tv_register_email);

        //根据配置的注册方式决定是否显示邮箱注册和跳过
        boolean hasEmail = false;
        boolean hasUUID = false;
        for (String tag : AppUtil.regOrder()) {
            if ("email".equals(tag)) {
                hasEmail = true;
            }
            if ("uuid".equals(tag)) {
                hasUUID = true;
            }
        }
        if (hasEmail) {
            tvRegEmail.setVisibility(View.VISIBLE);
        } else {
            tvRegEmail.setVisibility(View.GONE);
        }
        if (!hasUUID) {
            tvNavRight.setVisibility(View.GONE);
        }
        checkEnable();
    }

    private void bindEvent() {
        //点击左上角
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //输入账号
        edtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the number or the password re-runs checkEnable against the current
                // text.
                checkEnable();
            }
        });

        //输入密码
        edtPassword.addTextChangedListener(new TextWatcher() {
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

        //点击下一步
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });

        // Tapping the area code opens a picker instead of accepting typed text, until the
        // manual-entry choice removes this listener.
        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAreaCodeAction();
            }
        });

        //点击使用邮箱注册
        findViewById(R.id.tv_register_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen, so going back from email registration does not return
                // here; the skip button below starts its screen without finishing.
                startActivity(RegisterEmailActivity.createIntent(context, account));
                finish();
            }
        });
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(RegisterUUIDActivity.createIntent(context, account));
            }
        });
    }

    /**
     * checkMobile and checkPassword each show their own error toast; checkEnable repeats both
     * rules silently as a final gate.
     */
    private void nextAction() {
        if (!checkMobile()) {
            return;
        }
        if (!checkPassword()) {
            return;
        }
        if (!checkEnable()) {
            return;
        }

        mobile = edtMobile.getText().toString().trim();
        password = edtPassword.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();
        // Strips the plus so that, for example, "+86" becomes "86"; the SMS SDK and the server
        // username get bare digits, and the dialog text adds the plus back.
        areaCode = areaCode.replace("+", "");
        String fullNumber = "(+" + areaCode + ")" + mobile;
        new AlertDialog.Builder(this.context)
                .setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n" + fullNumber)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // sendCode runs only on confirm; the negative button just closes
                                // the dialog so the user can edit the number.
                                sendCode();
                            }
                        }).
                setNegativeButton(R.string.modificaiton, null).
                show();
    }

    /**
     * Lists AreaCodeConst.areas() plus one trailing manual-entry item; codes is read by the same
     * index as areas.
     */
    private void choiceAreaCodeAction() {
        String[] areas = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();
        List<String> data = new ArrayList<>();
        for (String area : areas) {
            data.add(area);
        }
        data.add("手动输入");
        String[] items = data.toArray(new String[data.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("选择国际区号"); //设置标题
        //指定下拉列表的显示数据
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An index past the end of codes, which is the appended manual item, yields an
                // empty code. For example, with 3 areas, which=3 gives "".
                String code = which < codes.length ? codes[which] : "";
                edtAreaCode.setText(code);
                // An empty code switches the field to typing mode: the picker listener is removed,
                // the field becomes focusable, and after 1000 ms it takes focus and the soft
                // keyboard is shown.
                if (TextUtils.isEmpty(code)) {
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            ((InputMethodManager) edtAreaCode.getContext().getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });
        builder.create().show();
    }

//短信

    EventHandler eh;

    /**
     * Initialises the SDK with the keys from Consts.Mob and builds the handler; the handler is
     * attached only in onResume, not here.
     */
    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);

        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Null data is logged as an empty string.
                String msg = data != null ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + msg);
                // Only a completed code request leads to afterSendCode(true); completed
                // country-list and submit events only log. Any result that is not complete, for
                // any event, calls afterSendCode(false).
                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES: {//返回支持发送验证码的国家列表
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                        }
                        break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: {//获取验证码成功
                            LogUtil.d(TAG, "获取验证码成功");
                            afterSendCode(true);
                        }
                        break;
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE: {//提交验证码成功
                            LogUtil.d(TAG, "提交验证成功");
                        }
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
        if (eh != null) {
            // Paired with unregistration in onPause, so the handler receives SDK events only while
            // this screen is resumed.
            SMSSDK.registerEventHandler(eh); //注册短信回调
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }
    }

    private void sendCode() {
        // The progress dialog cannot be dismissed by an outside touch; the already-registered
        // branch or afterSendCode closes it.
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();
        // The server username joins the parts as "+", area code, "-", number; for example, area 86
        // gives a username starting with "+86-". The SMS call instead takes the area code and
        // number separately.
        String username = ("+" + areaCode + "-" + mobile);
        AccountAPI.checkMobileExist(username, new ApiRequest.RequestCallback() {
            // A failure from checkMobileExist is taken to mean the number is free, and the SMS
            // code is requested on the UI thread; the progress dialog stays open until the SDK
            // callback.
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SMSSDK.getVerificationCode(areaCode, mobile);
                    }
                });
            }

            // Success means the number already exists: the dialog closes, a toast is shown and no
            // code is sent.
            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "抱歉,该手机号已经被注册过了", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Posts its work to the UI thread because it is called from the SDK event handler; the
     * activityDestroyed check stops it from touching a finished activity.
     */
    private void afterSendCode(final boolean success) {
        if (activityDestroyed())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadingProgress is null if an SDK result arrives before sendCode has run in this
                // instance.
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                }
                if (success) {
                    // Passes the captured fields to the check screen without finishing this one,
                    // so back returns here with the input intact.
                    startActivity(RegisterMobileCheckActivity.createIntent(
                            context,
                            account,
                            mobile,
                            areaCode,
                            password));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Recomputes validity from the live fields without any toast, so callers can use it silently;
     * the local variables shadow the captured fields and leave them unchanged.
     */
    private boolean checkEnable() {
        boolean valid = true;
        String mobile = edtMobile.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");
        int len = password.length();
        // The trimmed password length must be 6 to 20: "abcde" (5) fails, 20 characters pass and
        // 21 fail.
        if (len <= 5 || len >= 21) {
            valid = false;
        } else if ("86".equals(areaCode)) {
            if (!ValidateUtil.isMobileNO(mobile)) {
                valid = false;
            } else {
                valid = true;
            }
        } else {
            if (mobile.length() <= 3) {
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Applies the same number rule as checkEnable, reading the area code with any plus removed,
     * and shows a toast when the number fails.
     */
    private boolean checkMobile() {
        boolean valid = true;
        String mobile = edtMobile.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");
        if ("86".equals(areaCode)) {
            if (!ValidateUtil.isMobileNO(mobile)) {
                valid = false;
            } else {
                valid = true;
            }
        } else {
            if (mobile.length() <= 3) {
                valid = false;
            } else {
                valid = true;
            }
        }
        if (!valid) {
            Toast.makeText(this.context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Applies the same 6 to 20 trimmed-length rule as checkEnable and shows a toast when it fails;
     * an empty password has length 0 and fails.
     */
    private boolean checkPassword() {
        boolean valid = true;
        String password = edtPassword.getText().toString().trim();
        int len = password.length();
        if (len <= 5 || len >= 21) {
            valid = false;
        }
        if (!valid) {
            Toast.makeText(this.context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }
}
