/*
 * MediaPlayer error listener for the look screen that turns its video view's background white when
 * playback fails.
 */
package app.media.task;

import android.graphics.Color;
import android.media.MediaPlayer;

import nice.mob.soft.ui.LookActivity;

public class PlayerErrorListener implements MediaPlayer.OnErrorListener {

    public final LookActivity activity;

    public PlayerErrorListener(LookActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        activity.videoView.setBackgroundColor(Color.WHITE);
        // Returning false tells MediaPlayer the error was not handled, so the player then calls
        // its completion listener.
        return false;
    }
}
