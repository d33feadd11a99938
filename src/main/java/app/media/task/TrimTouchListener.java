package app.media.task;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;
import nice.mob.soft.ui.VideoCropActivity;

/**
 * Slides the trim window as a whole: the start handle moves and the end handle follows, keeping
 * the clip length.
 */
public class TrimTouchListener implements View.OnTouchListener {

  public final VideoCropActivity activity;
  public final RelativeLayout.LayoutParams startParams;
  public final RelativeLayout.LayoutParams endParams;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Touches are ignored until the player exists.
    if (activity.player == null) return false;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        activity.pausePlayback();
        activity.progressIndicator.setVisibility(View.INVISIBLE);
        activity.touchDownX = event.getRawX();
        activity.endHandle.getX();
        activity.startHandleDownX = activity.startHandle.getX();
        // Allowed travel to the right is the space between the end handle and the right padding
        // plus handle width.
        activity.maxSlideRight = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(activity.trackPadding + activity.handleWidth) - activity.endHandle.getX();
        activity.maxSlideLeft = activity.startHandle.getX() - ScreenUtils.dp2px(activity.trackPadding);
        // Left travel is clamped to zero so a handle already inside the padding cannot move
        // further left.
        if (activity.maxSlideLeft < 0) activity.maxSlideLeft = 0;
      }
      break;
      case MotionEvent.ACTION_UP:
        activity.progressIndicator.setVisibility(View.VISIBLE);
        activity.progressIndicator.setX(activity.startHandle.getX() + ScreenUtils.dp2px(activity.handleWidth));
        break;
      case MotionEvent.ACTION_MOVE: {
        float slide = event.getRawX() - activity.touchDownX;
        if (slide > 0) {
          float maxValue = activity.maxSlideRight;
          if (slide > maxValue) slide = maxValue;
        } else if (slide < 0) {
          float maxValue = Math.abs(slide);
          if (maxValue > activity.maxSlideLeft) slide = -activity.maxSlideLeft;
        } else return true;
        startParams.leftMargin = (int) (activity.startHandleDownX + slide);
        activity.startHandle.setLayoutParams(startParams);
        // The clip length is taken before the start moves, so the end follows by the same amount.
        long videoDuration = activity.clipEndUs - activity.clipStartUs;
        float left = activity.startHandle.getX() - ScreenUtils.dp2px(activity.trackPadding);
        // The start time is the handle offset as a fraction of the track, e.g. 100px of 500px over
        // 20 s gives 4 s.
        activity.clipStartUs = (long) (left / activity.trackWidth * activity.videoDurationUs);
        activity.clipEndUs = activity.clipStartUs + videoDuration;
        // The end handle x maps the end time back onto the track after the padding, handle width
        // and spacing.
        float x = ScreenUtils.dp2px(activity.trackPadding + activity.handleWidth + activity.handleSpacing) + activity.clipEndUs * activity.trackWidth / activity.videoDurationUs;
        endParams.rightMargin = (int) (ScreenUtils.getScreenWidth() - x - activity.handleWidth);
        activity.endHandle.setLayoutParams(endParams);
        // Seeks to the new start so the preview shows the first frame of the clip.
        activity.player.seekTo(activity.clipStartUs, 0);
        activity.updateClipInfo();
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
