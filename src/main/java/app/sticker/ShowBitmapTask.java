/*
 * Runnable that, when run, adds one bitmap as a thumbnail to a sticker panel's seek bar.
 */
package app.sticker;

import android.graphics.Bitmap;

public class ShowBitmapTask implements Runnable {
    public final StickerEditPanel panel;
    public final Bitmap bitmap;

    public ShowBitmapTask(StickerEditPanel panel, Bitmap bitmap) {
        this.panel = panel;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        panel.seekBar.addThumbnail(bitmap);
    }
}
