/*
 * Drags the audio crop block along the audio surface and, on release, turns its position into the
 * active player's start and end trim points. On down it records the finger and block positions and
 * pauses the preview. On move it keeps the left margin between 0 and the surface width minus the
 * block width. On up it uses the music player when the music choice button is selected and the
 * sound player otherwise. Every event is consumed.
 */
package app.media.task;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import nice.mob.soft.resource.player.SimplePlayer;
import nice.mob.soft.resource.player.SoundPlayer;
import nice.mob.soft.ui.EditActivity;

public class TrimHandleTouchListener implements View.OnTouchListener {

  public final EditActivity activity;
  public final RelativeLayout.LayoutParams params;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        activity.cropDragStartX = event.getRawX();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.cropBlock.getLayoutParams();
        // The block's starting left margin, to which a move adds the finger's delta.
        activity.cropDragStartLeft = layoutParams.leftMargin;
        activity.pausePreview();
      }
      break;
      case MotionEvent.ACTION_MOVE: {
        // The new margin is the starting margin plus the finger's movement since down; e.g. a down
        // at 300 with margin 100, now at 350, gives 150.
        float left = event.getRawX() - activity.cropDragStartX + activity.cropDragStartLeft;

        if (left < 0) left = 0;
        else {
          float max = activity.audioSurface.getWidth() - activity.cropBlock.getWidth();
          if (left > max) left = max;
        }
        // Writes into the params given at construction, which ACTION_UP later reads for the
        // margin.
        params.leftMargin = (int) left;
        activity.cropBlock.setLayoutParams(params);
      }
      break;
      case MotionEvent.ACTION_UP: {
        long start = 0;
        if (activity.musicChoiceButton.isSelected()) {
          // The margin maps proportionally onto the player's calculated duration; e.g. 180 px on a
          // 900 px surface with a duration of 30000 gives a start of 6000.
          start = (long) (SimplePlayer.instance().getCalcDuration() * params.leftMargin * 1.0f / activity.audioSurface.getWidth());
          SimplePlayer.instance().setFirstStart(start);
        } else {
          start = (long) (SoundPlayer.instance().getCalcDuration() * params.leftMargin * 1.0f / activity.audioSurface.getWidth());
          SoundPlayer.instance().setFirstStart(start);
        }
        if (activity.musicChoiceButton.isSelected()) {
          // The end is the base duration minus whatever time is left after the clip; e.g. base
          // 32000, calc 30000, clip 10000 and start 6000 give 32000 - 14000 = 18000.
          long end = SimplePlayer.instance().getBaseDuration() - (SimplePlayer.instance().getCalcDuration() - activity.clipDuration - start);
          SimplePlayer.instance().setLastEnd(end);
        } else {
          long end = SoundPlayer.instance().getBaseDuration() - (SoundPlayer.instance().getCalcDuration() - activity.clipDuration - start);
          SoundPlayer.instance().setLastEnd(end);
        }
        break;
      }
    }
    return true;
  }

  public TrimHandleTouchListener(EditActivity activity, RelativeLayout.LayoutParams params) {
    this.activity = activity;
    this.params = params;
  }
}
