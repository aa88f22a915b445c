/*
 * Lets a user with neither a mobile nor an email bound attach an email and password to the current
 * account. Input is first checked on the device: the email format, and a trimmed password of 6 to
 * 20 characters. nextAction then asks the server whether the email is already taken, and calls
 * submit only when that check fails. submit sends the bind request and turns server error codes
 * into messages. On success it refreshes the user's info and closes after a confirmation dialog.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.ValidateUtil;

import org.json.JSONObject;

public class OtherBindEmailActivity extends BaseActivity {
    private EditText edtEmail;
    private Button btnNext;

    private EditText edtPassword;
    /**
     * Replaced by a new dialog at the start of each network step; the callbacks dismiss whichever
     * one is current.
     */
    private LoadingProgress loginLoading;

    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_email);

        UserSharedPreferencesUtil prefs = UserSharedPreferencesUtil.getInstance();

        // Binding is offered only when both the stored mobile and email are empty. Otherwise the
        // screen closes at once, before any views are looked up or listeners attached.
        if (TextUtils.isEmpty(prefs.getMobile())
                && TextUtils.isEmpty(prefs.getEmail())) {
            initComponent();
            bindEvent();
        } else {
            Toast.makeText(this.context, "已经绑定过账号了,无需再次绑定", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("绑定账号");
        tvNavRight.setVisibility(View.GONE);

        this.edtEmail = (EditText) findViewById(R.id.edt_email);
        this.edtPassword = (EditText) findViewById(R.id.edt_password);
        this.btnNext = (Button) findViewById(R.id.btn_next);
        View tvByMobile = findViewById(R.id.tv_by_mobile);
        // The mobile-binding link is shown when any entry of the registration order equals
        // "mobile". For example {"email","mobile"} shows it, while an empty array leaves useMobile
        // false and hides it.
        String[] regOrder = AppUtil.regOrder();
        boolean useMobile = false;
        for(String order: regOrder) {
            if("mobile".equals(order)) {
                useMobile = true;
            }
        }
        if(useMobile) {
            tvByMobile.setVisibility(View.VISIBLE);
        } else {
            tvByMobile.setVisibility(View.GONE);
        }

        checkEnable();
    }

    private void bindEvent() {
        this.ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.edtEmail.addTextChangedListener(new TextWatcher() {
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
        this.edtPassword.addTextChangedListener(new TextWatcher() {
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
        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
        // Switching to mobile binding starts that screen and finishes this one, so Back does not
        // return here.
        findViewById(R.id.tv_by_mobile)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(context, OtherBindMobileActivity.class));
                        finish();
                    }
                });
    }

    /**
     * The two toast-producing checks run first so the user sees which field is wrong. The
     * checkEnable call applies the same rules and stops silently if either still fails.
     */
    private void nextAction() {
        if(!checkEmail()) {
            return;
        }
        if(!checkPassword()) {
            return;
        }
        if(!checkEnable()) {
            return;
        }

        // The non-cancelable progress dialog blocks further taps while the existence check is in
        // flight; both callbacks dismiss it.
        this.loginLoading = new LoadingProgress(context, "");
        this.loginLoading.setCancelable(false);
        this.loginLoading.show();
        this.email = this.edtEmail.getText().toString().trim();
        // A failed existence check means the email is free to bind
        AccountAPI.checkEmailExist(this.email, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                // If the activity has been destroyed the callback returns without touching views;
                // otherwise the UI work is posted to the main thread.
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLoading.dismiss();
                        submit();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject obj) {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An email that already exists ends the flow here with a toast; submit is
                        // not called and the button stays usable.
                        loginLoading.dismiss();
                        Toast.makeText(context, "抱歉,该邮箱已经注册过了,不能用来绑定新号", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void submit() {
        // Both values are read again from the fields and trimmed, matching what the checks
        // validated.
        this.email = this.edtEmail.getText().toString().trim();
        this.password = this.edtPassword.getText().toString().trim();

        // Dimming and disabling the button guards against a second bind request. Only the failure
        // path restores it, since success ends in finish().
        this.btnNext.setAlpha(0.5f);
        this.btnNext.setEnabled(false);

        this.loginLoading = new LoadingProgress(context, "正在绑定");
        this.loginLoading.setCancelable(false);
        this.loginLoading.show();
        // The code argument is a fixed string here, not user input.
        String code = "_default";

        AccountAPI.bindEmail(this.email, code, this.password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        btnNext.setAlpha(1f);
                        btnNext.setEnabled(true);
                        loginLoading.dismiss();

                        // A generic message is the fallback. The switch replaces it only for the
                        // four listed server error codes; any other code keeps the fallback.
                        String msg = "抱歉，网络异常或该账号已被注册";
                        switch (error.errorCode) {
                            case 4001020:
                                msg = "抱歉，该邮箱已经被注册";
                                break;
                            case 4001030:
                                msg = "抱歉，邮箱格式不正确";
                                break;
                            case 4001040:
                                msg = "抱歉，验证码不正确";
                                break;
                            case 4002010:
                                msg = "抱歉, 已经绑定过了,不能重复绑定";
                                break;
                            default:
                                break;
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(final JSONObject successObj) {
                // The profile sync starts before the destroyed check, so it runs even if the
                // screen is gone by the time the bind succeeds.
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLoading.dismiss();
                        // Because the dialog is non-cancelable, its positive button is the only
                        // way out, and that button finishes the activity.
                        new AlertDialog
                                .Builder(context)
                                .setMessage("绑定成功")
                                .setCancelable(false)
                                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the trimmed password has 6 to 20 characters and the email passes
     * ValidateUtil.isEmail. For example "abc123" (6) passes, a 21-character password fails, and "
     * abcde " trims to 5 and fails.
     */
    private boolean checkEnable() {
        String email = this.edtEmail.getText().toString().trim();
        String password = this.edtPassword.getText().toString().trim();
        return password.length() > 5
                && password.length() < 21
                && ValidateUtil.isEmail(email);
    }

    /**
     * Same email rule as checkEnable, but shows a toast when it fails.
     */
    private boolean checkEmail() {
        String email = this.edtEmail.getText().toString().trim();
        boolean ok = ValidateUtil.isEmail(email);
        if(!ok) {
            Toast.makeText(this.context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /**
     * Same 6-to-20 trimmed-length rule as checkEnable, with a toast on failure; a 5-character
     * input such as "12345" fails.
     */
    private boolean checkPassword() {
        String password = this.edtPassword.getText().toString().trim();
        boolean ok = password.length() > 5 && password.length() < 21;
        if(!ok) {
            Toast.makeText(this.context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }
        return ok;
    }
}
