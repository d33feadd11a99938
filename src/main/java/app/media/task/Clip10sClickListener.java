/*
 * Click handler that makes the crop screen select a 10-second clip by passing 10000000, the same
 * threshold DurationButtonsUpdater checks against the video duration.
 */
package app.media.task;

import android.view.View;

import nice.mob.soft.ui.VideoCropActivity;

public class Clip10sClickListener implements View.OnClickListener {

    public final VideoCropActivity activity;

    public Clip10sClickListener(VideoCropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        VideoCropActivity.selectClipDuration(activity, 10000000);
    }
}
