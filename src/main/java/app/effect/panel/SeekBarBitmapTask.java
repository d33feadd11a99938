package app.effect.panel;

import android.graphics.Bitmap;

/**
 * Hands one timeline thumbnail to the effect panel's seek bar.
 */
public class SeekBarBitmapTask implements Runnable {
    /**
     * Posted as a Runnable, so the thumbnail reaches the bar on the thread that runs it, not on
     * the one that made the bitmap.
     */
    public final EffectPanel panel;
    public final Bitmap bitmap;

    public SeekBarBitmapTask(EffectPanel panel, Bitmap bitmap) {
        this.panel = panel;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        panel.seekBar.addThumbnail(bitmap);
    }
}
