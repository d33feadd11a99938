/*
 * An AlertDialog whose content is the layout_progress_dialog layout, drawn over a transparent
 * window background.
 */
package app.ui.progress;

import android.content.Context;
import android.os.Bundle;

import android.support.v7.app.AlertDialog;

import co.musjoy.vidomix.pro.R;

public class ProgressDialog extends AlertDialog {

    public ProgressDialog(Context context) {
        // Theme id 0 makes AlertDialog resolve its default dialog theme from the context.
        super(context, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_progress_dialog);
        // The null check skips the background change when no window is attached.
        if (getWindow() != null)
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
