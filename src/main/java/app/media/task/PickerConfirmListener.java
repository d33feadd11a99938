/*
 * Click listener for a number-picker dialog. It saves the picked value as the camera delay in
 * AppPrefs and then closes the dialog.
 */
package app.media.task;

import android.view.View;
import android.widget.NumberPicker;

import app.init.AppPrefs;
import nice.mob.soft.ui.CameraActivity;
import android.support.v7.app.AlertDialog;

public class PickerConfirmListener implements View.OnClickListener {
    public final NumberPicker picker;
    public final AlertDialog dialog;

    public PickerConfirmListener(CameraActivity activity, NumberPicker picker, AlertDialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Saved before dismissing, so the value is stored even though the dialog goes away.
        AppPrefs.setCameraDelay(this.picker.getValue());
        dialog.dismiss();
    }
}
