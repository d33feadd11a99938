/*
 * Touch listener that drags the left trim handle on the video crop screen and keeps the activity's
 * crop range in step with it. A press pauses playback and hides the play marker. Then press and
 * move both clamp the finger's raw x, move the handle, recompute startTime and endTime from the
 * two handle positions and seek the player to the new start. Lifting the finger shows the play
 * marker again, just inside the handle. Touches are ignored while no player exists.
 */
package app.media.task;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;

import nice.mob.soft.ui.VideoCropActivity;

public class LeftFlagTouchListener implements View.OnTouchListener {

    public final VideoCropActivity activity;
    public final RelativeLayout.LayoutParams params;

    public LeftFlagTouchListener(VideoCropActivity activity, RelativeLayout.LayoutParams params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(activity.videoPlayer == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.pauseVideo();
                activity.playFlag.setVisibility(View.INVISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // keep the left handle between the timeline start and the right handle
                float ex = event.getRawX();
                // The upper bound keeps the handle at least flagGap plus flagInset dp to the left
                // of the right handle's x, so the two handles cannot cross.
                float maxX = activity.cutRightFlag.getX() - ScreenUtils.dpToPx(activity.flagGap) - ScreenUtils.dpToPx(activity.flagInset);
                if(ex > maxX) {
                    ex = maxX;
                }
                float minX = ScreenUtils.dpToPx(activity.frameMargin);
                if(ex < minX) {
                    ex = minX;
                }
                params.leftMargin = (int)ex;
                activity.cutLeftFlag.setLayoutParams(params);
                // The handle's margin past frameMargin becomes a share of timelineWidth and then
                // of videoDurationUs: a margin 10 px past frameMargin on a 100 px timeline with
                // duration 20,000,000 gives startTime 2,000,000.
                activity.startTime = (long) (((float) params.leftMargin - ScreenUtils.dpToPx(activity.frameMargin)) / activity.timelineWidth * activity.videoDurationUs);
                // endTime is recomputed from the right handle on every move too. The same
                // frameMargin, flagInset and flagGap offsets that position the right handle are
                // taken off first.
                activity.endTime = (long) ((activity.cutRightFlag.getX() - ScreenUtils.dpToPx(activity.frameMargin + activity.flagInset + activity.flagGap)) / activity.timelineWidth * activity.videoDurationUs);

                activity.videoPlayer.seekTo(activity.startTime ,0);
                activity.updateDurationText();
                break;
            case MotionEvent.ACTION_UP:
                activity.playFlag.setVisibility(View.VISIBLE);
                activity.playFlag.setX(
                        activity.cutLeftFlag.getX() + ScreenUtils.dpToPx(activity.flagInset));
                break;
        }
        // Returning true consumes the gesture, so the later move and up events keep coming to this
        // listener.
        return true;
    }
}
