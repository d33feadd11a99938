/*
 * Touch handler for the right trim handle of the video crop screen. Dragging moves the handle
 * within bounds set by the left handle and the screen edge. It recomputes the start and end times
 * from the handle positions and seeks the player to the end time. Releasing shows the play marker
 * again at the left handle.
 */
package app.media.task;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import nice.mob.soft.ui.VideoCropActivity;
import app.util.ScreenUtils;

public class CropTouchListener implements View.OnTouchListener {
    public final RelativeLayout.LayoutParams params;
    public final VideoCropActivity activity;

    public CropTouchListener(VideoCropActivity activity, RelativeLayout.LayoutParams params) {
        super();

        this.activity = activity;
        this.params = params;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.videoPlayer == null) {
            // Returning false leaves the event unconsumed while no player exists.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.pauseVideo();
                this.activity.playFlag.setVisibility(View.INVISIBLE);
            // ACTION_DOWN has no break and falls through here, so the first touch also repositions
            // the handle, not only later moves.
            case MotionEvent.ACTION_MOVE:
                float rightX = event.getRawX();
                // Keeps at least flagInset + flagGap between the handles, so the crop is never
                // zero or negative.
                float minX = this.activity.cutLeftFlag.getX() + ScreenUtils.dpToPx(this.activity.flagInset + this.activity.flagGap);
                if (rightX < minX) {
                    rightX = minX;
                }
                // Keeps the handle inside the frame margin and inset on the right side of the
                // screen.
                float maxX = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(this.activity.frameMargin + this.activity.flagInset);
                if (rightX > maxX) {
                    rightX = maxX;
                }
                // The layout is anchored by right margin. For example, with a 1080 px screen,
                // rightX 900 and an inset of 20 px, rightMargin becomes 160.
                this.params.rightMargin = (int) (ScreenUtils.getScreenWidth() - rightX - ScreenUtils.dpToPx(this.activity.flagInset));
                this.activity.cutRightFlag.setLayoutParams(this.params);
                // A position is turned into time as its fraction of timelineWidth. For example,
                // with a 1000 px timeline, 10,000,000 units of duration, and the left handle 250
                // px past the frame margin, startTime is 2,500,000.
                this.activity.startTime = (long) ((this.activity.cutLeftFlag.getX() - ScreenUtils.dpToPx(this.activity.frameMargin)) / this.activity.timelineWidth * this.activity.videoDurationUs);
                this.activity.endTime = (long) (((rightX - ScreenUtils.dpToPx(this.activity.frameMargin + this.activity.flagInset + this.activity.flagGap)) / this.activity.timelineWidth) * this.activity.videoDurationUs);
                // Seeks to the new end so the preview shows the frame under the right handle while
                // dragging.
                this.activity.videoPlayer.seekTo(this.activity.endTime, 0);
                this.activity.updateDurationText();
                break;
            case MotionEvent.ACTION_UP:
                this.activity.playFlag.setVisibility(View.VISIBLE);
                this.activity.playFlag.setX(this.activity.cutLeftFlag.getX() + ScreenUtils.dpToPx(this.activity.flagInset));
                break;
        }
        return true;
    }
}
