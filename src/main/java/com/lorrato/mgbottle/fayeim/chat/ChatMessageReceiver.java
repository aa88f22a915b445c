package com.lorrato.mgbottle.fayeim.chat;

import java.util.List;

/**
 * Where the IM client hands the messages it gets; called on a background thread.
 */
public interface ChatMessageReceiver {
    /**
     * Messages, oldest first. isNew: pushed to this client or fetched by syncNewMessages;
     * otherwise the newest message of each conversation, from ChatKit.syncConversations.
     */
    void onReceived(List<ChatMessage> messages, boolean isNew);

    /**
     * The ID of the newest message this device has, 0 when it has none: syncNewMessages fetches
     * the messages after it.
     */
    long lastMessageID();
}
