/*
 * Sends a heartbeat to the server every 180 seconds, passing a counter that starts at 0 and grows
 * by one per beat. startHeartbeat starts the loop only for a logged-in user. stopHeartbeat cancels
 * pending beats and resets the counter.
 */
package com.lorrato.mgbottle.helpers;

import android.os.Handler;

import com.lorrato.mgbottle.helpers.serviceapis.SystemAPI;

public class SystemTask {
    private int period = 180;
    private int count = 0;

    /**
     * Bound to the Looper of the thread that creates this object, which is also where every beat
     * runs.
     */
    private Handler handler = new Handler();
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            SystemAPI.heartbeat(count);

            count += 1;

            // The task reposts itself, so the loop continues until stopHeartbeat removes the
            // pending post.
            handler.postDelayed(this, period * 1000); // this.period 秒之后再跑该Runnable
        }
    };

    public void startHeartbeat() {
        UserSharedPreferencesUtil userSpUtil = UserSharedPreferencesUtil.getInstance();
        if (!userSpUtil.isLogined()) {
            return;
        }

        if (handler == null) {
            handler = new Handler();
        }
        // The first beat is posted without delay and carries count 0.
        handler.post(heartbeatTask);      // 立即执行第一次心跳
    }

    public void stopHeartbeat() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, including
            // the next scheduled beat.
            handler.removeCallbacksAndMessages(null);
        }
        count = 0;
    }
}
