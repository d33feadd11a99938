/*
 * Click listener for the 15-second length option: it selects only the last of the three length
 * buttons and sets the seek bar.
 */
package app.media.task;

import android.view.View;

import nice.mob.soft.ui.MakeStillVideoActivity;

public class Still15sClickListener implements View.OnClickListener {

    public final MakeStillVideoActivity activity;

    public Still15sClickListener(MakeStillVideoActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.btn5Second.setSelected(false);
        activity.btn10Second.setSelected(false);
        activity.btn15Second.setSelected(true);
        // StillVideoExportTask reads 100 as the full 15 s, which gives 376 frames.
        activity.seekBar.setProgress(100);
    }
}
