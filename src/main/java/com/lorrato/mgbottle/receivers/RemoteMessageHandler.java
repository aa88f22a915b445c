package com.lorrato.mgbottle.receivers;

import com.umeng.message.UmengMessageHandler;

/**
 * Handles messages from the push service; the default handling shows them as notifications.
 */
public class RemoteMessageHandler extends UmengMessageHandler {
}
