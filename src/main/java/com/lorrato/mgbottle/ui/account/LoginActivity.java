/*
 * Runs the sign-in screen: it refills the account field from the last saved login, builds tappable
 * agreement and privacy links, and sends an email or mobile login request through AccountAPI. The
 * saved login is written as "email:<input>" or "mobile:<input>:<areacode>" under
 * UsageStateUtil.keyLogAccount, and initComponent parses that same format on the next visit. The
 * shared loginLoading field is created in login() and dismissed by LoginCallback when the request
 * ends. A successful login saves the token, resets the application and restarts the task at
 * SplashActivity. On every creation, a consent dialog appears until the "privacy_agree" flag has
 * been stored as true.
 */
package com.lorrato.mgbottle.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppHelper;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.ui.activitys.CommonWebActivity;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.AreaCodeConst;
import com.lorrato.mgbottle.utils.ScreenUtil;
import com.lorrato.mgbottle.utils.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {

    private EditText edtEmail;
    private EditText edtPassword;
    private LoadingProgress loginLoading;

    private View layoutAreacode;
    private EditText edtAreaCode;
    /**
     * Area code that counts as the default: setAreaCode clears and hides the area field when given
     * this value, and login() falls back to it when the field is empty. The strict mobile-number
     * check in login() compares against the literal "86", not this field.
     */
    private String defaultAreaCode = "86";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_login);

        // Order matters: initComponent calls initNavigationBar and looks up the views that
        // bindEvent then attaches listeners to, so binding first would hit unset fields.
        initComponent();
        bindEvent();
        showPrivacyDialog();
    }

    private void initComponent() {
        this.initNavigationBar();
        this.tvNavTitle.setText("登录");
        this.tvNavRight.setText("开通账号");

        edtEmail = findViewById(R.id.edt_email);
        edtPassword = findViewById(R.id.edt_password);

        layoutAreacode = findViewById(R.id.layout_areacode);
        edtAreaCode = findViewById(R.id.edt_area_code);

        // 读取最后一次登录账户信息
        try {
            // Any parse problem, or a missing or empty value, leaves the fields blank. The catch
            // below swallows the error so the screen still opens.
            String account = UsageStateUtil.getInstance().getString(UsageStateUtil.keyLogAccount);
            if (!TextUtils.isEmpty(account)) {
                String[] infos = account.split(":");
                // Needs at least "type:value"; a value with no colon is ignored.
                if (infos.length > 1) {
                    String type = infos[0];
                    switch (type) {
                        case "email":
                            edtEmail.setText(infos[1]);
                            break;
                        case "mobile":
                            // Mobile numbers go into the same field as emails. The stored code
                            // gets a "+" that setAreaCode strips again, so a stored "86" keeps the
                            // area row hidden.
                            edtEmail.setText(infos[1]);
                            if (infos.length > 2 && !TextUtils.isEmpty(infos[2])) {
                                setAreaCode("+" + infos[2]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // app协议and隐私
        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        String app = getString(R.string.app_name);
        String agreementTitle = getString(R.string.app_agreement);
        String privacyTitle = getString(R.string.app_privacy);

        // Each span covers the first occurrence of the agreement or privacy title in this text,
        // found by indexOf.
        String content = "注册即表示同意 " + app + " " + agreementTitle + "和" + privacyTitle;
        SpannableString agreement = new SpannableString(content);

        agreement.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 协议
                String url = AppConfig.getInstance().homepageBaseURL + Consts.AgreementURL;
                ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                    url = "file:///android_asset/www" + Consts.AgreementURL;
                }

                startActivity(CommonWebActivity.createIntent(context, url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Drops the default link underline and uses the app's main_light color, so the
                // title looks like highlighted text.
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(context, R.color.main_light));
            }
        }, content.indexOf(agreementTitle), content.indexOf(agreementTitle) + agreementTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreement.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 隐私
                String url = AppConfig.getInstance().homepageBaseURL + Consts.PrivacyURL;
                ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                    url = "file:///android_asset/www" + Consts.PrivacyURL;
                }

                startActivity(CommonWebActivity.createIntent(context, url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(context, R.color.main_light));
            }
        }, content.indexOf(privacyTitle), content.indexOf(privacyTitle) + privacyTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPrivacy.setText(agreement);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the
        // links would not respond.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindEvent() {
        this.ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RegisterCreateAccountActivity.class));
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        findViewById(R.id.tv_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 找回密码
                startActivity(new Intent(context, LoginProblemsActivity.class));
            }
        });

        // The label and the area field open the same chooser. Once manual entry is picked, the
        // field's listener is removed, so only this label can reopen the chooser.
        findViewById(R.id.tv_area_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选择国家区号
                choiceAreaCodeAction();
            }
        });
        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选择国家区号
                choiceAreaCodeAction();
            }
        });
    }

    private void choiceAreaCodeAction() {
        // The areas and codes arrays are matched by position. "手动输入" is appended after all areas,
        // so its index equals areas.length and lies past the end of codes.
        final String[] areas = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();
        List<String> tempAreas = new ArrayList<>();
        for (String area : areas) {
            tempAreas.add(area);
        }
        tempAreas.add("手动输入");
        String[] items = tempAreas.toArray(new String[tempAreas.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String area = "";
                // Example: with 40 codes, tapping item 40 (manual entry) leaves area as "". Any
                // index inside codes returns that entry's code.
                if (which < codes.length) {
                    area = codes[which];
                }
                // An empty code never equals the default, so setAreaCode shows the row with a
                // blank field, ready for typing.
                setAreaCode(area);
                if (TextUtils.isEmpty(area)) {
                    // 手动输入
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();
                    // Focus and the soft keyboard are requested one second later rather than
                    // inside the item-click callback.
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            InputMethodManager imm = (InputMethodManager) edtAreaCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void setAreaCode(String areaCode) {
        // Removes every "+", so "+86" and "86" behave alike. Example: "+86" becomes "86", which
        // hides the row; "+1" becomes "1", which is shown in the field.
        areaCode = areaCode.replace("+", "");
        if (areaCode.equals(defaultAreaCode)) {
            edtAreaCode.setText("");
            layoutAreacode.setVisibility(View.GONE);
        } else {
            edtAreaCode.setText(areaCode);
            layoutAreacode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both the account and the password are trimmed. An empty area field means the default code,
     * so the mobile check below treats it as "86".
     */
    private void login() {
        String input = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        String areacode = edtAreaCode.getText().toString().trim().replace("+", "");
        areacode = TextUtils.isEmpty(areacode) ? defaultAreaCode : areacode;
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Email addresses skip the phone checks. With code 86, the input must pass isMobileNO.
        // With any other code, only length is checked: "123" with code 44 is rejected, while
        // "12345" is accepted.
        if (!ValidateUtil.isEmail(input)) {
            if ("86".equals(areacode)) {
                if (!ValidateUtil.isMobileNO(input)) {
                    Toast.makeText(LoginActivity.this, "请输入正确的手机号或邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (input.length() < 4) {
                    Toast.makeText(LoginActivity.this, "请输入正确的手机号或邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        String phoneOrEmail;

        // isEmail is checked again here to choose the request type; validation above has already
        // ruled out anything that is neither a valid email nor an acceptable number.
        if (ValidateUtil.isEmail(input)) {
            // 邮箱登录
            phoneOrEmail = "email:" + input;

            // The progress dialog cannot be cancelled, so the user waits until LoginCallback
            // dismisses it on success or failure.
            loginLoading = new LoadingProgress(this, "登录中...");
            loginLoading.setCancelable(false);
            loginLoading.show();
            AccountAPI.loginByEmail(input, password, new LoginCallback(LoginCallback.LOGIN_TYPE_NORMAL));
        } else {
            // 手机号登录
            phoneOrEmail = "mobile:" + input + ":" + areacode;
            // The mobile request sends the number as "+<code>-<number>". Example: code 44 and
            // 12345 give "+44-12345".
            String inputTemp = "+" + areacode + "-" + input;

            loginLoading = new LoadingProgress(this, "登录中...");
            loginLoading.setCancelable(false);
            loginLoading.show();
            AccountAPI.loginByMobile(inputTemp, password, new LoginCallback(LoginCallback.LOGIN_TYPE_NORMAL));
        }

        // 保存登录账户信息
        UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount, phoneOrEmail);
    }

    /**
     * Inner class, so it reads the enclosing activity's loginLoading and starts activities through
     * it.
     */
    class LoginCallback implements ResultCallback<LoginUser> {

        private int loginType;
        private String loginErrMsg = "囧，出错了";
        private static final int LOGIN_TYPE_NORMAL = 1;
        private static final int LOGIN_TYPE_THIRD_PARTY = 2;

        /**
         * Any other type value leaves loginType at 0 and keeps the default "囧，出错了" message.
         */
        public LoginCallback(int type) {
            if (type == LOGIN_TYPE_NORMAL) {
                this.loginType = LOGIN_TYPE_NORMAL;
                this.loginErrMsg = "账号或密码错误";
            } else if (type == LOGIN_TYPE_THIRD_PARTY) {
                this.loginType = LOGIN_TYPE_THIRD_PARTY;
                this.loginErrMsg = "囧，出错了";
            }
        }

        @Override
        public void onFailure(final RequestError e) {
            // Once the activity is destroyed the result is dropped; otherwise the UI work is
            // posted to the main thread with runOnUiThread.
            if (activityDestroyed()) return;
            LoginActivity.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginLoading.dismiss();
                    Toast.makeText(LoginActivity.this, loginErrMsg, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onCompletion(final LoginUser loginUser) {
            if (activityDestroyed()) return;
            LoginActivity.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginLoading.dismiss();
                    // The token and user are saved and the application reset before SplashActivity
                    // starts. CLEAR_TASK with NEW_TASK clears the existing task, so Back cannot
                    // return to this login screen.
                    AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);
                    MyApplication.getApplication().reset();

                    Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
    }

    private void showPrivacyDialog() {
        // Once the flag is true, the dialog is never built again. If it is still false, the dialog
        // returns on every creation of this activity.
        if (UsageStateUtil.getInstance().getBoolean("privacy_agree", false)) {
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.EmptyDialog).create();
        // The dialog is shown before its window gets the custom content view and size.
        dialog.show();
        dialog.setCancelable(false);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.privacy_doalig, null);
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        //设置对话框位置
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        //设置宽高
        attributes.width = (int) (ScreenUtil.screenWidthPixels(context) * 0.9);
        attributes.height = (int) (ScreenUtil.screenHeightPixels(context) * 0.6);
        window.setAttributes(attributes);

        TextView tvContent = view.findViewById(R.id.tv_content);
        String app = getString(R.string.app_name);
        String agreementTitle = getString(R.string.app_agreement);
        String privacyTitle = getString(R.string.app_privacy);

        String content = "欢迎使用 " + app + " !\n我们依据最新的监管要求更新了"
                + app + " " + agreementTitle + "和" + privacyTitle + "，特向您说明如下：\n\n" +
                "1.为了帮助您发现更多有趣的内容，会根据您的使用习惯推荐更好的内容；\n\n" +
                "2.基于您的授权，我们可能会获取您的位置等信息来推荐给您附近的内容，" +
                "您可以选择拒绝或取消授权；\n\n" +
                "3.未经您的同意，我们不会从第三方获取、共享或向其提供您的信息；\n\n" +
                "您可以查询、更正、删除您的个人信息，我们也提供账户注销的渠道。\n\n" +
                "我们非常重视您的个人信息保护，关于个人信息收集和使用的详细信息，" +
                "您可以点击 " + app + " " + agreementTitle + "和" + privacyTitle + "进行了解。\n" +
                "需要您的同意，我们才能为您提供服务哦。";

        SpannableString agreement = new SpannableString(content);

        // Starting each search one past the last match finds every occurrence, not just the first.
        // Example: the agreement title appears twice in this text, so two spans are added and the
        // third search returns -1 and ends the loop. The limit of 10 bounds the loop.
        int index = 0;
        for (int i = 0; i < 10; i++) {
            index++;
            index = content.indexOf(agreementTitle, index);
            if (index == -1) {
                break;
            }

            agreement.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // 协议
                    String url = AppConfig.getInstance().homepageBaseURL + Consts.AgreementURL;
                    ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                        url = "file:///android_asset/www" + Consts.AgreementURL;
                    }

                    startActivity(CommonWebActivity.createIntent(context, url));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                }
            }, index, agreementTitle.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            LogUtil.d(TAG, "index: " + index);
        }

        // Same search for the privacy title, starting again from index 0.
        index = 0;
        for (int i = 0; i < 10; i++) {
            index++;
            index = content.indexOf(privacyTitle, index);
            if (index == -1) {
                break;
            }

            agreement.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // 隐私
                    String url = AppConfig.getInstance().homepageBaseURL + Consts.PrivacyURL;
                    ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                        url = "file:///android_asset/www" + Consts.PrivacyURL;
                    }

                    startActivity(CommonWebActivity.createIntent(context, url));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                }
            }, index, privacyTitle.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            LogUtil.d(TAG, "index: " + index);
        }

        tvContent.setText(agreement);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Agreeing stores the flag, so later launches skip this dialog.
        view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
            }
        });

        // Declining opens a second, non-cancelable prompt. "同意并继续使用" stores the flag. "退出应用" only
        // finishes this activity and leaves the flag unset, so the consent dialog appears again
        // the next time this screen is created.
        view.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                String msg = getString(R.string.app_name) +
                        " 仅会将您的信息用于为您提供服务和改善体验，我" +
                        "们将全力保障您的信息安全，请您放心同意后可使用。\n" +
                        "若您不同意本隐私政策，很遗憾我们将无" +
                        "法为您提供服务。";
                new AlertDialog.Builder(context)
                        .setTitle("温馨提示")
                        .setMessage(msg)
                        .setPositiveButton("【同意并继续使用】", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
                            }
                        })
                        .setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }
}
