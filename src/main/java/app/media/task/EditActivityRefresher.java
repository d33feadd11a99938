/*
 * Runnable that resumes the edit screen's preview through the activity's static resumePreviewOf
 * helper.
 */
package app.media.task;

import nice.mob.soft.ui.EditActivity;

public class EditActivityRefresher implements Runnable {


  public final EditActivity activity;

  public EditActivityRefresher(EditActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    EditActivity.resumePreviewOf(activity);

  }
}
