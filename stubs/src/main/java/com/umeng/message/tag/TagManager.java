// Stand-in for Umeng push's com.umeng.message.tag.TagManager, got from PushAgent.getTagManager().
// Plain: tags are kept on this device for this process, and addTags answers success on the main
// thread.
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;

import com.umeng.message.common.inter.ITagManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagManager {

    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    private final Set<String> tags = new LinkedHashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Made by PushAgent, one per PushAgent.
    public TagManager() {
    }

    public void addTags(final TCallBack callBack, String... newTags) {
        final ITagManager.Result result;
        synchronized (tags) {
            tags.addAll(Arrays.asList(newTags));
            result = new ITagManager.Result("ok", tags);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onMessage(true, result);
            }
        });
    }
}
