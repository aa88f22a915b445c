/*
 * Stands in for the chat tab when no user is logged in: it inflates an empty-state layout titled
 * 聊天 and offers two buttons. onClick, set on both buttons in initComponent, starts LoginActivity
 * or RegisterCreateAccountActivity depending on the clicked view's id.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.ui.account.RegisterCreateAccountActivity;
import com.lorrato.mgbottle.ui.base.BaseFragment;

public class UnLoginFragmentMessage extends BaseFragment implements View.OnClickListener {
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in mView so initComponent can find its children; it must be assigned before
        // initComponent runs.
        mView = inflater.inflate(R.layout.fragment_unlogin_empty, container, false);
        initComponent();
        return mView;
    }

    private void initComponent() {
        ((TextView) mView.findViewById(R.id.tvNavTitle)).setText("聊天");
        mView.findViewById(R.id.btn_register).setOnClickListener(this);
        mView.findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons fall through with no action; the fragment stays in place
        // after starting either activity.
        switch (v.getId()) {
            case R.id.btn_login:
                startActivity(new Intent(getContext(), LoginActivity.class));
                break;
            case R.id.btn_register:
                startActivity(new Intent(getContext(), RegisterCreateAccountActivity.class));
                break;
        }
    }
}
