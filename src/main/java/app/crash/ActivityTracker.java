/*
 * Feeds lifecycle events into the shared crash state: each created activity other than
 * CrashReportActivity becomes the weak CrashUtils.topActivity, and starts and stops move a counter
 * whose zero value sets CrashUtils.inBackground.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.pepper.api.CrashReportActivity;

import java.lang.ref.WeakReference;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts minus stops seen by this instance; CrashHandler reads only the derived inBackground
     * flag.
     */
    public int startedCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Remember the last created activity, except the crash report one
        if (activity.getClass() != CrashReportActivity.class) {
            // Weak, so holding the newest activity never keeps a destroyed one in memory;
            // CrashHandler finishes it before killing the process.
            CrashUtils.topActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        CrashUtils.inBackground = startedCount == 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        CrashUtils.inBackground = startedCount == 0;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
