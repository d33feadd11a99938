/*
 * Click listener for the 5-second length option: it selects only the first of the three length
 * buttons and sets the seek bar.
 */
package app.media.task;

import android.view.View;

import nice.mob.soft.ui.MakeStillVideoActivity;

public class Still5sClickListener implements View.OnClickListener {

    public final MakeStillVideoActivity activity;

    public Still5sClickListener(MakeStillVideoActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.btn5Second.setSelected(true);
        activity.btn10Second.setSelected(false);
        activity.btn15Second.setSelected(false);
        // StillVideoExportTask reads this as 0.33 × 15 s, about 4.95 s of video.
        activity.seekBar.setProgress(33);
    }
}
