// Stand-in for Umeng push's com.umeng.message.UmengMessageHandler, the base of the app's handler
// given to PushAgent.setMessageHandler. Plain: this push service delivers no messages, so the
// handler is only kept by PushAgent.
package com.umeng.message;

public class UmengMessageHandler {

    public UmengMessageHandler() {
    }
}
