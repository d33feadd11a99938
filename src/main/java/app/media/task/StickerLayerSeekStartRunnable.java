/*
 * Runnable that, when run, updates the preview activity's sticker layer to time zero, with false
 * as the second argument.
 */
package app.media.task;

import nice.mob.soft.ui.PreviewActivity;

public class StickerLayerSeekStartRunnable implements Runnable {

    public final PreviewActivity activity;

    public StickerLayerSeekStartRunnable(PreviewActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {

        activity.stickerLayer.updateAtTime(0L, false);
    }
}
