package com.lorrato.mgbottle.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;

import org.json.JSONArray;
import org.json.JSONObject;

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

    /**
     * Told which product row the user tapped.
     */
    public interface ProductPicker {
        void onPick(View view, String productId);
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
     * Fetches the VIP products (GET /v1/vip/products: {"results":[{id, name, price}]}) and adds a
     * row per product to the container; a tap on a row hands its product to the picker. On a
     * failure the container stays empty.
     */
    public void listProducts(final LinearLayout container, final ProductPicker picker) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/vip/products", null, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(final JSONObject data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) return;
                        container.removeAllViews();
                        JSONArray results = data.optJSONArray("results");
                        for (int i = 0; results != null && i < results.length(); i++) {
                            final JSONObject product = results.optJSONObject(i);
                            View row = activity.getLayoutInflater().inflate(R.layout.more_layout_vip_product_item, container, false);
                            ((TextView) row.findViewById(R.id.tv_name)).setText(product.optString("name"));
                            ((TextView) row.findViewById(R.id.tv_price)).setText("¥" + product.optString("price"));
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    picker.onPick(v, product.optString("id"));
                                }
                            });
                            container.addView(row);
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                LogUtil.e(TAG, "products: " + error);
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
