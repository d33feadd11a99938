/*
 * Sizes and positions the audio crop block so that, in proportion to the audio surface width, it
 * shows the clip's span within the sound's calculated duration.
 */
package app.media.task;

import android.widget.RelativeLayout;

import nice.mob.soft.resource.player.SoundPlayer;
import nice.mob.soft.ui.EditActivity;

public class SoundTrimBarUpdater implements Runnable {

  public final EditActivity activity;

  @Override
  public void run() {
    long duration = SoundPlayer.instance().getCalcDuration();
    int width = activity.audioSurface.getWidth();
    float clipDuration = 1.0f * activity.clipDuration;
    // Example: a duration of 30000, a first start of 6000, a clip of 10000 and a width of 900 px
    // give a left margin of 180 and a width of 300.
    int left = (int) (SoundPlayer.instance().getFirstStart() * 1.0f / duration * width);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.cropBlock.getLayoutParams();
    layoutParams.width = (int) (clipDuration / duration * width);
    layoutParams.leftMargin = left;
    activity.cropBlock.setLayoutParams(layoutParams);

  }

  public SoundTrimBarUpdater(EditActivity activity) {
    this.activity = activity;
  }
}
