/*
 * Runs the settings screen for the signed-in user. The security row opens account security only
 * after AppUtil.checkLogin passes, and the label shows the version code from CommonUtil. The
 * logout button asks for confirmation before logout wipes local state and restarts the app at the
 * entry screen.
 */
package com.lorrato.mgbottle.ui.more.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.fayeim.FayeIM;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.NotificationHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.AccountAPI;
import com.lorrato.mgbottle.ui.account.AccountSecurityActivity;
import com.lorrato.mgbottle.ui.activitys.EntryActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.utils.CommonUtil;

import io.realm.Realm;

/**
 * 设置: account security, the app version, and logging out.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_setting);

        initNavigationBar();
        tvNavTitle.setText("设置");
        ((TextView) findViewById(R.id.tv_version)).setText("版本 " + CommonUtil.getVersionCode(context));

        findViewById(R.id.layout_security_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.checkLogin(context)) {
                    startActivity(new Intent(context, AccountSecurityActivity.class));
                }
            }
        });
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does nothing; only confirm calls logout.
                new AlertDialog.Builder(context).setMessage("确定退出登录?")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        }).show();
            }
        });
    }

    /**
     * The same clean-up as deleting the account, then back to the entry screen in a new task.
     */
    private void logout() {
        // The IM connection is stopped before any local store is wiped.
        FayeIM.stop();
        // Sent while the token is still stored; the result is not awaited.
        AccountAPI.logout(null);

        MyApplication.getApplication().unregisterThirdPartyPush();
        // Deletes every object in the default Realm in a single transaction.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        FileManager.cleanCaches();
        // Preferences are cleared after the Realm wipe; from here on no user ID is stored.
        UserSharedPreferencesUtil.getInstance().clearAllData();

        new NotificationHelper(getActivity()).cancelAll();

        MyApplication.getApplication().reset();

        Intent intent = new Intent(getActivity(), EntryActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, this one included, so Back
        // cannot return to the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
