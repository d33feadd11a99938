/*
 * Holds the static state shared by ActivityTracker and CrashHandler, plus process termination and
 * logging that stays silent unless debugMode is true.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class CrashUtils {

    public static boolean debugMode = true;
    public static Application application;
    public static WeakReference<Activity> topActivity = new WeakReference<>(null);
    public static boolean inBackground = false;
    public static boolean allowRestart = true;

    @Deprecated
    public static void finishActivity(Activity activity) {
        activity.finish();
        killApp();
    }

    /**
     * Kills the process by pid, then calls System.exit(10) in case the calling thread still runs.
     */
    public static void killApp() {
        // Stops all threads of this process and terminates resources synchronized with it
        android.os.Process.killProcess(android.os.Process.myPid());

        // Terminate VM and exit process
        System.exit(10);
    }

    public static void logError(String message) {
        if (debugMode) {
            Log.e("c", message);
        }
    }

}
