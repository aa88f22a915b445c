/*
 * Shows the signed-in user's avatar on a radar screen and, six seconds after creation, runs a
 * login check unless the screen was paused in between. onCreate builds the views and posts a
 * delayed message whose handler calls showLucky. onPause clears the validate flag that showLucky
 * tests, so leaving the screen before the delay ends suppresses the check.
 */
package com.lorrato.mgbottle.ui.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.base.BaseActivity;

import io.realm.Realm;

public class RadarActivity extends BaseActivity {

    /**
     * Gate read by showLucky: set true on create and false in onPause, so it records whether the
     * screen stayed in the foreground.
     */
    boolean validate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_radar);
        initComponent();

        validate = true;

        // Message 0 is delivered after 6000 ms; the destroyed check keeps the callback from acting
        // on a finished activity.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(activityDestroyed()) return;
                showLucky();
            }
        }.sendEmptyMessageDelayed(0, 6000);
    }

    private void initComponent() {
        ImageView ivAvatar = findViewById(R.id.img_avatar);
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        String avatarURLString = null;
        if(userID != null) {
            // Realm is opened only when a user ID is stored, and closed right after the lookup;
            // the avatar string is read before closing.
            Realm realm = Realm.getDefaultInstance();
            User user = UserHelper.userWithUserID(userID, realm);
            if(user != null) {
                avatarURLString = URLHelper.avatarURL(user.realmGet$avatarURLString());
            }
            realm.close();
        }
        // With no stored user ID or no matching user, the avatar view keeps its layout default.
        if(avatarURLString != null) {
            Glide.with(context).load(avatarURLString)
                    .apply(new RequestOptions().circleCrop()).into(ivAvatar);
        }

        this.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showLucky() {
        if(validate) {
            AppUtil.checkLogin(context);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        validate = false;
    }
}
