/*
 * Runnable that sizes and places the music trim block over the audio waveform to match the
 * player's current clip. The start offset and the clip length are each scaled from the player's
 * total duration to the surface width in pixels.
 */
package app.media.task;

import android.widget.RelativeLayout;

import nice.mob.soft.resource.player.SimplePlayer;
import nice.mob.soft.ui.EditActivity;

public class MusicTrimBarUpdater implements Runnable {
    public final EditActivity activity;
    public MusicTrimBarUpdater(EditActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        long duration = SimplePlayer.instance().getCalcDuration();
        int width = activity.audioSurface.getWidth();
        float visibleDuration = 1.0f * activity.clipDuration;
        // For example, a duration of 60,000 with a 600 px surface and a first start of 15,000
        // gives a left margin of 150 px.
        int start = (int) (SimplePlayer.instance().getFirstStart() * 1.0f / duration * width);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.cropBlock.getLayoutParams();
        // With the same numbers, a clipDuration of 10,000 makes the block 100 px wide.
        params.width = (int) (visibleDuration / duration * width);
        params.leftMargin = start;
        activity.cropBlock.setLayoutParams(params);
    }
}
