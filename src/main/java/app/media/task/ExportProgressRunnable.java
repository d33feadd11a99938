/*
 * Runnable that writes an export progress fraction into the preview activity's loading text; it
 * sets a view's text, so it has to run on the UI thread.
 */
package app.media.task;

import co.musjoy.vidomix.pro.R;

import nice.mob.soft.ui.PreviewActivity;

public class ExportProgressRunnable implements Runnable {

    public final PreviewActivity activity;
    public final float progress;

    public ExportProgressRunnable(PreviewActivity activity, float progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        // progress is a 0 to 1 fraction: 0.456 becomes (int) 45.6 = 45, which is turned into "45%"
        // and put into the label's format string.
        String progressText = String.format(activity.getString(R.string.label_export_progress), (int) (progress * 100f) + "%");
        activity.loadingText.setText(progressText);
    }
}
