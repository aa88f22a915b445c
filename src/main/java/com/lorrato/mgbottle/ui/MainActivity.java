package com.lorrato.mgbottle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.OthersAPI;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.ui.activitys.UnLoginFragmentMessage;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.base.BaseFragment;

/**
 * The main screen: four tabs (home, bottles, chat, more) over a bottom bar. A tab's fragment is
 * added the first time it is chosen and is then only shown or hidden. The shown tab gets
 * onFragmentResume when it appears or the screen resumes, and onFragmentPause when it is left or
 * the screen pauses, but only once its view exists.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String KEY_CURRENT_TAB = "key_current_tab";
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_bottle, R.id.tab_message, R.id.tab_more};

    private final TextView[] tabViews = new TextView[TAB_IDS.length];
    private int currentTab = -1;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int i = 0; i < TAB_IDS.length; i++) {
            tabViews[i] = (TextView) findViewById(TAB_IDS[i]);
            tabViews[i].setOnClickListener(this);
        }
        selectTab(savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_CURRENT_TAB, 0));

        // The first time the app comes to the front MyApplication does not sync or start the IM,
        // so the main screen does it; all do nothing while logged out.
        MyApplication.getApplication().syncOnceImportantData();
        MyApplication.getApplication().sync();
        MyApplication.getApplication().startFaye();
        // The taboo words the chat and card bottles check against; nothing else fetches them.
        OthersAPI.syncTaboos();
        // Nothing else fetches my own user (the more tab's header, the VIP state) after a login.
        if (UserSharedPreferencesUtil.getInstance().isLogined()) {
            UserAPI.syncMyInfoAndDoFurtherAction(null);
        }
    }

    /**
     * The chat tab is decided once: login and logout restart the app from the splash.
     */
    private BaseFragment createFragment(int index) {
        switch (index) {
            case 0:
                return new FragmentHome();
            case 1:
                return new FragmentBottle();
            case 2:
                if (UserSharedPreferencesUtil.getInstance().isLogined()) {
                    return new FragmentMessage();
                }
                return new UnLoginFragmentMessage();
            default:
                return new FragmentMore();
        }
    }

    private static String tagOf(int index) {
        return "tab_" + index;
    }

    private BaseFragment fragmentAt(int index) {
        if (index < 0) return null;
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(tagOf(index));
    }

    private BaseFragment currentFragment() {
        return fragmentAt(currentTab);
    }

    private void selectTab(int index) {
        if (index == currentTab) return;
        BaseFragment old = currentFragment();
        if (resumed && old != null && old.getView() != null) {
            old.onFragmentPause();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            BaseFragment fragment = fragmentAt(i);
            if (i != index && fragment != null && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        BaseFragment fragment = fragmentAt(index);
        if (fragment == null) {
            fragment = createFragment(index);
            transaction.add(R.id.layout_container, fragment, tagOf(index));
        } else {
            transaction.show(fragment);
        }
        // Run now, so a fragment added while the screen is up has its view before its hook.
        transaction.commitNow();
        currentTab = index;

        int selectedColor = ContextCompat.getColor(context, R.color.main);
        int normalColor = ContextCompat.getColor(context, R.color.text_light);
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setTextColor(i == index ? selectedColor : normalColor);
        }

        if (resumed && fragment.getView() != null) {
            fragment.onFragmentResume();
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                selectTab(i);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        BaseFragment fragment = currentFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.onFragmentResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        BaseFragment fragment = currentFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.onFragmentPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB, currentTab);
    }

    /**
     * super hands each result to the fragment that started the request (FragmentBottle's publish).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The tabs' location helpers ask through this activity, so the answer goes back to the shown
     * tab, the one that asked; the others would answer it a second time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = currentFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
