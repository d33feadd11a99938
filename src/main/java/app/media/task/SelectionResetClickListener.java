/*
 * Switches the crop screen to free selection: both trim flags can be dragged again, the 5, 10 and
 * 15 second presets are deselected, and the free button is marked selected.
 */
package app.media.task;

import android.view.View;

import nice.mob.soft.ui.VideoCropActivity;

public class SelectionResetClickListener implements View.OnClickListener {

  public final VideoCropActivity activity;

  @Override
  public void onClick(View v) {
    activity.cutLeftFlag.setEnabled(true);
    activity.cutRightFlag.setEnabled(true);
    activity.btn5Second.setSelected(false);
    activity.btn10Second.setSelected(false);
    activity.btn15Second.setSelected(false);
    activity.btnFree.setSelected(true);
  }

  public SelectionResetClickListener(VideoCropActivity activity) {
    this.activity = activity;
  }
}
