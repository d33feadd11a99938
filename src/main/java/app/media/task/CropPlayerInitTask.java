package app.media.task;

import android.opengl.Matrix;

import app.util.ScreenUtils;
import nice.mob.soft.ui.VideoCropActivity;
import video.render.VideoPlayer;

/**
 * Builds the crop screen player over the whole video, from 0 to the full duration.
 */
public class CropPlayerInitTask implements Runnable {

  public final VideoCropActivity activity;

  @Override
  public void run() {


    try {
      activity.player = new VideoPlayer(activity.videoPath, activity.previewView, true, 0, 0, activity.videoDurationUs, false);
    } catch (final Exception e) {
      activity.cancelButton.post(new Runnable() {
        @Override
        public void run() {
          activity.hideLoading();
        }
      });
      return;
    }
    activity.player.callback = activity;
    activity.previewView.prepare();
    // The crop offset is used as the rotation angle around the z axis.
    Matrix.setRotateM(activity.player.rotationMatrix, 0, activity.cropOffset, 0, 0, 1.0f);
    // After 600 ms loading is hidden; the prepared callback runs only if the activity is still
    // alive.
    activity.cancelButton.postDelayed(new Runnable() {
      @Override
      public void run() {
        activity.hideLoading();
        if (!activity.isDestroyed()) {
          VideoCropActivity.onPlayerPrepared(activity);
        }
        ScreenUtils.refreshWindow(activity);
      }
    }, 600);
  }

  public CropPlayerInitTask(VideoCropActivity activity) {
    this.activity = activity;
  }
}
