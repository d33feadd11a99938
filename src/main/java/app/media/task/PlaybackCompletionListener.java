/*
 * Restarts the look screen's video view each time the media player reports completion, so playback
 * loops.
 */
package app.media.task;

import android.media.MediaPlayer;

import nice.mob.soft.ui.LookActivity;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final LookActivity activity;

    public PlaybackCompletionListener(LookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.videoView.start();
    }


}
