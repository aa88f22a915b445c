/*
 * Runs the membership centre screen, showing the avatar and VIP status from the shared preferences
 * singleton and handing purchases to a Cashier. Two events feed autoSwitch: a VIP change reported
 * by the preference listener sets needUpdate, and a tap on the payment-success dialog sets
 * confirmed. Either event may arrive first; each sets its flag and calls autoSwitch, and the
 * redraw through assign happens on whichever arrives second. A successful payment also schedules a
 * user-info sync 1.5 seconds later.
 */
package com.lorrato.mgbottle.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.Cashier;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.ui.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 会员中心
 */
public class VipCenterActivity extends BaseActivity {

    /**
     * Registered in onCreate and removed in onDestroy, so the listener is unregistered when the
     * activity ends.
     */
    private PrefChangedListener prefChangedListener;
    private ImageView img_avatar;
    private TextView tv_vip;
    private TextView tv_vip_icon;
    private TextView tv_vip_expired_at;
    private LinearLayout layout_vip_container;
    /**
     * Set by onVipChanged when a VIP change arrives; cleared by autoSwitch once assign has redrawn
     * the status.
     */
    private boolean needUpdate = false;
    private Cashier cashier;
    /**
     * Set only by the payment-success dialog button and never reset, so after one confirmation any
     * later VIP change redraws at once.
     */
    private boolean confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_vip_center);

        this.initComponent();
        this.bindEvent();

        prefChangedListener = new PrefChangedListener();
        UserSharedPreferencesUtil.getInstance().addListener(prefChangedListener);

        // Cashier reports each purchase result here; a failure shows its message as a short toast
        // and changes no flags.
        this.cashier = new Cashier(this, new Cashier.ResultCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                if (!success) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    // After 1500 ms the user info is synced, with a null argument to the sync
                    // call.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            UserAPI.syncMyInfoAndDoFurtherAction(null);
                        }
                    }.sendEmptyMessageDelayed(0, 1500);
                    // The button marks the payment confirmed and tries the redraw, which goes
                    // ahead only if a VIP change has already set needUpdate.
                    AlertDialog toast = new AlertDialog.Builder(context).setMessage("支付成功")
                            .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmed = true;
                                    autoSwitch(true);
                                }
                            }).show();
                }
            }
        });

        getVipProductsAndAssign();
    }

    private void initComponent() {
        this.initNavigationBar();
        this.tvNavTitle.setText("会员中心");

        img_avatar = (ImageView)findViewById(R.id.img_avatar);
        tv_vip = (TextView)findViewById(R.id.tv_vip);
        tv_vip_icon = (TextView)findViewById(R.id.tv_vip_icon);
        tv_vip_expired_at = (TextView)findViewById(R.id.tv_vip_expired_at);
        layout_vip_container = (LinearLayout)findViewById(R.id.layout_vip_container);

        // Runs once the views are bound, so the screen shows the stored state before any change
        // arrives.
        assign();
    }

    private void bindEvent() {
        this.ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.prefChangedListener != null)
            UserSharedPreferencesUtil.getInstance().removeListener(this.prefChangedListener);
    }

    /**
     * Returns until a VIP change is pending, and, with checkDialogOk true, until the dialog was
     * confirmed. Example: a VIP change arrives first, so needUpdate is true but confirmed is false
     * and it returns; the dialog tap then sets confirmed, and that second call runs assign and
     * clears needUpdate.
     */
    private void autoSwitch(boolean checkDialogOk) {
        if(!needUpdate) return;
        if(checkDialogOk && !confirmed) return;

        assign();

        needUpdate = false;
    }

    /**
     * Reads avatar, VIP level and expiry from the preferences singleton each time, so a redraw
     * reflects whatever is stored at that moment.
     */
    private void assign() {

        UserSharedPreferencesUtil pm = UserSharedPreferencesUtil.getInstance();

        String avatarURLString = pm.getAvatarUrl();
        avatarURLString = URLHelper.avatarURL(avatarURLString);
        Glide.with(this.context).load(avatarURLString)
                .apply(new RequestOptions().circleCrop()).into(img_avatar);

        int vip = pm.getVip();
        long expired_at = pm.getVipExpiredAt();
        // The member display needs both a positive level and a positive expiry; otherwise the icon
        // drops to 10% alpha and the join prompt is shown.
        if(vip > 0 && expired_at > 0) {
            tv_vip.setText("你已经是VIP会员");
            tv_vip_icon.setAlpha(1f);

            // SimpleDateFormat formats in the device's default time zone, so the shown day depends
            // on that zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
            // Expiry is taken as seconds and multiplied by 1000 because Date takes milliseconds;
            // for example, 86400 becomes 86400000, one day after the epoch.
            Date expired = new Date(expired_at * (long)1000);
            String date_str = sdf.format(expired);
            tv_vip_expired_at.setText("到期时间为 " + date_str);
        }
        else {
            tv_vip.setText("开通会员尊享全部特权");
            tv_vip_icon.setAlpha(0.1f);
            tv_vip_expired_at.setText("点亮会员标识");
        }
    }

    private void payAction(View view, String productId) {
        cashier.show(view, productId, 1);
    }

    /**
     * Only onVipChanged reacts; the other preference callbacks do nothing.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onSetAccessToken(String accessToken) {

        }

        @Override
        public void onSetAvatarUrl(String avatarUrl) {

        }

        @Override
        public void onSetDCoin(int dCoin) {

        }

        @Override
        public void onSetEmail(String email) {

        }

        @Override
        public void onSetIntroduction(String introduction) {

        }

        @Override
        public void onSetLatitude(double latitude) {

        }

        @Override
        public void onSetLocationName(String locationName) {

        }

        @Override
        public void onSetLongitude(double longitude) {

        }

        @Override
        public void onSetMobile(String mobile) {

        }

        @Override
        public void onSetNickname(String nickname) {

        }

        @Override
        public void onSetPusherID(String pusherID) {

        }

        @Override
        public void onVipChanged(boolean isVip) {
            // Stops after the activity is destroyed; otherwise it sets the flag and calls
            // autoSwitch on the main thread, where the dialog also sets confirmed. The isVip value
            // is not read here; assign rereads the preferences.
            if(activityDestroyed()) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    needUpdate = true;
                    autoSwitch(true);
                }
            });
        }
    }

    private void getVipProductsAndAssign() {
        cashier.listProducts(layout_vip_container, new Cashier.ProductPicker() {
            @Override
            public void onPick(View view, String productId) {
                payAction(view, productId);
            }
        });
    }
}
