package app.media.task;

import android.content.Intent;
import android.view.View;

import app.model.sticker.StickerCategory;

import b.b.i.a.g_2;

import k.a.a.c_2;

import nice.mob.soft.ui.HomeActivity;
import nice.mob.soft.ui.PreviewActivity;

public class DismissToHomeListener implements View.OnClickListener {

    public final g_2 dialog;
    public final PreviewActivity activity;

    public DismissToHomeListener(PreviewActivity activity, g_2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // Closes the dialog, opens the home screen with VIEW set, and sends a StickerCategory
        // through c_2.
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setClass(activity, HomeActivity.class);
        intent.putExtra("VIEW", true);
        activity.startActivity(intent);
        c_2.c().f(new StickerCategory());
    }
}
