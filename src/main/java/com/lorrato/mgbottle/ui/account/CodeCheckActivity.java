package com.lorrato.mgbottle.ui.account;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

/**
 * What BindMobileCheckActivity and FindPasswordResetActivity share: the resend link, which unlocks
 * after a 60-second countdown and then sends the code again (sendCodeAgain), by SMS through
 * sendSmsCode or by the screen's own request that answers through afterSendCode.
 */
abstract class CodeCheckActivity extends BaseActivity {
    protected LoadingProgress loadingProgress;
    private TextView tvResentCode;
    private EventHandler eh;
    private final Handler handler = new Handler();
    private int seconds;

    /**
     * Sends the code again; the answer goes to afterSendCode.
     */
    protected abstract void sendCodeAgain();

    /**
     * The toast when the code could not be sent.
     */
    protected abstract String sendFailedMessage();

    /**
     * Binds the resend link and starts its countdown (the first code was sent by the step before).
     */
    protected void initResend(TextView link) {
        tvResentCode = link;
        tvResentCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendAction();
            }
        });
        startCountDown();
    }

    private void resendAction() {
        if (seconds > 0) return;

        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
        sendCodeAgain();
    }

    protected void sendSmsCode(String areaCode, String mobile) {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        if (eh == null) {
            eh = new EventHandler() {
                @Override
                public void afterEvent(int event, int result, Object data) {
                    LogUtil.d(TAG, "SMSSDK afterEvent, event: " + event + ", result: " + result);
                    if (result != SMSSDK.RESULT_COMPLETE) {
                        afterSendCode(false);
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        afterSendCode(true);
                    }
                }
            };
            SMSSDK.registerEventHandler(eh);
        }
        SMSSDK.getVerificationCode(areaCode, mobile);
    }

    protected void afterSendCode(final boolean success) {
        if (activityDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingProgress != null) loadingProgress.dismiss();
                if (success) {
                    startCountDown();
                } else {
                    Toast.makeText(context, sendFailedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eh != null) SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null) SMSSDK.unregisterEventHandler(eh);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    private void startCountDown() {
        seconds = 60;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    /**
     * One second of the countdown on the main thread; at 0 the link offers a resend.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds--;
            if (seconds > 0) {
                tvResentCode.setText(getString(R.string.resend_tips, "" + seconds));
                handler.postDelayed(this, 1000);
            } else {
                tvResentCode.setText("还未收到？点我重新发送验证码");
            }
        }
    };
}
