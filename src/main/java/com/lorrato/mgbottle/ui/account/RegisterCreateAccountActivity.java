package com.lorrato.mgbottle.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.base.BaseActivity;

/**
 * First step of registration: the name. It starts a NewAccount with that name and hands it to
 * RegisterCreateInfoActivity, which shows the name read-only and asks for the rest of the profile.
 */
public class RegisterCreateAccountActivity extends BaseActivity {
    private EditText edtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_create_account);
        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("开通账号");
        edtName = (EditText) findViewById(R.id.edt_name);
    }

    private void bindEvent() {
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
    }

    private void nextAction() {
        // The same rule RegisterCreateInfoActivity applies before going on: 2 characters or more.
        String name = edtName.getText().toString().trim();
        if (name.length() < 2) {
            Toast.makeText(context, "请输入名称,2个字以上", Toast.LENGTH_SHORT).show();
            return;
        }

        NewAccount account = new NewAccount();
        account.name = name;
        startActivity(RegisterCreateInfoActivity.createIntent(context, account));
    }
}
