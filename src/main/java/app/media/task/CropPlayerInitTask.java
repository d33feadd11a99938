/*
 * Creates the crop screen's video player for the video path and preview view, makes the activity
 * the player's callback, prepares the preview and applies the rotation. After a delay on the UI
 * thread, it hides loading and resumes playback.
 */
package app.media.task;

import android.opengl.Matrix;

import app.util.ScreenUtils;
import nice.mob.soft.ui.VideoCropActivity;
import video.render.VideoPlayer;

public class CropPlayerInitTask implements Runnable {

  public final VideoCropActivity activity;

  @Override
  public void run() {


    try {
      activity.videoPlayer = new VideoPlayer(activity.videoPath, activity.previewView, true, 0, 0, activity.videoDurationUs, false);
    } catch (final Exception e) {
      // If construction fails, loading is hidden and the screen is closed; both run through a view
      // post, so they happen on the UI thread.
      activity.btnBack.post(new Runnable() {
        @Override
        public void run() {
          activity.hideLoading();
          activity.finish();
        }
      });
      return;
    }
    activity.videoPlayer.callback = activity;
    activity.previewView.prepare();
    // Writes a rotation of cropOffset degrees about the z axis into the player's rotation matrix.
    Matrix.setRotateM(activity.videoPlayer.rotationMatrix, 0, activity.cropOffset, 0, 0, 1.0f);
    // After 600 ms, playback resumes only if the activity is not destroyed, but loading is hidden
    // and full screen is set in every case.
    activity.btnBack.postDelayed(new Runnable() {
      @Override
      public void run() {
        activity.hideLoading();
        if (!activity.isDestroyed()) {
          VideoCropActivity.resumeClip(activity);
        }
        ScreenUtils.setFullScreen(activity);
      }
    }, 600);
  }

  public CropPlayerInitTask(VideoCropActivity activity) {
    this.activity = activity;
  }
}
