/*
 * Handles uncaught exceptions by showing CrashReportActivity instead of the usual crash flow, with
 * guards against restart loops. A crash within 2 seconds of the last recorded one goes to the
 * previous handler. So does a crash whose cause chain shows application binding or
 * CrashReportActivity itself. Other crashes start CrashReportActivity in a fresh task, unless the
 * app is in the background with restarts off. If the previous handler did not take over, the last
 * tracked activity is finished and the process killed. CrashUtils.application must be set before
 * any crash arrives.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import io.pepper.api.CrashReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Handler installed before this one; when null, every path ends in finishing the last activity
     * and killing the process.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SharedPreferences prefs = CrashUtils.application.getSharedPreferences("spref_crash", Context.MODE_PRIVATE);
        // -1 when no crash has been recorded yet, which the window check treats as long ago.
        long lastTimestamp = prefs.getLong("last_crash_timestamp", -1);
        long currentTimestamp = new Date().getTime();

        // Loop guard: with last 1000 and now 2500 the gap is 1500 ms, so this crash takes the else
        // branch. A last time later than now, as after a clock change, counts as a fresh crash.
        // The new time is written with commit, which blocks until stored, because the process dies
        // soon after.
        if (!(lastTimestamp <= currentTimestamp && currentTimestamp - lastTimestamp < 2000)) {
            // Remember when this crash happened
            CrashUtils.application.getSharedPreferences("spref_crash", Context.MODE_PRIVATE).edit().putLong("last_crash_timestamp", new Date().getTime()).commit();

            // Walk the cause chain looking for a crash during app start or inside the crash report activity
            Throwable cause = e;

            // Becomes true when any frame of the exception or of any cause is
            // ActivityThread.handleBindApplication or belongs to CrashReportActivity; such crashes
            // are not answered with the activity.
            boolean isCrashInOnCreate = false;
            outerloop:
            for (; ; ) {
                for (StackTraceElement stackTraceElement : cause.getStackTrace()) {
                    if (stackTraceElement.getClassName().equals("android.app.ActivityThread") &&
                            stackTraceElement.getMethodName().equals("handleBindApplication")) {

                        // Crash while binding the application
                        isCrashInOnCreate = true;
                        break outerloop;
                    } else if (stackTraceElement.getClassName().equals(CrashReportActivity.class.getName())) {

                        // Crash inside the crash report activity
                        isCrashInOnCreate = true;
                        break outerloop;
                    }
                }

                cause = cause.getCause();
                if (cause == null) {
                    // No more causes
                    break;
                }
            }

            // Without a previous handler this falls through to the kill step below.
            if (isCrashInOnCreate) {
                CrashUtils.logError("Your application class or your error activity have crashed, the custom activity will not be launched!");

                // Forward to the default handler
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                    return;
                }
            } else {
                boolean shouldLaunchErrorActivity = true;
                // The activity is skipped only when restarts are disallowed and no activity is
                // started.
                if (!CrashUtils.allowRestart && CrashUtils.inBackground) {
                    shouldLaunchErrorActivity = false;
                }

                if (shouldLaunchErrorActivity) {
                    Intent intent = new Intent(CrashUtils.application, CrashReportActivity.class);
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String stackTrace = sw.toString();

                    // Cap the stack trace below 128 KB
                    if (stackTrace.length() > 1024 * 128 - 1) {
                        String disclaimer = " [stack trace too large]";
                        // Keeps the result at exactly 131071 characters: the 24-character marker
                        // is appended to the first 131047.
                        stackTrace = stackTrace.substring(0, 1024 * 128 - 1 - disclaimer.length()) + disclaimer;
                    }

                    CrashUtils.logError(stackTrace);
                    // The trace is reported in every case, but it is logged and put into the
                    // intent only in debug mode.
                    if (CrashUtils.debugMode) {
                        intent.putExtra("intent_key_exception", stackTrace);
                    }

                    Application application = CrashUtils.application;

                    if (!TextUtils.isEmpty(stackTrace) && application != null) {
                        try {
                            // Any failure in the analytics call is swallowed so it cannot stop the
                            // activity launch.
                            MobclickAgent.reportError(application, stackTrace);
                        } catch (Throwable ign) {
                            // ignore
                        }
                    }


                    // NEW_TASK is needed to start an activity from the application context;
                    // CLEAR_TASK drops the activities of the task it lands in.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    CrashUtils.application.startActivity(intent);
                }
            }
        } else {
            CrashUtils.logError("App already crashed in the last 2 seconds, not starting custom error activity because we could enter a restart loop. Are you sure that your app does not crash directly on init?" + "\n" + e);

            // Continue normal process of crashing
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
                return;
            }
        }

        // The default handler was not called
        {
            // Reached after a launch, a skip, or with no previous handler; the reference may
            // already be empty.
            Activity lastActivity = CrashUtils.topActivity.get();
            if (lastActivity != null) {
                // Finish the last activity
                lastActivity.finish();
                CrashUtils.topActivity.clear();
            }

            // Kill current process
            CrashUtils.killApp();
        }
    }

}
