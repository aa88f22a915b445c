/*
 * Reads the mobile and area code from the starting intent, shows where the code went, and keeps
 * the submit button enabled only while the typed code has a valid length. Submitting locks the
 * button behind a non-cancelable loading dialog and sends the code to AccountAPI.bindMobile with
 * the number written as "+areaCode-mobile". The request callbacks check activityDestroyed and then
 * post their view work with runOnUiThread. A failure unlocks the button and shows a toast. A
 * success shows a dialog whose only button closes both binding steps. The resend link, its
 * countdown and the SMS sending come from CodeCheckActivity.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import org.json.JSONObject;

/**
 * Second step of binding a mobile to the logged-in account: the SMS code that BindMobileActivity
 * had sent. The number is bound without a password (the account keeps its own); on success the
 * user info is synced and BindMobileActivity.BROADCAST_CLOSE closes the first step. The resend link
 * unlocks after a 60-second countdown.
 */
public class BindMobileCheckActivity extends CodeCheckActivity {
    /**
     * Extra names written by createIntent and read back in onCreate.
     */
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_AREA_CODE = "key_area_code";

    private EditText edtVerifCode;
    private Button btnNext;

    private String mobile;
    /**
     * Without "+", e.g. "86".
     */
    private String areaCode;

    /**
     * Builds the only intent this screen reads: the mobile without its area code, and the area
     * code without "+".
     */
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
        // The link is handed to the base class once the views exist, so the countdown starts as
        // soon as the screen opens.
        initResend((TextView) findViewById(R.id.tv_resent_code));
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        ((TextView) findViewById(R.id.tv_tips)).setText("验证码已发送至 (+" + areaCode + ")" + mobile);
        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        // Run once at start so the button opens disabled, since the empty field has length 0.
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
                // Every edit re-checks the length, so the button follows the field as the user
                // types or deletes.
                checkEnable();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAction();
            }
        });
    }

    private void submitAction() {
        String verifCode = edtVerifCode.getText().toString().trim();
        // The button stays locked while the request runs, so a second tap cannot send a second
        // bind. Only onFailure unlocks it. On success it stays locked until the screen finishes.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loadingProgress = new LoadingProgress(context, "正在绑定");
        // Back cannot dismiss the dialog, so the user cannot reach the button again while the
        // request is still open.
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        // No password: the account already has one, and bindMobile leaves it as it is.
        AccountAPI.bindMobile("+" + areaCode + "-" + mobile, verifCode, "", new ApiRequest.RequestCallback() {
            // The callback may arrive off the main thread, so view work is posted with
            // runOnUiThread. The destroyed check comes first, so a closed screen is never touched.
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
                        // Each known server code gets its own toast, and any other code falls to
                        // the default message. For example, 4001040 gives the wrong-code toast.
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
                // The sync runs before the destroyed check, so the local user info is refreshed
                // even if the screen has already closed.
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // The dialog cannot be cancelled, so its button is the only way out, and
                        // the broadcast and finish always run together.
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

    @Override
    protected void sendCodeAgain() {
        // Resends to the same number from the intent. The SMS result reaches afterSendCode through
        // the base class's event handler.
        sendSmsCode(areaCode, mobile);
    }

    @Override
    protected String sendFailedMessage() {
        // The base class shows this text as a long toast when a resend fails.
        return "发送验证码失败，请检查手机号或网络连接";
    }

    /**
     * The code is 4 to 8 characters.
     */
    private void checkEnable() {
        int length = edtVerifCode.getText().toString().trim().length();
        // Trimmed lengths 4 to 8 pass. "1234" (4) enables the button, "123" (3) and a 9-character
        // code do not.
        boolean enable = length > 3 && length < 9;
        btnNext.setEnabled(enable);
        btnNext.setAlpha(enable ? 1f : 0.5f);
    }
}
