package app.media.task;

import android.view.View;

import android.support.v7.app.AlertDialog;

import nice.mob.soft.ui.PreviewActivity;

/**
 * Closes the given dialog; the activity argument is not kept.
 */
public class DismissDialogListener implements View.OnClickListener {

    public final AlertDialog dialog;

    public DismissDialogListener(PreviewActivity activity, AlertDialog dialog) {

        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
