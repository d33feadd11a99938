/*
 * Runnable that sets a view's top margin to the window's top inset when WindowInsetsHelper reports
 * one, and otherwise leaves the margin as it is.
 */
package app.media.task;

import android.view.View;
import android.widget.RelativeLayout;

import app.util.window.WindowInsetsHelper;

import nice.mob.soft.ui.MakeStillVideoActivity;

public class TopMarginRunnable implements Runnable {

    public final MakeStillVideoActivity activity;
    public final View view;

    public TopMarginRunnable(MakeStillVideoActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        // move the view below the notch on notched screens
        if(WindowInsetsHelper.getInstance().hasTopInset(activity.getWindow())) {
            int top = WindowInsetsHelper.getInstance().getTopInset(activity.getWindow());

            // The cast requires the view's parent to be a RelativeLayout; any other kind of layout
            // params would throw ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.topMargin = top;

            // setLayoutParams is called again so that the changed margin triggers a new layout.
            view.setLayoutParams(layoutParams);
        }
    }
}
