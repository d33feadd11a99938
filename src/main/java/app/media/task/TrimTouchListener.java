/*
 * Drags the crop screen's left trim flag to slide a fixed-length selection window along the video
 * timeline. On down it pauses playback and records how far the flag may travel each way. On move
 * it shifts the left flag, recomputes start and end while keeping their difference, moves the
 * right flag, seeks the player and updates the duration text. On up it shows the play marker at
 * the left flag, and no event is handled while there is no player.
 */
package app.media.task;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;
import nice.mob.soft.ui.VideoCropActivity;

public class TrimTouchListener implements View.OnTouchListener {

  public final VideoCropActivity activity;
  public final RelativeLayout.LayoutParams startParams;
  public final RelativeLayout.LayoutParams endParams;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (activity.videoPlayer == null) return false;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        activity.pauseVideo();
        activity.playFlag.setVisibility(View.INVISIBLE);
        activity.touchDownX = event.getRawX();
        activity.startHandleDownX = activity.cutLeftFlag.getX();
        // Rightward travel ends when the right flag reaches the screen width less frameMargin plus
        // flagInset dp; leftward travel stops at frameMargin and is never negative.
        activity.maxSlideRight = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(activity.frameMargin + activity.flagInset) - activity.cutRightFlag.getX();
        activity.maxSlideLeft = activity.cutLeftFlag.getX() - ScreenUtils.dpToPx(activity.frameMargin);
        if (activity.maxSlideLeft < 0) activity.maxSlideLeft = 0;
      }
      break;
      case MotionEvent.ACTION_UP:
        activity.playFlag.setVisibility(View.VISIBLE);
        activity.playFlag.setX(activity.cutLeftFlag.getX() + ScreenUtils.dpToPx(activity.flagInset));
        break;
      case MotionEvent.ACTION_MOVE: {
        float slide = event.getRawX() - activity.touchDownX;
        // A rightward drag is capped at maxSlideRight and a leftward one at maxSlideLeft; zero
        // movement is consumed without any change.
        if (slide > 0) {
          float maxValue = activity.maxSlideRight;
          if (slide > maxValue) slide = maxValue;
        } else if (slide < 0) {
          float maxValue = Math.abs(slide);
          if (maxValue > activity.maxSlideLeft) slide = -activity.maxSlideLeft;
        } else return true;
        startParams.leftMargin = (int) (activity.startHandleDownX + slide);
        activity.cutLeftFlag.setLayoutParams(startParams);
        long videoDuration = activity.endTime - activity.startTime;
        float left = startParams.leftMargin - ScreenUtils.dpToPx(activity.frameMargin);
        // The start is the flag's offset past the margin, as a fraction of the timeline width,
        // times the duration; e.g. 150 px on a 900 px timeline of 30000000 gives 5000000.
        activity.startTime = (long) (left / activity.timelineWidth * activity.videoDurationUs);
        activity.endTime = activity.startTime + videoDuration;
        // This is the inverse mapping for the end: on that timeline an end of 15000000 is 450 px,
        // to which the margin, inset and gap (converted from dp) are added to get x; the right
        // margin is the screen width minus x and one inset.
        float x = ScreenUtils.dpToPx(activity.frameMargin + activity.flagInset + activity.flagGap) + activity.endTime * activity.timelineWidth / activity.videoDurationUs;
        endParams.rightMargin = (int) (ScreenUtils.getScreenWidth() - x - ScreenUtils.dpToPx(activity.flagInset));
        activity.cutRightFlag.setLayoutParams(endParams);
        activity.videoPlayer.seekTo(activity.startTime, 0);
        activity.updateDurationText();
      }
      break;
    }
    return true;
  }

  public TrimTouchListener(VideoCropActivity activity, RelativeLayout.LayoutParams startParams, RelativeLayout.LayoutParams endParams) {
    this.activity = activity;
    this.startParams = startParams;
    this.endParams = endParams;
  }
}
