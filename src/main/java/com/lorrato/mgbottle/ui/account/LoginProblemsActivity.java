/*
 * Shows a menu of account-recovery routes. After setting the layout and navigation title, it wires
 * the back button to close the screen, two bars that open the mobile and email password-reset
 * screens, and a help link that opens a web page. Each tap just starts the next activity; nothing
 * is returned to this screen.
 */
package com.lorrato.mgbottle.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.ui.activitys.CommonWebActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;

public class LoginProblemsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity_login_problems);

        // Navigation bar views are set up by initNavigationBar inside initComponent, so
        // initComponent must run before bindEvent uses ivNavLeft.
        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        this.tvNavTitle.setText("登录遇到问题");
    }

    private void bindEvent() {
        this.ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.findViewById(R.id.layout_mobile_bar)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FindPasswordByMobileActivity.class);
                        startActivity(intent);
                    }
                });
        this.findViewById(R.id.layout_email_bar)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FindPasswordByEmailActivity.class);
                        startActivity(intent);
                    }
                });
        this.findViewById(R.id.tv_help)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The help page address is the configured homepage base URL with a fixed
                        // account help path appended.
                        String url = AppConfig.getInstance().homepageBaseURL + "/help/account";
                        startActivity(CommonWebActivity.createIntent(context, url));
                    }
                });

    }
}
