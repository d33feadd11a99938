package app.media.task;

import nice.mob.soft.ui.VideoCropActivity;

/**
 * Dims and disables the preset clip buttons that are longer than the video; a video of 15 seconds
 * or more leaves all of them enabled.
 */
public class DurationButtonsUpdater implements Runnable {

  public final VideoCropActivity activity;

  @Override
  public void run() {
    // Durations are in microseconds: 5000000 is five seconds.
    if (activity.videoDurationUs < 5000000) {
      activity.clip5sButton.setAlpha(0.5f);
      activity.clip10sButton.setAlpha(0.5f);
      activity.clip15sButton.setAlpha(0.5f);
      activity.clip5sButton.setEnabled(false);
      activity.clip10sButton.setEnabled(false);
      activity.clip15sButton.setEnabled(false);
    } else if (activity.videoDurationUs < 10000000) {
      activity.clip10sButton.setAlpha(0.5f);
      activity.clip15sButton.setAlpha(0.5f);
      activity.clip10sButton.setEnabled(false);
      activity.clip15sButton.setEnabled(false);
    } else if (activity.videoDurationUs < 15000000) {
      activity.clip15sButton.setAlpha(0.5f);
      activity.clip15sButton.setEnabled(false);
    }

  }

  public DurationButtonsUpdater(VideoCropActivity activity) {
    this.activity = activity;
  }
}
