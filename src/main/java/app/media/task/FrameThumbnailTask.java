/*
 * Extracts evenly spaced frames from the crop screen's video in the background and shrinks each so
 * its longer side is at most 150 px. Each frame is stored in the activity's thumbnail list and
 * added to the thumbnail strip on the UI thread. On failure the retriever is closed quietly and
 * the error is rethrown unchecked.
 */
package app.media.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.util.ScreenUtils;
import nice.mob.soft.ui.VideoCropActivity;

public class FrameThumbnailTask implements Runnable {

    public final VideoCropActivity activity;

    @Override
    public void run() {
        // Replaced on each run; the additions below synchronize on this list object.
        activity.thumbnails = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(activity.videoPath);
            // Item width is 40 dp scaled by the video's width/height ratio; e.g. with 40 dp = 120
            // px and a 1280x720 video, 120*1280/720 ≈ 213 px.
            final float itemWidth = ScreenUtils.dpToPx(40) * activity.videoWidth / activity.videoHeight;
            // The number of items that fit in the screen width minus 30 dp, plus one; e.g. (1080 -
            // 90) / 213 + 1 ≈ 5.64.
            float frameCount = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(30);
            frameCount /= itemWidth;
            frameCount += 1;
            // Spacing between frame times; because the loop starts at i = 1, a count of 5.64 takes
            // frames at i = 1 to 5 and never at time 0.
            float timeStep = activity.videoDurationUs / frameCount;
            for (int i = 1; i < frameCount; i++) {
                long time = (long) (timeStep * i * 1.0f);
                // OPTION_PREVIOUS_SYNC returns the nearest sync frame at or before the requested
                // time.
                Bitmap bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                // A missing frame ends extraction, and a destroyed activity also stops it after
                // recycling the frame just fetched.
                if (bitmap == null) break;
                if (activity.isDestroyed()) {
                    bitmap.recycle();
                    break;
                }
                float usedMaxValue = Math.max(bitmap.getWidth(), bitmap.getHeight());
                float maxValue = 150;
                // Downscales so the longer side becomes 150; e.g. 1280x720 gives a scale of 8.53
                // and a 150x84 RGB_565 copy, and then the original is recycled.
                if (usedMaxValue > maxValue) {
                    float scale = usedMaxValue / maxValue;
                    int w = (int) (bitmap.getWidth() / scale);
                    int h = (int) (bitmap.getHeight() / scale);
                    Bitmap scaled = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(scaled);
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), null);
                    bitmap.recycle();
                    bitmap = scaled;
                }
                synchronized (activity.thumbnails) {
                    activity.thumbnails.add(bitmap);
                }
                final Bitmap finalBitmap = bitmap;
                // Views must be created on the UI thread; if the strip container is null, the
                // image view is still built but never attached.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = new ImageView(activity);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout linearLayout = activity.containerProgressThumbnail;
                        if (linearLayout != null) {
                            linearLayout.addView(imageView, new LinearLayout.LayoutParams((int) itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        imageView.setImageBitmap(finalBitmap);
                    }
                });
            }
            retriever.release();
        } catch (Throwable e) {
            // Any failure closes the retriever quietly and rethrows the throwable without wrapping
            // it.
            ScreenUtils.closeQuietly(retriever);
            throw sneakyThrow(e);
        }
    }

    public FrameThumbnailTask(VideoCropActivity activity) {
        this.activity = activity;
    }

    // Rethrows any throwable unchecked, so checked exceptions can pass through run()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
