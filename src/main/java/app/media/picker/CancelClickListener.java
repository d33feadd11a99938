package app.media.picker;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {
    public final b.b.i.a.g_2 dialog;

    /**
     * The fragment argument is not kept; a click only dismisses the dialog.
     */
    public CancelClickListener(CreationFragment fragment, b.b.i.a.g_2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
