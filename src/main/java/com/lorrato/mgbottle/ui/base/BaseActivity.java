package com.lorrato.mgbottle.ui.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrato.mgbottle.R;

/**
 * Base of every screen: the navigation bar (layout_navigation_bar), the status bar, and whether the
 * screen is gone, which network callbacks check from other threads.
 */
public class BaseActivity extends AppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    protected Context context;
    protected ImageView ivNavLeft;
    protected TextView tvNavTitle;
    protected TextView tvNavRight;
    protected ImageView ivNavRight;
    /**
     * True: the status bar takes the navigation bar's colour. False: the page draws under a
     * translucent status bar. Set it before super.onCreate.
     */
    protected boolean immersive = true;
    private volatile boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && immersive) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !immersive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Binds the navigation bar of the content view; the back arrow closes the screen.
     */
    protected void initNavigationBar() {
        ivNavLeft = findViewById(R.id.ivNavLeft);
        tvNavTitle = findViewById(R.id.tvNavTitle);
        tvNavRight = findViewById(R.id.tvNavRight);
        ivNavRight = findViewById(R.id.ivNavRight);
        if (ivNavLeft != null) {
            ivNavLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    protected void setNavRightEnable(boolean enable) {
        tvNavRight.setEnabled(enable);
        tvNavRight.setAlpha(enable ? 1f : 0.5f);
    }

    public Activity getActivity() {
        return this;
    }

    public boolean activityDestroyed() {
        return destroyed;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
