/*
 * Moves the given view below the top window inset on the home screen by setting its top margin to
 * the inset height; when no top inset is reported, the margin is left as it is.
 */
package app.media.task;

import android.view.View;
import android.widget.FrameLayout;

import app.util.window.WindowInsetsHelper;
import nice.mob.soft.ui.HomeActivity;

public class StatusBarMarginApplier implements Runnable {

  public final HomeActivity activity;
  public final View view;

  public StatusBarMarginApplier(HomeActivity activity, View view) {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public void run() {
    if (WindowInsetsHelper.getInstance().hasTopInset(activity.getWindow())) {
      int height = WindowInsetsHelper.getInstance().getTopInset(activity.getWindow());
      // The view must sit in a FrameLayout, or this cast fails.
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
      layoutParams.topMargin = height;
      view.setLayoutParams(layoutParams);
    }
  }
}
