package com.lorrato.mgbottle.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.helpers.NotificationUtils;
import com.lorrato.mgbottle.models.Recipient;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.ConversationHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageHelper;
import com.lorrato.mgbottle.ui.base.BaseActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * The chat screen's receiving side: opens the conversation named by the intent (by conversation
 * ID, or by user ID, then made if missing), shows its messages (chat_activity_chat), follows the
 * IM broadcasts, and marks the conversation read while it is in front.
 * Subclasses build on initComponent and bindEvent, which run once the layout is set.
 */
public abstract class ChatBase_Received extends BaseActivity {

    static final String KEY_USER_ID = "key_user_id";
    static final String KEY_CONVERSATION_ID = "key_conversation_id";

    private static final String ACTION_NEW_MESSAGES = "android.intent.action.BROADCAST_CHAT_NEW_MESSAGES";
    private static final String ACTION_MESSAGE_STATE_CHANGED = "android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED";
    private static final String ACTION_MESSAGE_CLEAR = "android.intent.action.BROADCAST_CHAT_MESSAGE_CLEAR";

    protected Realm realm;
    protected Recipient recipient;
    protected Conversation conversation;
    protected String currentConversationID;

    protected ListView chatListView;
    protected ChatAdapter adapter;

    // The conversation's messages, oldest first; the list shows a copy taken at each update.
    private RealmResults<Message> messages;
    private BroadcastReceiver receiver;
    private boolean resumed;

    /**
     * Opens the chat with a user.
     */
    public static Intent createIntent(Context context, String userID) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(KEY_USER_ID, userID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();

        if (!openConversation()) {
            LogUtil.e(TAG, "no conversation to open");
            finish();
            return;
        }

        setContentView(R.layout.chat_activity_chat);
        initComponent();
        bindEvent();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_MESSAGE_CLEAR.equals(action)) {
                    if (!currentConversationID.equals(intent.getStringExtra("conversation_id"))) {
                        return;
                    }
                    // The settings screen deleted the conversation; it is made again (same ID) so
                    // the chat can go on.
                    realm.beginTransaction();
                    conversation = SendMessageHelper.conversationOf(recipient, realm);
                    realm.commitTransaction();
                }
                updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, ACTION_NEW_MESSAGES.equals(action));
                if (ACTION_NEW_MESSAGES.equals(action) && resumed) {
                    markAsRead();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NEW_MESSAGES);
        intentFilter.addAction(ACTION_MESSAGE_STATE_CHANGED);
        intentFilter.addAction(ACTION_MESSAGE_CLEAR);
        registerReceiver(receiver, intentFilter);

        updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, true);
    }

    private boolean openConversation() {
        String conversationID = getIntent().getStringExtra(KEY_CONVERSATION_ID);
        String userID = getIntent().getStringExtra(KEY_USER_ID);
        if (!TextUtils.isEmpty(conversationID)) {
            conversation = ConversationHelper.conversationWithID(conversationID, realm);
        } else if (!TextUtils.isEmpty(userID)) {
            realm.beginTransaction();
            conversation = SendMessageHelper.conversationOf(new Recipient(Conversation.ConversationType.OneToOne, userID), realm);
            realm.commitTransaction();
        }
        // A Notice conversation has no recipient and no chat.
        recipient = conversation != null ? conversation.recipient() : null;
        if (recipient == null) {
            return false;
        }
        currentConversationID = conversation.realmGet$ID();
        messages = conversation.messages(realm);
        return true;
    }

    protected void initComponent() {
        initNavigationBar();
        chatListView = findViewById(R.id.list_chat);
        adapter = new ChatAdapter(this);
        chatListView.setAdapter(adapter);
    }

    protected void bindEvent() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        markAsRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (adapter != null) {
            adapter.stopAudio();
        }
        realm.close();
        super.onDestroy();
    }

    /**
     * Reads the conversation's messages again into the list. messageIDs names the messages that
     * changed (null: any); the whole conversation is read either way. New messages come at the
     * bottom; when Old ones (history) come at the top, the rows shown stay in place.
     */
    protected void updateConversationCollectionViewWithMessageIDs(List<String> messageIDs, MessageHelper.MessageAge age, boolean scrollToBottom) {
        if (adapter == null) {
            return;
        }
        int oldCount = adapter.getCount();
        int firstPosition = chatListView.getFirstVisiblePosition();
        View firstRow = chatListView.getChildAt(0);

        adapter.setMessages(messages, conversation.realmGet$type() == Conversation.ConversationType.Group.rawValue());

        if (scrollToBottom) {
            chatListView.setSelection(adapter.getCount() - 1);
        } else if (age == MessageHelper.MessageAge.Old) {
            chatListView.setSelectionFromTop(firstPosition + adapter.getCount() - oldCount, firstRow != null ? firstRow.getTop() : 0);
        }
    }

    /**
     * Clears the unread count and the notification of the conversation.
     */
    private void markAsRead() {
        if (conversation == null || !conversation.isValid() || conversation.realmGet$unreadCount() == 0) {
            return;
        }
        realm.beginTransaction();
        conversation.realmSet$unreadCount(0);
        realm.commitTransaction();
        NotificationUtils.cancelMessageNotification(currentConversationID);

        MyApplication.getContext().sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_MARK_AS_READ"));
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MARK_AS_READ");
    }
}
