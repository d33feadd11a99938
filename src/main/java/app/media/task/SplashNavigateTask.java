/*
 * Runnable that, when run, has the splash activity prepare its directories, so the step can be
 * posted or handed to another thread.
 */
package app.media.task;

import nice.mob.soft.ui.SplashActivity;

public class SplashNavigateTask implements Runnable {
    public final SplashActivity activity;
    public SplashNavigateTask(SplashActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        activity.prepareDirectories();
    }
}
