/*
 * Changes the signed-in user's password. The old and new values are read from two fields, checked
 * locally and sent in one request, with a blocking dialog shown until the server answers. A
 * failure shows the server's message or a fallback text, and success closes the screen.
 */
package com.lorrato.mgbottle.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {
    private EditText edt_old_password;
    private EditText edt_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_update_password);
        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("修改密码");

        edt_old_password = (EditText) findViewById(R.id.edt_old_password);
        edt_password = (EditText) findViewById(R.id.edt_password);

    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postIt();
            }
        });

    }

    private void postIt() {
        // Both values are trimmed first, so spaces at either end never count toward the length or
        // reach the server.
        String oldPassword = edt_old_password.getText().toString().trim();
        String newPassword = edt_password.getText().toString().trim();

        if (TextUtils.isEmpty(oldPassword)) {
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        int size = newPassword.length();
        // The new password must be 5 to 15 characters after trimming: "abcd" (4) and any
        // 16-character value are rejected, while "abcde" and any 15-character value pass. The old
        // password is only checked for being non-empty.
        if (size < 5 || size > 15) {
            Toast.makeText(this, "密码长度5~15位", Toast.LENGTH_SHORT).show();
            return;
        }
        // Held in a final local so the callbacks dismiss this exact dialog. It cannot be
        // cancelled, so the user waits for the reply.
        final LoadingProgress loginLoading = new LoadingProgress(this, "");
        loginLoading.setCancelable(false);
        loginLoading.show();

        // The new password is passed first, then the old one.
        AccountAPI.updatePassword(newPassword, oldPassword, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                if (activityDestroyed())
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLoading.dismiss();
                        // The server's own message is preferred; an empty one falls back to the
                        // generic "request error or wrong old password" text.
                        String errorMsg = error.errorMessage;
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "请求异常 或 旧密码错误";
                        }
                        Toast.makeText(UpdatePasswordActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject resultData) {
                if (activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLoading.dismiss();
                        Toast.makeText(UpdatePasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        // The screen closes only on success; on failure the fields keep their
                        // contents for another try.
                        finish();
                    }
                });
            }
        });
    }
}
