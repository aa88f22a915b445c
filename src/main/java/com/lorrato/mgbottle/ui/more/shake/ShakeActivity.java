/*
 * Sensor readings and the button both lead to shake(), which sends at most one ShakeAPI request at
 * a time and, on a result, shows the found user's avatar and name in a panel whose click opens
 * that user's profile. The sensor listener is added in onResume and removed in onPause, so shakes
 * are detected only while the screen is in front. The isFetching flag is set before each request
 * and cleared on the UI thread when the reply or failure is handled; shakeTimes counts the
 * requests sent.
 */
package com.lorrato.mgbottle.ui.more.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.ShakeAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;

/**
 * 摇一摇: shaking the phone (or tapping the button, for devices without an accelerometer) asks the
 * server for another user; tapping the one found opens their profile.
 */
public class ShakeActivity extends BaseActivity implements SensorEventListener {
    /**
     * A shake: total acceleration beyond this many g.
     */
    private static final float SHAKE_THRESHOLD_G = 2.0f;
    /**
     * One physical shake gives many readings over the threshold; only the first reading in each
     * window of more than 1000 ms starts a shake.
     */
    private static final long SHAKE_INTERVAL_MS = 1000;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Wall-clock time in ms of the last accepted sensor shake; starting at 0 lets the first strong
     * reading pass.
     */
    private long lastShakeTime = 0;
    /**
     * While true, shake() returns at once, so the sensor and the button together never have two
     * requests pending.
     */
    private boolean isFetching = false;
    /**
     * Raised before each request and passed to ShakeAPI.shake; it is not reset when a user is
     * found.
     */
    private int shakeTimes = 0;

    private TextView tvTips;
    private View layoutUser;
    private ImageView imgAvatar;
    private TextView tvName;
    /**
     * Null until the first successful result, so taps on the panel before then do nothing.
     */
    private DiscoveredUser foundUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_shake);

        initNavigationBar();
        tvNavTitle.setText("摇一摇");
        tvTips = findViewById(R.id.tv_tips);
        layoutUser = findViewById(R.id.layout_user);
        imgAvatar = findViewById(R.id.img_avatar);
        tvName = findViewById(R.id.tv_name);

        // With no sensor service or no accelerometer, accelerometer stays null; later code tests
        // only accelerometer, which can be non-null only when sensorManager is too.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // The tip asks for a shake or a button tap, depending on whether an accelerometer exists.
        tvTips.setText(accelerometer != null ? "摇动手机，遇见一个人" : "点下面的按钮，遇见一个人");

        findViewById(R.id.btn_shake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shake();
            }
        });
        layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (foundUser != null) {
                    startActivity(ProfileActivity.createIntent(context, foundUser.userID));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (accelerometer != null) {
            // SENSOR_DELAY_UI gives a rate suited to UI updates, enough to catch a shake.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (accelerometer != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Magnitude in units of g: at rest about 9.81 m/s² gives about 1 g; a reading of (20, 10,
        // 5) gives sqrt(525) ≈ 22.9 m/s² ≈ 2.34 g, above the 2.0 threshold.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (g > SHAKE_THRESHOLD_G && now - lastShakeTime > SHAKE_INTERVAL_MS) {
            lastShakeTime = now;
            shake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void shake() {
        if (isFetching) {
            return;
        }
        isFetching = true;
        // Counted before the request, so the first request sends 1.
        shakeTimes++;
        tvTips.setText("正在寻找...");
        ShakeAPI.shake(ShakeAPI.Type.User, shakeTimes, new ResultCallback<ShakeAPI.ShakeResult>() {
            @Override
            public void onCompletion(final ShakeAPI.ShakeResult result) {
                // The reply can arrive after the activity is gone; then no views are touched.
                if (activityDestroyed()) return;
                // Views and isFetching are only changed on the UI thread, so the callback posts
                // its work there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // No user found: only the tip changes, and a panel from an earlier success
                        // stays as it was.
                        if (result == null || result.user == null) {
                            tvTips.setText("没有摇到人，再试一次吧");
                            return;
                        }
                        showUser(result.user);
                    }
                });
            }

            @Override
            public void onFailure(final RequestError err) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // An empty server message is replaced by a generic network-error text,
                        // shown both as the tip and as a toast.
                        String msg = TextUtils.isEmpty(err.errorMessage) ? "网络异常" : err.errorMessage;
                        tvTips.setText(msg);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showUser(DiscoveredUser user) {
        foundUser = user;
        tvTips.setText("摇到了一个人，点一下看看TA");
        layoutUser.setVisibility(View.VISIBLE);
        Glide.with(context).load(URLHelper.avatarURL(user.avatarURLString, URLHelper.AvatarSize.Big))
                .apply(new RequestOptions().circleCrop()).into(imgAvatar);
        // Falls back to the user ID when the nickname is empty.
        tvName.setText(TextUtils.isEmpty(user.nickname) ? user.userID : user.nickname);
    }
}
