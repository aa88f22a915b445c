// Stand-in for Umeng push's com.umeng.message.common.inter.ITagManager; only its Result, the answer
// handed to TagManager.TCallBack, is used. Result says the status and the tags it is about.
package com.umeng.message.common.inter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface ITagManager {

    class Result {
        private final String status;
        private final List<String> tags;

        public Result(String status, Collection<String> tags) {
            this.status = status;
            this.tags = new ArrayList<>(tags);
        }

        @Override
        public String toString() {
            return "Result{status=" + status + ", tags=" + tags + "}";
        }
    }
}
