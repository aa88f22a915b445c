package com.lorrato.mgbottle.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.base.BaseActivity;

/**
 * Start of account deletion: tells what deleting the account means, then leads to
 * DeleteAccountMobileActivity, which verifies the bound mobile and the password.
 */
public class DeleteAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_delete);

        initNavigationBar();
        tvNavTitle.setText("注销账号");

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, DeleteAccountMobileActivity.class));
            }
        });
    }
}
