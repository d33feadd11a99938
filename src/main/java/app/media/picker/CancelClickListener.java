/*
 * Closes the dialog it was given on click; CreationFragment attaches it to the delete dialog's
 * cancel button, so nothing is deleted.
 */
package app.media.picker;

import android.support.v7.app.AlertDialog;
import android.view.View;

public class CancelClickListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public CancelClickListener(CreationFragment fragment, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
