/*
 * Lets a logged-in user attach an email address to the account in two network steps. The Next
 * button first asks the server whether the trimmed address already exists. Only a failure reply
 * leads on to submit, which sends the bind request; a success reply stops with a toast. Each
 * callback returns early if the activity is already destroyed, and otherwise moves to the UI
 * thread before touching views. A confirmed bind ends the screen with RESULT_OK.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.ValidateUtil;

import org.json.JSONObject;

public class BindEmailActivity extends BaseActivity {

    private Button btnNext;
    private EditText edtEmail;
    /**
     * A new dialog is made for each request step; nextAction's dialog is dismissed before submit
     * replaces it.
     */
    private LoadingProgress loadingProgress;

    /**
     * The last submitted address, written in nextAction and read again from the field in submit.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_bind_email);

        // Without a login the screen closes at once, before any view lookup or listener setup.
        if(!AppUtil.checkLogin(context)) {
            finish();
            return;
        }

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("绑定邮箱");
        tvNavRight.setVisibility(View.GONE);


        edtEmail = (EditText) findViewById(R.id.edt_email);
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

        edtEmail.addTextChangedListener(new TextWatcher() {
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
    }

    private void nextAction() {
        // An invalid address stops here with a short toast and makes no network call.
        if(!checkEmail()) {
            return;
        }

        if(!checkEnable()) {
            return;
        }

        // The dialog is not cancelable, so the user cannot leave the wait while the existence
        // check is in flight. Each callback below dismisses it.
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        email = edtEmail.getText().toString().trim();

        AccountAPI.checkEmailExist(email, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError err) {
                // 代表改邮箱是可用的
                if(activityDestroyed()) {
                    return;
                }

                // Callbacks may arrive off the main thread, so the dialog work and the next step
                // run through runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        // submit opens its own progress dialog, so this one is closed first to
                        // avoid stacking two.
                        submit();
                    }
                });

            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                if(activityDestroyed()) {
                    return;
                }

                // 改邮箱被注册过了
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        Toast.makeText(context, "抱歉,该邮箱已经注册过了,不能用来绑定新号", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void submit() {

        email = edtEmail.getText().toString().trim();
        String code = "_default";
        String password = "";

        // The button is dimmed and disabled during the bind request so a second tap cannot send it
        // twice. Only the failure path re-enables it, because success ends the screen.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);

        loadingProgress = new LoadingProgress(context, "正在绑定");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        AccountAPI.bindEmail(email, code, password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError err) {

                if(activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1);
                        btnNext.setEnabled(true);
                        loadingProgress.dismiss();

                        String errStr = "";
                        // Each listed server error code gets its own message; any other code falls
                        // through to the generic network-or-registered text.
                        switch (err.errorCode) {
                            case 4001020:
                                errStr = "抱歉，该邮箱已经被注册";
                                break;

                            case 4001030:
                                errStr = "抱歉，邮箱格式不正确";
                                break;

                            case 4001040:
                                errStr = "抱歉，验证码不正确";
                                break;

                            case 4002010:
                                errStr = "抱歉, 已经绑定过了,不能重复绑定";
                                break;

                            default:
                                errStr = "抱歉，网络异常或该账号已被注册";
                                break;
                        }

                        Toast.makeText(context, errStr, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {

                // This runs before the destroyed check, so the profile sync still starts even if
                // the screen is already gone.
                UserAPI.syncMyInfoAndDoFurtherAction(null);

                if(activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        // The dialog is not cancelable, so the only way out is its button, which
                        // always goes through bindOK.
                        new AlertDialog.Builder(context).setMessage("绑定成功")
                                .setCancelable(false)
                                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        bindOK();
                                    }
                                }).show();

                    }
                });
            }
        });
    }

    /**
     * A silent validity test on the trimmed field; unlike checkEmail, it shows no toast.
     */
    private boolean checkEnable() {
        String email = edtEmail.getText().toString().trim();
        if(ValidateUtil.isEmail(email)) {
            return true;
        }

        return false;
    }

    private boolean checkEmail() {
        String email = edtEmail.getText().toString().trim();

        boolean ok = ValidateUtil.isEmail(email);
        if(!ok) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
        }

        return ok;
    }

    /**
     * RESULT_OK tells a caller that started this screen for a result that the bind succeeded.
     */
    private void bindOK() {
        setResult(RESULT_OK);
        finish();
    }
}
