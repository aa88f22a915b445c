package com.lorrato.mgbottle.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.ui.account.RegisterCreateAccountActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;

/**
 * Where SplashActivity sends a logged-out user who is not a tourist: log in, register, or try the
 * app as a tourist. It stays below those screens, so Back returns here; each of them leaves with a
 * cleared task once it is done.
 */
public class EntryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_tourist).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            startActivity(new Intent(context, LoginActivity.class));
        } else if (id == R.id.btn_register) {
            startActivity(new Intent(context, RegisterCreateAccountActivity.class));
        } else if (id == R.id.btn_tourist) {
            startActivity(new Intent(context, TouristInfoActivity.class));
        }
    }
}
