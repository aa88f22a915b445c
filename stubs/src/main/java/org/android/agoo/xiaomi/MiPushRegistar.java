// Stand-in for Umeng's Xiaomi push channel, org.android.agoo.xiaomi.MiPushRegistar. Plain: there is
// no vendor channel here (push goes through com.umeng.message.PushAgent alone), so registering has
// nothing to do.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
    }
}
