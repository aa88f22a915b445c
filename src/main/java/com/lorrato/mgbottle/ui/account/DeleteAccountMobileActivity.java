/*
 * Collects a phone number, area code and password as the first step of deleting an account, then
 * sends an SMS verification code before handing off to the next screen. nextAction validates the
 * inputs and asks the user to confirm the number. sendCode then asks the server whether the number
 * exists, and only on success asks SMSSDK for a code. The SDK's answer comes back through the
 * EventHandler built in initMob, which is registered from onResume until onDestroy.
 * afterSendCode opens DeleteAccountMobileCheckActivity with the stored mobile, area code and
 * password, or shows an error toast.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.AreaCodeConst;
import com.lorrato.mgbottle.utils.ValidateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 删除账号1:
 * 输入手机号+ 密码
 */
public class DeleteAccountMobileActivity extends BaseActivity {
    private Button btnNext;
    private EditText edtMobile;
    private EditText edtPassword;
    private EditText edtAreaCode;
    private String mobile;
    private String password;

    /**
     * Starts as "86". nextAction overwrites it with the typed field minus any "+", and sendCode,
     * the SDK request and the next screen all reuse that stored value.
     */
    private String areaCode = "86";

    private LoadingProgress loadingProgress;

    //sms
    EventHandler eh; //事件接收器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_delete_mobile);
        // Must run before onResume, which registers eh only when it is non-null; onCreate always
        // runs first, so the handler is in place.
        initMob();

        initComponent();
        bindEvent();
    }

    private void initComponent(){
        initNavigationBar();
        tvNavTitle.setText("验证账号");

        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
        btnNext = (Button) findViewById(R.id.btn_next);

        // The return value is dropped here; checkEnable only reads the fields and changes no view.
        checkEnable();
    }

    private void bindEvent(){
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edtMobile.addTextChangedListener(new TextWatcher() {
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

        edtPassword.addTextChangedListener(new TextWatcher() {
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

    /**
     * 检测数据的合法性
     * @return
     */
    private boolean checkEnable(){
        // Enabled only when the trimmed password is 6 to 20 characters and the mobile fits its
        // area rule. With area "86" the mobile must pass ValidateUtil.isMobileNO; with any other
        // code it needs more than 3 characters. For example, "+1", "5551234" and "abcdef" give
        // true, while a 5-character password gives false.
        String mobile = edtMobile.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");

        boolean enable = false;
        int length = password.length();
        if (length > 5 && length < 21) {
            if("86".equals(areaCode)){
                enable =  ValidateUtil.isMobileNO(mobile);
            }else{
                enable = mobile.length() > 3;
            }

        }
        return enable;
    }
    /**
     * 验证手机号
     * @return
     */
    private boolean checkMobile(){
        // Applies the same mobile rule as checkEnable but shows a toast on failure, so the user
        // learns which field is wrong.
        String mobile = edtMobile.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");

        boolean enable = true;
        if("86".equals(areaCode)){
            enable =  ValidateUtil.isMobileNO(mobile);
        }else{
            enable = mobile.length() > 3;
        }

        if (!enable) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }

        return enable;
    }

    private boolean checkPassword(){
        // Accepts trimmed lengths 6 to 20 inclusive, so 5 fails with a toast and 20 passes.
        int length = edtPassword.getText().toString().trim().length();

        boolean enable = length > 5 && length < 21;
        if (!enable) {
            Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }

        return enable;
    }


    private void nextAction(){
        // The mobile toast takes priority over the password toast. The final checkEnable re-checks
        // both silently and normally cannot fail once the first two have passed.
        if(!checkMobile()) return;
        if(!checkPassword()) return;
        
        if(!checkEnable())  return;

        // These snapshots become the fields that sendCode and afterSendCode read later, so editing
        // the inputs after confirming does not change what is sent.
        mobile = edtMobile.getText().toString().trim();
        password = edtPassword.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();

        areaCode = areaCode.replace("+", "");

        // For area "+1" and mobile "5551234", the text is "(+1)5551234". Only the positive button
        // goes on to sendCode; the negative button just closes the dialog so the user can edit.
        String showNumber = "(+" +areaCode + ")" + mobile;
        new AlertDialog.Builder(context)
                .setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n" + showNumber)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCode();
                    }
                })
                .setNegativeButton(R.string.modificaiton, null)
                .show();
    }
    private void choiceAreaCodeAction(){
        final String[] strAreas = AreaCodeConst.areas();
        final String[] strCodes = AreaCodeConst.codes();
        //区号
        ArrayList<String> areas = new ArrayList<String>();
        for (String item: strAreas) {
            areas.add(item);
        }
        // The manual-entry item is added last, after every area name.
        areas.add("手动输入");

        String[] strArs = areas.toArray(new String[areas.size()]);

        //弹出选择框
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(strArs, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strCode = "";
                // An index with no matching code, such as the manual-entry row when the code list
                // is no longer than the area list, yields an empty code.
                if(which < strCodes.length) {
                    strCode = strCodes[which];
                }
                edtAreaCode.setText(strCode);

                if(TextUtils.isEmpty(strCode)){
                    // Removing the click listener stops the picker from reopening. Making the
                    // field focusable in touch mode lets the user type a code by hand from now on.
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();
                    // Focus and the soft keyboard are requested one second later, after the list
                    // dialog has had time to close.
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            //调起键盘
                            InputMethodManager inputManager = (InputMethodManager) edtAreaCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void initMob(){
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh=new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data) {
                // A null data value is logged as an empty string instead of failing.
                String strData = data==null ? "": data.toString();
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + strData);

                // Any result other than RESULT_COMPLETE counts as a send failure, whatever the
                // event. Completed supported-country and submit events only log.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES: {
                            //返回支持发送验证码的国家列表
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                        }
                        break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: {
                            //获取验证码成功
                            LogUtil.d(TAG, "获取验证码成功");
                            // Returns right after handing off, so a successful code request is
                            // reported exactly once.
                            afterSendCode(true);
                            return;
                        }
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:{
                            LogUtil.d(TAG, "提交验证成功");
                        }
                        break;
                    }
                }else {
                    //发送不成功
                    afterSendCode(false);
                }
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler stays registered until destroy, so an answer that arrives while the user is
        // away still closes the loading dialog.
        if(eh != null)
            SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(eh != null)
            SMSSDK.unregisterEventHandler(eh);
    }

    //发送短信验证码
    private void sendCode(){
        // Not cancelable, so it stays until afterSendCode or the failure branch below dismisses
        // it.
        loadingProgress = new LoadingProgress(context,"");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        //先检测手机号,是否已经注册？
        final String inputMobile = "+" + areaCode + "-" + mobile;
        AccountAPI.checkMobileExist(inputMobile, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                // Every failure reaches the same toast, whatever the RequestError holds.
                if(activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "抱歉，网络异常或该手机号未注册", Toast.LENGTH_LONG ).show();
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
                        // The code is requested only after the existence check succeeds. The SDK
                        // reports back through eh, which calls afterSendCode.
                        SMSSDK.getVerificationCode(areaCode, mobile);
                    }
                });

            }
        });

    }

    private void afterSendCode(final boolean success){
        // Skips the UI work once the activity is destroyed, since the SDK callback can arrive late
        // and off the main thread.
        if(activityDestroyed()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingProgress != null)
                    loadingProgress.dismiss();
                if(success) {
                    // Passes the bare mobile, the area code without "+", and the trimmed password
                    // to the verification screen.
                    startActivity(DeleteAccountMobileCheckActivity.createIntent(context, mobile, areaCode, password));
                }else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG ).show();
                }
            }
        });
    }

}
