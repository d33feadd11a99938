/*
 * Dims to half alpha and disables each preset clip-length button whose length exceeds the video
 * duration; it never re-enables any button.
 */
package app.media.task;

import nice.mob.soft.ui.VideoCropActivity;

public class DurationButtonsUpdater implements Runnable {

  public final VideoCropActivity activity;

  @Override
  public void run() {
    // Example: a duration of 7000000 fails this check and passes the next, so only the 10 and 15
    // buttons are disabled; at 15000000 or more nothing changes.
    if (activity.videoDurationUs < 5000000) {
      activity.btn5Second.setAlpha(0.5f);
      activity.btn10Second.setAlpha(0.5f);
      activity.btn15Second.setAlpha(0.5f);
      activity.btn5Second.setEnabled(false);
      activity.btn10Second.setEnabled(false);
      activity.btn15Second.setEnabled(false);
    } else if (activity.videoDurationUs < 10000000) {
      activity.btn10Second.setAlpha(0.5f);
      activity.btn15Second.setAlpha(0.5f);
      activity.btn10Second.setEnabled(false);
      activity.btn15Second.setEnabled(false);
    } else if (activity.videoDurationUs < 15000000) {
      activity.btn15Second.setAlpha(0.5f);
      activity.btn15Second.setEnabled(false);
    }

  }

  public DurationButtonsUpdater(VideoCropActivity activity) {
    this.activity = activity;
  }
}
