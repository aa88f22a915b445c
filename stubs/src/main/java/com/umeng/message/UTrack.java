// Stand-in for Umeng push's com.umeng.message.UTrack; only its ICallBack, the answer to
// PushAgent.setAlias / deleteAlias (see PushAgent), is used.
package com.umeng.message;

public class UTrack {

    private UTrack() {
    }

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
