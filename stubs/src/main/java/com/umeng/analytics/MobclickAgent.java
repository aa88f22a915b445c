// Stand-in for Umeng's com.umeng.analytics.MobclickAgent (usage analytics). Plain: no analytics are
// collected or sent, so setting the scenario has nothing to do.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }
}
