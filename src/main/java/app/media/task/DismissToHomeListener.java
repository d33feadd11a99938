/*
 * Click listener that links an alert dialog shown over the preview screen to the way back home;
 * the preview activity is both the launch context and the sender of the intent.
 */
package app.media.task;

import android.content.Intent;
import android.view.View;

import app.model.sticker.BackToHomeEvent;

import android.support.v7.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

import nice.mob.soft.ui.HomeActivity;
import nice.mob.soft.ui.PreviewActivity;

public class DismissToHomeListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final PreviewActivity activity;

    public DismissToHomeListener(PreviewActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // Closes the dialog, opens the home screen with VIEW set, and sends a BackToHomeEvent
        // through the EventBus.
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setClass(activity, HomeActivity.class);
        // VIEW is put on the intent as a boolean extra set to true; this listener never reads it.
        intent.putExtra("VIEW", true);
        activity.startActivity(intent);
        // The event is posted after the home screen launch has been requested, on the thread that
        // handles the click.
        EventBus.getDefault().post(new BackToHomeEvent());
    }
}
