/*
 * Records the sticker layer's current pixel width and height as the output size of the shared
 * effect task queue; before layout, both read as zero.
 */
package app.media.task;

import app.effect.manager.EffectTaskQueue;
import nice.mob.soft.ui.EditActivity;

public class ViewSizeRecorder implements Runnable {

  public final EditActivity activity;


  public ViewSizeRecorder(EditActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    EffectTaskQueue queue = EffectTaskQueue.instance;
    queue.outputWidth = activity.stickerLayer.getWidth();
    queue.outputHeight = activity.stickerLayer.getHeight();

  }
}
