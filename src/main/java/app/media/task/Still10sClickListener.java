/*
 * Click listener for the 10-second length option: it selects only the middle one of the three
 * length buttons and sets the seek bar.
 */
package app.media.task;

import android.view.View;

import nice.mob.soft.ui.MakeStillVideoActivity;

public class Still10sClickListener implements View.OnClickListener {

    public final MakeStillVideoActivity activity;

    public Still10sClickListener(MakeStillVideoActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.btn5Second.setSelected(false);
        activity.btn10Second.setSelected(true);
        activity.btn15Second.setSelected(false);
        // StillVideoExportTask reads this as 67/100 of 15 s, about 10.05 s of video.
        activity.seekBar.setProgress(67);
    }
}
