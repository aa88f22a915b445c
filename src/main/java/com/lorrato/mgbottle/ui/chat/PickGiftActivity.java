/*
 * Gifts come from GET /v1/gifts into a grid; a tap asks for confirmation, then
 * SendMessageHelper.sendGift sends the chosen gift to the recipient fixed in onCreate. Without a
 * recipient the screen closes before any views are set up. The balance line reads the coin count
 * kept in preferences: it is shown at once and again when the profile sync completes, so it can
 * show an older value until then. The gift list and the sync callbacks post their view work with
 * runOnUiThread, and the network callbacks check activityDestroyed before touching views.
 */
package com.lorrato.mgbottle.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.models.DiscoveredGift;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.models.Recipient;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.ConversationHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import io.realm.Realm;

import java.util.List;

import org.json.JSONObject;

/**
 * Picks a gift (GET /v1/gifts) and sends it to the friend of the conversation as a gift message;
 * the price in gold coins comes off the balance on the server, which refuses a gift the user
 * cannot afford. Ends with RESULT_OK once a gift is sent.
 */
public class PickGiftActivity extends BaseActivity {

    /**
     * The first three are intent extras written by createIntent; KEY_DCOIN_COUNT is a key into the
     * stored user preferences, not an extra.
     */
    private static final String KEY_USER_ID = "key_user_id";
    private static final String KEY_NICKNAME = "key_nickname";
    private static final String KEY_CONVERSATION_ID = "key_conversation_id";
    private static final String KEY_DCOIN_COUNT = "dcoin_count";

    /**
     * Set once in onCreate and used for every send.
     */
    private Recipient recipient;
    private ArrayAdapter<DiscoveredGift> adapter;
    private TextView tvBalance;

    public static Intent createIntent(Context context, DiscoveredUser friend, String conversationID) {
        Intent intent = new Intent(context, PickGiftActivity.class);
        intent.putExtra(KEY_USER_ID, friend.userID);
        intent.putExtra(KEY_NICKNAME, friend.nickname);
        intent.putExtra(KEY_CONVERSATION_ID, conversationID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_pick_gift);

        // The conversation's recipient, or the friend when the conversation is gone.
        Realm realm = Realm.getDefaultInstance();
        // The recipient is read before realm.close, because a managed Conversation cannot be read
        // once its Realm is closed.
        Conversation conversation = ConversationHelper.conversationWithID(getIntent().getStringExtra(KEY_CONVERSATION_ID), realm);
        recipient = conversation != null ? conversation.recipient() : null;
        realm.close();
        String userID = getIntent().getStringExtra(KEY_USER_ID);
        // With no conversation found, a one-to-one recipient is made from the user ID extra.
        if (recipient == null && !TextUtils.isEmpty(userID)) {
            recipient = new Recipient(Conversation.ConversationType.OneToOne, userID);
        }
        if (recipient == null) {
            finish();
            return;
        }

        initNavigationBar();
        String nickname = getIntent().getStringExtra(KEY_NICKNAME);
        // Without a nickname the title reads only "送礼物".
        tvNavTitle.setText(TextUtils.isEmpty(nickname) ? "送礼物" : "送礼物给 " + nickname);
        tvBalance = findViewById(R.id.tv_balance);
        showBalance();

        GridView gridGifts = findViewById(R.id.grid_gifts);
        // Resource 0 is passed because this getView inflates chat_item_gift itself and reuses
        // convertView, so ArrayAdapter's own layout handling is never used.
        adapter = new ArrayAdapter<DiscoveredGift>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.chat_item_gift, parent, false);
                }
                DiscoveredGift gift = getItem(position);
                // The gift image is cropped to a circle; the price is shown in gold coins.
                Glide.with(context).load(URLHelper.imageURL(gift.imageURLString))
                        .apply(new RequestOptions().circleCrop())
                        .into((ImageView) convertView.findViewById(R.id.img_gift));
                ((TextView) convertView.findViewById(R.id.tv_gift_name)).setText(gift.name);
                ((TextView) convertView.findViewById(R.id.tv_gift_price)).setText(gift.dcoinPrice + " 金币");
                return convertView;
            }
        };
        gridGifts.setAdapter(adapter);
        gridGifts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmGift(adapter.getItem(position));
            }
        });

        // The gift load and the profile sync run independently; either may finish first.
        loadGifts();
        // On failure the balance simply keeps the value shown from preferences.
        UserAPI.syncMyInfoAndDoFurtherAction(new ResultCallback<Void>() {
            @Override
            public void onCompletion(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBalance();
                    }
                });
            }

            @Override
            public void onFailure(RequestError err) {
            }
        });
    }

    private void showBalance() {
        // 0 is shown when no coin count has been stored yet.
        tvBalance.setText("我的金币: " + UserSharedPreferencesUtil.getInstance().getInt(KEY_DCOIN_COUNT, 0));
    }

    private void loadGifts() {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/gifts", null, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Parsing happens on the callback thread; only the adapter change is posted to the
                // UI thread.
                final List<DiscoveredGift> gifts = DiscoveredGift.parse(response.optJSONArray("results"));
                if (activityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // clear then addAll replaces the whole list, so a repeated load shows no
                        // duplicates.
                        adapter.clear();
                        adapter.addAll(gifts);
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The grid stays empty after a failed load.
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void confirmGift(final DiscoveredGift gift) {
        // Only the positive button sends; cancel just closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage("送出 " + gift.name + " (" + gift.dcoinPrice + " 金币)?")
                .setPositiveButton("送出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendGift(gift);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void sendGift(DiscoveredGift gift) {
        final LoadingProgress loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
        SendMessageHelper.sendGift(gift, recipient, new SendMessageHelper.Callback() {
            @Override
            public void afterCreatedMessage(Message message) {
            }

            @Override
            public void onCompletion(boolean isSuccess) {
                if (activityDestroyed()) {
                    return;
                }
                loadingProgress.dismiss();
                // When isSuccess is false the screen stays open with no toast; only onFailure
                // shows one.
                if (isSuccess) {
                    // The balance went down on the server.
                    UserAPI.syncMyInfoAndDoFurtherAction(null);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }
                // The server's error message is shown when it has one, otherwise "赠送失败".
                Toast.makeText(context, TextUtils.isEmpty(error.errorMessage) ? "赠送失败" : error.errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
