/*
 * Background setup for the preview screen. It creates the VideoPlayer for the activity's clip and
 * carries the pending effect progress over to the active list. It then mixes the music and sound
 * players into the video and sets the rotation. After a short delay it hides the loading indicator
 * and starts playback, unless the activity has been destroyed.
 */
package app.media.task;

import android.opengl.Matrix;

import app.effect.manager.EffectProgressTracker;
import video.render.VideoPlayer;
import nice.mob.soft.resource.player.SimplePlayer;
import nice.mob.soft.resource.player.SoundPlayer;
import nice.mob.soft.ui.PreviewActivity;

public class PreviewInitTask implements Runnable {
    public final PreviewActivity activity;
    public PreviewInitTask(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.player = new VideoPlayer(activity.videoPath,
                    activity.previewView, true, activity.angle,
                    activity.startTime, activity.endTime, true);
        } catch (Exception e) {
            // UI work is posted through a view because this task runs off the UI thread. On
            // failure the loading indicator is hidden and setup stops.
            activity.cancelButton.post(new Runnable() {
                @Override
                public void run() {
                    PreviewInitTask.this.activity.hideLoading();
                }
            });
            return;
        }
        EffectProgressTracker tracker = EffectProgressTracker.instance;
        // Cleared first, so effects left from an earlier preview are not kept alongside the
        // pending ones.
        tracker.activeProgress.clear();
        tracker.activeProgress.addAll(tracker.pendingProgress);
        SimplePlayer.instance().mix(activity.player);
        SoundPlayer.instance().mix(activity.player);
        activity.player.callback = activity;
        activity.previewView.prepare();
        // Rotates about the z axis by the activity's angle in degrees, matching the angle passed
        // to the player.
        Matrix.setRotateM(activity.player.rotationMatrix, 0, activity.angle, 0.0f, 0.0f, 1.0f);

        activity.cancelButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                PreviewInitTask.this.activity.hideLoading();
                // Checked because the activity may close during the 600 ms delay.
                if (!PreviewInitTask.this.activity.isDestroyed()) {
                    PreviewActivity.startPlayback(PreviewInitTask.this.activity);
                }
            }
        }, 600L);
    }
}
