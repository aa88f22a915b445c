/*
 * Counts started activities through the lifecycle callbacks it registers on itself. It calls
 * onApplicationDidResumed when the count leaves zero and onApplicationDidEnterBackground when it
 * returns to zero; subclasses override those two empty hooks.
 */
package com.lorrato.mgbottle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells subclasses when the app comes to the foreground (its first activity starts) and when it
 * goes to the background (its last started activity stops).
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration the counter never moves and neither hook fires.
        registerActivityLifecycleCallbacks(this);
    }

    protected void onApplicationDidEnterBackground() {
    }

    protected void onApplicationDidResumed() {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old count, so only the start that takes it from 0 to 1
        // resumes; a second activity starting (1 to 2) does not.
        if (startedActivities++ == 0) {
            onApplicationDidResumed();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new count, so only the stop that takes it from 1 to 0 reports
        // the background.
        if (--startedActivities == 0) {
            onApplicationDidEnterBackground();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
