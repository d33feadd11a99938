/*
 * Runnable that, when run, updates the preview activity's attachment sticker layer to time zero,
 * with false as the second argument.
 */
package app.media.task;

import nice.mob.soft.ui.PreviewActivity;

public class AttachmentStickerLayerSeekStartRunnable implements Runnable {

    public final PreviewActivity activity;

    public AttachmentStickerLayerSeekStartRunnable(PreviewActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {

        activity.attachmentStickerLayer.updateAtTime(0L, false);
    }
}
