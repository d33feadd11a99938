/*
 * Creates the edit screen's video player for the chosen angle and start-to-end range, makes the
 * activity its callback, prepares the preview and applies the rotation. After 600 ms on the UI
 * thread, it enables the make button, seeks to the start and sets up the effect panel.
 */
package app.media.task;

import android.opengl.Matrix;
import android.view.View;

import app.effect.panel.EffectPanel;
import nice.mob.soft.ui.EditActivity;
import video.render.VideoPlayer;

public class PlayerInitTask implements Runnable {

  public final EditActivity activity;

  @Override
  public void run() {
    try {
      activity.videoPlayer = new VideoPlayer(activity.videoPath, activity.previewView, true, activity.angle, activity.startTime, activity.endTime, true);
    } catch (Exception e) {
      // On failure only the loading indicator is hidden; the activity is not finished.
      activity.cancelButton.post(new Runnable() {
        @Override
        public void run() {
          activity.hideLoading();
        }
      });
      return;
    }
    activity.videoPlayer.callback = activity;
    activity.previewView.prepare();
    Matrix.setRotateM(activity.videoPlayer.rotationMatrix, 0, activity.angle, 0, 0, 1.0f);
    // This delayed step hides loading whether or not the activity has been destroyed.
    activity.cancelButton.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (activity.makeButton != null) activity.makeButton.setEnabled(true);
        if (!activity.isDestroyed()) {
          // Seeks only when the range starts after zero; the panel's seek bar then spans
          // clipDuration, is reset to 0 and is shown.
          if (activity.startTime > 0) activity.videoPlayer.seekTo(activity.startTime, 0);
          if (activity.videoPlayer != null) {
            activity.updateEffectUndoButtons();
            EffectPanel panel = activity.getEffectPanel();
            panel.seekBar.setVideoDuration(activity.clipDuration);
            panel.seekBar.setProgress(0L);
            panel.panelView.setVisibility(View.VISIBLE);
          }
        }
        activity.hideLoading();
      }
    }, 600);


  }

  public PlayerInitTask(EditActivity activity) {
    this.activity = activity;
  }
}
