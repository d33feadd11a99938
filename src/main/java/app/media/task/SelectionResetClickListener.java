package app.media.task;

import android.view.View;

import nice.mob.soft.ui.VideoCropActivity;

public class SelectionResetClickListener implements View.OnClickListener {

  public final VideoCropActivity activity;

  @Override
  public void onClick(View v) {
    activity.startHandle.setEnabled(true);
    activity.endHandle.setEnabled(true);
    activity.clip5sButton.setSelected(false);
    activity.clip10sButton.setSelected(false);
    activity.clip15sButton.setSelected(false);
    activity.customButton.setSelected(true);
  }

  public SelectionResetClickListener(VideoCropActivity activity) {
    this.activity = activity;
  }
}
