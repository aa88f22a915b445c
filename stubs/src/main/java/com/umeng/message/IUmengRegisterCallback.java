// Stand-in for Umeng push's com.umeng.message.IUmengRegisterCallback: the answer to
// PushAgent.register (see PushAgent).
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
