package com.lorrato.mgbottle.helpers;

import android.app.Activity;
import android.view.View;

import com.lorrato.mgbottle.core.LogUtil;

/**
 * Takes payment for a product (VIP membership) and reports the result to the screen that asked.
 * The billing service behind it can't be had in this build: the payment step is a plain stand-in
 * that always ends unpaid, so the VIP state stays whatever the server says.
 */
public class Cashier {
    private static final String TAG = "Cashier";

    public interface ResultCallback {
        void onResult(boolean success, String msg);
    }

    private final Activity activity;
    private final ResultCallback callback;

    public Cashier(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Starts paying for count of productId; anchor is the view the user tapped.
     */
    public void show(View anchor, String productId, int count) {
        LogUtil.d(TAG, "pay " + productId + " x" + count);
        final boolean paid = pay(productId, count);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null && !activity.isFinishing()) {
                    callback.onResult(paid, paid ? "支付成功" : "支付未完成");
                }
            }
        });
    }

    /**
     * Stand-in for the billing service: no payment can be made, so nothing is ever paid.
     */
    private boolean pay(String productId, int count) {
        return false;
    }
}
