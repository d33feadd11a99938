/*
 * On playback completion it restarts the dialog's video, so the store video loops for as long as
 * the dialog is shown.
 */
package app.store;

import android.media.MediaPlayer;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final StoreDialogFragment dialog;

    public VideoCompletionListener(StoreDialogFragment storeDialogFragment) {
        dialog = storeDialogFragment;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        dialog.videoView.start();
    }
}
