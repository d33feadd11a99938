package app.media.task;

import android.view.View;

import b.b.i.a.g_2;

import nice.mob.soft.ui.PreviewActivity;

/**
 * Closes the given dialog; the activity argument is not kept.
 */
public class DismissDialogListener implements View.OnClickListener {

    public final g_2 dialog;

    public DismissDialogListener(PreviewActivity activity, g_2 dialog) {

        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
