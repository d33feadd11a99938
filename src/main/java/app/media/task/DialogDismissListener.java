/*
 * Click listener that closes the given dialog; the activity argument is not kept.
 */
package app.media.task;

import android.view.View;

import nice.mob.soft.ui.PreviewActivity;
import android.support.v7.app.AlertDialog;

public class DialogDismissListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DialogDismissListener(PreviewActivity activity, AlertDialog dialog) {
        super();

        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
