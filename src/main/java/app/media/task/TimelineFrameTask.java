/*
 * Extracts frameCount frames spread evenly over the edit range and scales each to at most 120 px
 * wide. Each frame is appended to the activity's frame list and passed, through separate pool
 * tasks, to the effect panel's seek bar and to the bottom tool panel. An exception during
 * extraction releases the retriever and ends the run quietly, while other throwables are rethrown
 * unchecked.
 */
package app.media.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;

import app.effect.panel.SeekBarBitmapTask;
import app.render.util.ThreadPools;
import app.sticker.ShowBitmapTask;
import nice.mob.soft.ui.EditActivity;

public class TimelineFrameTask implements Runnable {

  public final int frameCount;
  public final EditActivity activity;

  public TimelineFrameTask(EditActivity activity, int frameCount) {
    this.activity = activity;
    this.frameCount = frameCount;
  }

  @Override
  public void run() {
    try {
      MediaMetadataRetriever media = new MediaMetadataRetriever();
      try {
        media.setDataSource(activity.videoPath);
        long totalDuration = activity.endTime - activity.startTime;
        // Example: a range from 0 to 10000000 with a frameCount of 10 gives an interval of
        // 1000000, so frames are taken at 0 through 9000000 and the end itself is never sampled.
        long timeInterval = (long) (1.0f * totalDuration / frameCount);
        for (int i = 0; i < frameCount; i++) {
          long time = activity.startTime + i * timeInterval;
          if (time > activity.endTime) break;
          // OPTION_CLOSEST decodes the frame nearest the exact time rather than a sync frame.
          Bitmap bitmap = media.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
          if (bitmap == null) {
            break;
          }
          final int max = 120;
          float usedMaxValue = bitmap.getWidth();
          // Only the width is bounded; e.g. 1280x720 is scaled by 10.67 to 120x67.
          if (usedMaxValue > max) {
            float scale = usedMaxValue / max;
            int w = (int) (bitmap.getWidth() / scale);
            int h = (int) (bitmap.getHeight() / scale);
            Bitmap scaled = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(scaled);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), null);
            bitmap.recycle();
            bitmap = scaled;
          }
          activity.frameBitmaps.add(bitmap);
          // Both consumers receive the same bitmap instance that was added to the list.
          ThreadPools.execute(new SeekBarBitmapTask(activity.getEffectPanel(), bitmap));
          ThreadPools.execute(new ShowBitmapTask(activity.getBottomToolPanel(), bitmap));
        }
        media.release();
      } catch (Exception e) {
        media.release();
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable unchecked, so checked exceptions can pass through run()
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
