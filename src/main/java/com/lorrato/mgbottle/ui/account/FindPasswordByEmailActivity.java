/*
 * Lets a user start a password reset by email. Tapping the next button validates the typed
 * address, asks the server whether it is registered, then asks it to send an auth code to that
 * address, and on success opens the reset screen with the address. The second request is started
 * from inside the first one's success callback, so it runs only after the existence check passes.
 * A non-cancelable loading dialog covers the whole chain. Results are moved to the UI thread with
 * runOnUiThread and are skipped once the activity is destroyed.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.OthersAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.ValidateUtil;

import org.json.JSONObject;

public class FindPasswordByEmailActivity extends BaseActivity {
    /**
     * Assigned in initComponent; read by both checkEmail and nextAction.
     */
    private EditText edtEmail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_find_password_by_email);
        // Runs before bindEvent so the email field is assigned before any click can reach
        // nextAction.
        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("找回密码");
        tvNavRight.setText("下一步");
        edtEmail = (EditText) findViewById(R.id.edt_email);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The right-hand navigation text serves as the next button.
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
    }

    private void nextAction() {
        if (!checkEmail()) return;

        // Final so the nested callbacks can capture it; it is the same trimmed text checkEmail
        // just validated.
        final String email = edtEmail.getText().toString().trim();
        final LoadingProgress loadingProgress = new LoadingProgress(context, "");
        // Not cancelable, so only the callback branches below can close it while the requests are
        // pending.
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        AccountAPI.checkEmailExist(email, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                // Callbacks can arrive after the screen is closed; touching its views or context
                // then is skipped.
                if (activityDestroyed()) return ;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // Every RequestError shows the not-registered alert, so a network failure
                        // looks the same to the user as an unknown address.
                        new AlertDialog.Builder(context)
                                .setMessage("该邮箱未注册,请输入您开通账号时绑定的邮箱。")
                                .setPositiveButton("好的", null)
                                .show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject json) {
                // This outer callback has no destroyed check of its own, so the code request
                // starts even if the screen has closed; only the inner callbacks check.
                OthersAPI.sendAuthCode(email, "", "findpassword",
                        new ApiRequest.RequestCallback() {
                            @Override
                            public void onFailure(RequestError error) {
                                if (activityDestroyed()) return ;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingProgress.dismiss();
                                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(JSONObject json) {
                                if (activityDestroyed()) return ;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingProgress.dismiss();
                                        // The reset screen receives the email, which identifies
                                        // the account whose code was just sent.
                                        startActivity(FindPasswordResetActivity.createIntent(context, email));
                                    }
                                });
                            }
                        });
            }
        });
    }

    //check email
    private boolean checkEmail() {
        // Trims the input the same way nextAction does, so the value validated is the value sent.
        String email = edtEmail.getText().toString().trim();

        boolean result = ValidateUtil.isEmail(email);
        if (!result) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
        }

        return result;
    }
}
