/*
 * Builds the security menu from its layout and titles the shared navigation bar. It then registers
 * the activity itself as the single click listener for the back icon and the three menu rows.
 * onClick sorts taps by the id of the tapped view.
 */
package com.lorrato.mgbottle.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.base.BaseActivity;

/**
 * Entry screen for account security. It only routes taps to the bind-email, password and
 * delete-account screens and holds no state of its own.
 */
public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initComponent and bindEvent run, because bindEvent looks
        // up the row views by id in it.
        setContentView(R.layout.account_activity_security);

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("账号与安全");

    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(this);

        findViewById(R.id.layout_bind_email_bar).setOnClickListener(this);
        findViewById(R.id.layout_reset_password_bar).setOnClickListener(this);
        findViewById(R.id.layout_delete_bar).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids with no branch below are ignored, so a new row needs both a listener in bindEvent
        // and a branch here.
        int viewId = v.getId();

        if(viewId == R.id.ivNavLeft) {
            finish();

        } else if (viewId == R.id.layout_bind_email_bar) {
            startActivity(new Intent(context, BindEmailActivity.class));

        } else if (viewId == R.id.layout_reset_password_bar) {
            startActivity(new Intent(context, UpdatePasswordActivity.class));

        } else if (viewId == R.id.layout_delete_bar) {
            startActivity(new Intent(context, DeleteAccountActivity.class));
        }
    }
}
