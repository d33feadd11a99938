package app.item.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.util.List;

import app.effect.core.media.cache.BitmapTask;
import app.effect.core.media.cache.CachedBitmap;
import app.effect.manager.BitmapLoaderThread;

/**
 * Shows a sticker's animation: the frame for the current time, decoded ahead by
 * BitmapLoaderThread. While animating it steps through the frames on its own; during playback
 * the player's time sets the frame.
 */
public class ItemView extends View {

    /** Time of one animation frame, in µs. */
    public static final long FRAME_TIME = 100000;

    public StickerData sticker;
    public int frameIndex;
    public boolean animating;
    public BitmapTask task;
    private final Rect bounds = new Rect();

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (animating && sticker != null && sticker.frames != null && !sticker.frames.isEmpty()) {
                showFrame((frameIndex + 1) % sticker.frames.size());
                postDelayed(this, FRAME_TIME / 1000);
            }
        }
    };

    public ItemView(Context context) {
        super(context);
    }

    /** Binds the sticker's frames, shows the first and, when asked, starts the animation. */
    public void setData(StickerData data, boolean animate) {
        sticker = data;
        if (data.frames != null && !data.frames.isEmpty()) {
            task = new BitmapTask(data.id, data.frames, 0);
            BitmapLoaderThread.instance.setKeepList(data.id, data.frames);
            showFrame(0);
        }
        if (animate) {
            startAnimation();
        }
    }

    public StickerData getSticker() {
        return sticker;
    }

    public void startAnimation() {
        if (!animating) {
            animating = true;
            postDelayed(nextFrame, FRAME_TIME / 1000);
        }
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(nextFrame);
    }

    /** Shows the frame for the given time in µs; the frames repeat. */
    public void setCurrentTime(long time) {
        if (sticker != null && sticker.frames != null && !sticker.frames.isEmpty()) {
            showFrame((int) ((time / FRAME_TIME) % sticker.frames.size()));
        }
    }

    /** Stops and lets go of the decoded frames. */
    public void release() {
        stopAnimation();
        if (sticker != null && sticker.frames != null) {
            BitmapLoaderThread.instance.setKeepList(sticker.id, null);
            BitmapLoaderThread.instance.releaseAll(sticker.id, sticker.frames);
        }
    }

    /** Asks the loader to keep the frames around index decoded, and redraws. */
    public final void showFrame(int index) {
        frameIndex = index;
        BitmapLoaderThread loader = BitmapLoaderThread.instance;
        synchronized (task) {
            task.position = index;
        }
        synchronized (loader.queue) {
            if (!loader.queue.contains(task)) {
                loader.queue.add(task);
            }
            loader.queue.notify();
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sticker == null || sticker.frames == null || frameIndex >= sticker.frames.size()) {
            return;
        }
        List<String> frames = sticker.frames;
        BitmapLoaderThread loader = BitmapLoaderThread.instance;
        CachedBitmap cached;
        synchronized (loader.bitmapCache) {
            cached = loader.bitmapCache.get(frames.get(frameIndex));
        }
        if (cached == null) {
            // not decoded ahead yet: decode this one now
            cached = loader.loadBitmap(sticker.id, frames.get(frameIndex));
            if (cached == null) {
                return;
            }
        }
        synchronized (cached) {
            Bitmap bitmap = cached.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                bounds.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(bitmap, null, bounds, null);
            }
        }
    }
}
