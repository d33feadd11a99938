/*
 * On a playback error it paints the dialog's video view white and returns false, reporting the
 * error to VideoView as not handled.
 */
package app.store;

import android.graphics.Color;
import android.media.MediaPlayer;

public class VideoErrorListener implements MediaPlayer.OnErrorListener {

    public final StoreDialogFragment dialog;

    public VideoErrorListener(StoreDialogFragment storeDialogFragment) {
        dialog = storeDialogFragment;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        dialog.videoView.setBackgroundColor(Color.WHITE);
        return false;
    }
}
