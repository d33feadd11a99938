package app.media.task;

import android.view.View;

import nice.mob.soft.ui.PreviewActivity;
import support.base.ui.app.AppDialog;

/**
 * Closes the given dialog on click. The activity argument is not kept.
 */
public class DialogDismissListener implements View.OnClickListener {
    public final AppDialog dialog;

    public DialogDismissListener(PreviewActivity activity, AppDialog dialog) {
        super();

        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
