/*
 * Click handler that makes the crop screen select a 15-second clip by passing 15000000, the
 * threshold DurationButtonsUpdater compares with the video duration.
 */
package app.media.task;

import android.view.View;

import nice.mob.soft.ui.VideoCropActivity;

public class Clip15sClickListener implements View.OnClickListener {

  public final VideoCropActivity activity;

  public Clip15sClickListener(VideoCropActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    VideoCropActivity.selectClipDuration(activity, 15000000);
  }
}
