/*
 * Shows the settings screen for one chat conversation, opened through createIntent with a
 * conversation ID. onCreate opens a Realm that is held until onDestroy, loads the conversation and
 * its recipient, and finishes at once if either is missing. initComponent then fills the header
 * and sets the switches from stored data, and only after that does bindEvent attach the listeners.
 * The pin switch writes to the server and to Realm right away. The block switch updates Realm only
 * after the server answers. Clearing deletes local messages and the conversation on a background
 * thread, and both the pin and clear paths announce the change with a broadcast.
 */
package com.lorrato.mgbottle.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.fayeim.chat.ChatKit;
import com.lorrato.mgbottle.fayeim.chat.ChatMessage;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.serviceapis.BlacklistAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ChatAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.models.Recipient;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.ConversationHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    /**
     * Extra key shared by createIntent and onCreate; the ID only arrives if both use it.
     */
    private static final String KEY_CONVERSATION_ID = "key_conversation_id";

    /**
     * Opened in onCreate before any check, so even the early-finish paths depend on onDestroy to
     * close it; only main-thread code here uses it.
     */
    private Realm realm;
    /**
     * Built from the conversation's friend; the user-bar and report taps return early while it is
     * null.
     */
    private DiscoveredUser withUser;
    private String conversationID;
    /**
     * May become invalid after clearMessagesAction deletes it from Realm; stickAction looks it up
     * again in that case.
     */
    private Conversation conversation;
    /**
     * onCreate guarantees it and its type are non-null, which clearMessagesAction relies on when
     * it switches on recipient.type.
     */
    private Recipient recipient;

    private SwitchCompat switchBlock;
    private SwitchCompat switchStick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_activity_setting);
        realm = Realm.getDefaultInstance();

        Intent intent = getIntent();
        this.conversationID = intent.getStringExtra(KEY_CONVERSATION_ID);
        // isEmpty covers both a missing extra (null) and an empty string.
        if (TextUtils.isEmpty(conversationID)) {
            LogUtil.e(TAG, "conversationID isEmpty");
            finish();
            return;
        }

        this.conversation = ConversationHelper.conversationWithID(this.conversationID, realm);
        if (this.conversation == null) {
            LogUtil.e(TAG, "conversation null");
            finish();
            return;
        }

        this.recipient = this.conversation.recipient();
        if (this.recipient == null || this.recipient.type == null) {
            LogUtil.e(TAG, "recipient null");
            finish();
            return;
        }

        // withUser is derived from the same friend object that initComponent reads for the header.
        this.withUser = DiscoveredUser.from(this.conversation.realmGet$withFriend());

        // The switches are set from stored state before bindEvent adds listeners, so those
        // setChecked calls reach no listener.
        initComponent();
        bindEvent();
    }

    public static Intent createIntent(Context context, String conversationId) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra(KEY_CONVERSATION_ID, conversationId);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (realm != null) {
            realm.close();
        }
    }

    // view actions

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("聊天设置");

        ImageView imgAvatar = findViewById(R.id.img_avatar);
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvInfo = findViewById(R.id.tv_info);
        this.switchBlock = findViewById(R.id.switch_block);
        this.switchStick = findViewById(R.id.switch_stick);

        User user = this.conversation.realmGet$withFriend();
        if (user != null) {
            String avatarUrl = URLHelper.avatarURL(user.realmGet$avatarURLString(), URLHelper.AvatarSize.Normal);
            Glide.with(context)
                    .load(avatarUrl)
                    .apply(new RequestOptions().circleCrop())
                    .into(imgAvatar);
            tvName.setText(user.chatCellCompositedName());
            tvInfo.setText(user.realmGet$introduction());
        }

        // Any positive stuckUnixTime counts as pinned; stickAction stores 1 for pinned and 0
        // otherwise.
        if (this.conversation.realmGet$stuckUnixTime() > 0) {
            this.switchStick.setChecked(true);
        }

        // The block switch mirrors the locally stored flag, which switchBlock changes only after
        // the server succeeds.
        if (user != null) {
            boolean blocked = user.realmGet$blocked();
            this.switchBlock.setChecked(blocked);
        }
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity.this.finish();
            }
        });

        findViewById(R.id.layout_user_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (withUser == null) {
                    return;
                }

                startActivity(ProfileActivity.createIntent(context, withUser.userID));
            }
        });

        this.switchStick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // setChecked calls from code, such as the dialog reverts or a failed block, also
                // fire this listener; isPressed is true only while the user touches the switch, so
                // those calls end here.
                if (!switchStick.isPressed()) {
                    return;
                }

                stickAction(isChecked);
            }
        });

        this.switchBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!switchBlock.isPressed()) {
                    return;
                }

                // Blocking needs confirmation in a dialog; unblocking in the else branch goes
                // straight to the server.
                if (isChecked) {
                    new AlertDialog.Builder(context)
                            .setMessage("拉黑后将不会收到对方发来的消息,可在\"设置->黑名单\"中解除.确认要拉黑?")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switchBlock(true);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Puts the switch back to unchecked; the isPressed test keeps
                                    // this from starting another block request.
                                    switchBlock.setChecked(!isChecked);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Back or a tap outside cancels the same way.
                                    switchBlock.setChecked(!isChecked);
                                }
                            })
                            .show();
                } else {
                    switchBlock(false);
                }
            }
        });

        findViewById(R.id.layout_clear_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearMessagesAction();
            }
        });

        findViewById(R.id.layout_report_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (withUser == null) {
                    return;
                }

                // Reports the other user by ID with the kind "user".
                AppUtil.ReportObject reportObject = new AppUtil.ReportObject(
                        withUser.userID, "user");
                AppUtil.report(getActivity(), reportObject);
            }
        });
    }

    // actions

    private void stickAction(final boolean isStick) {
        // After clearMessagesAction deletes the conversation from Realm, this object is no longer
        // valid and must not be written; the chat makes the conversation again under the same ID.
        if (this.conversation == null || !this.conversation.isValid()) {
            this.conversation = ConversationHelper.conversationWithID(this.conversationID, realm);
        }
        if (this.conversation == null) {
            return;
        }

        // Sent without a callback; the local write below does not wait for the server.
        ChatAPI.stick(recipient, isStick, null);
        realm.beginTransaction();
        if (isStick) {
            // 1 is enough to mark the conversation pinned, since initComponent only tests for a
            // value above 0; updatedUnixTime becomes now in seconds, e.g. 1234567 ms gives 1234.
            this.conversation.realmSet$stuckUnixTime(1L);
            this.conversation.realmSet$updatedUnixTime(System.currentTimeMillis() / 1000);
        } else {
            this.conversation.realmSet$stuckUnixTime(0L);
        }
        realm.commitTransaction();

        // Sent after the commit, so receivers that read Realm see the new pin state.
        MyApplication.getContext().sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION"));
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
    }

    private void switchBlock(final boolean isBlock) {
        if (this.withUser == null) {
            return;
        }

        // Copied into a final local so the callback keeps the ID even if withUser changes later.
        final String userID = this.withUser.userID;
        BlacklistAPI.block(userID, isBlock, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (activityDestroyed()) {
                    return;
                }

                // The callback's thread is not assumed, so the toast and the switch revert are
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
                        // Returns the switch to where it was before the tap; the isPressed test
                        // stops this from calling switchBlock again.
                        switchBlock.setChecked(!isBlock);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // getDefaultInstance gives an instance for whichever thread runs the callback, so
                // this avoids the activity's realm; it is closed right after the write.
                Realm realm = Realm.getDefaultInstance();
                User user = UserHelper.userWithUserID(userID, realm);
                if (user != null) {
                    realm.beginTransaction();
                    user.realmSet$blocked(isBlock);
                    realm.commitTransaction();
                }
                realm.close();

                // Realm is updated even when the screen is gone; only the UI feedback is skipped.
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = isBlock ? "已拉黑" : "已解除";
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void clearMessagesAction() {
        final LoadingProgress loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();

        ChatMessage.RecipientType recipientType = null;
        // Only OneToOne and Group map to a server type; any other type skips the server call, but
        // the local data below is still cleared.
        switch (recipient.type) {
            case OneToOne:
                recipientType = ChatMessage.RecipientType.OneToOne;
                break;
            case Group:
                recipientType = ChatMessage.RecipientType.Group;
                break;
        }

        if (recipientType != null) {
            // No callback is passed, so the local deletion does not wait for the server.
            ChatKit.clearMessages(recipient.ID, recipientType, null);
        }

        (new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... objects) {
                // Runs off the main thread, so it opens its own Realm instead of using the
                // activity's one.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();

                // The conversation is looked up again in this thread's Realm, because Realm
                // objects cannot cross threads.
                Conversation conversation = recipient.conversationInRealm(realm);
                if (conversation != null) {

                    RealmResults<Message> messages = conversation.messages(realm);
                    if (messages != null) {
                        for (Message message : messages) {
                            // Messages are deleted one by one before their conversation, all
                            // inside the same transaction.
                            message.deleteInRealm(realm);
                        }
                    }

                    // From here on the activity's conversation field points to a deleted object,
                    // which stickAction checks with isValid.
                    conversation.deleteFromRealm();
                }

                realm.commitTransaction();
                realm.close();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the main thread, so the dialog and toast can be touched
                // directly.
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                    Toast.makeText(getActivity(), "记录已清除", Toast.LENGTH_SHORT).show();
                }

                Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_MESSAGE_CLEAR");
                // The extra tells receivers which conversation was cleared.
                intent.putExtra("conversation_id", conversationID);
                MyApplication.getContext().sendBroadcast(intent);
                LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MESSAGE_CLEAR");
            }
        }).execute();
    }
}
