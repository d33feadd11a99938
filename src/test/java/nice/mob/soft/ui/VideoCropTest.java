/*
 * Drives the video crop screen end to end under Robolectric. open writes a clip of the given
 * length, walks Splash and Home to a tap on its row, builds the crop activity from the intent Home
 * started and, unless the file was removed, waits until its player reports a position. Tests then
 * click presets or play, drag flags or the window, read the times the flags show through
 * shownStart and shownEnd, and check Next's extras through next. until advances real time and the
 * main looper together, and close destroys the controller that every test assigns before it ends.
 */
package nice.mob.soft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.media.picker.VideoListFragment;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import host.HostedTest;
import host.MediaHost;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import video.render.VideoPlayer;

/**
 * Trimming a picked video, from the app's start: Splash, Home's video tab, a tap on the video,
 * then the crop screen's flags, window, presets and Next.
 */
public class VideoCropTest extends HostedTest {

    /**
     * Assigned by open or directly by a test; close destroys it after each test, so no test may
     * leave it unset.
     */
    private ActivityController<VideoCropActivity> controller;
    private VideoCropActivity crop;
    /**
     * Stays null when the file was removed before the tap, which makes close skip the wait on its
     * worker.
     */
    private VideoPlayer player;

    /**
     * Polls done up to 2000 times, with 10 ms of wall clock and 10 ms of looper time per round, so
     * it gives up after about 20 s; done is checked before any wait, so a condition that already
     * holds returns at once.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (done.call()) {
                return;
            }
            // the clock keeps pace with the player's and the decoder's own threads
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("timed out");
    }

    /**
     * getNextStartedActivity takes the start off the shadow's queue, and the one-element array
     * carries the intent out of the lambda.
     */
    private static Intent started(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A video of durationUs in Home's list; consent was given on an earlier start. */
    private void open(long durationUs, boolean goneBeforeTap) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 1280x720 clip in the cache directory; later checks expect this width and this path.
        File video = MediaHost.video(new File(app.getCacheDir(), "clip.mp4"), 1280, 720, durationUs, 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_agreement", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Home is built from the intent Splash started, so it gets whatever extras Splash passed
        // on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started(splash)).setup().get();
        RecyclerView list = ((VideoListFragment) home.videoFragment).mediaList;
        // The list fills in later, and the clip needs a row before it can be tapped.
        until(() -> list.getChildCount() > 0);
        // Removing the file after Home listed it leaves a row whose file no longer exists.
        if (goneBeforeTap) {
            // the device's retriever can't open a file that is gone
            video.delete();
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video.getPath()),
                    new IllegalArgumentException());
        }
        list.getChildAt(0).performClick();
        Intent intent = started(home);
        // Home must pass the clip's path under videoPath, the extra the crop screen is given in
        // aPresetTappedBeforeThePlayerIsUpIsKept.
        assertEquals(video.getPath(), intent.getStringExtra("videoPath"));
        controller = Robolectric.buildActivity(VideoCropActivity.class, intent).setup();
        crop = controller.get();
        if (!goneBeforeTap) {
            // it plays from the start once the decoder is up
            until(() -> crop.videoPlayer != null && crop.playPosition > 0);
            // Kept so that close can wait for its worker after the screen is gone.
            player = crop.videoPlayer;
        }
    }

    @After
    public void close() throws Exception {
        // The player's worker is expected to stop once the screen is destroyed, and the test fails
        // if it is still running 5 s later.
        controller.destroy();
        if (player != null) {
            assertTrue(player.worker.awaitTermination(5, TimeUnit.SECONDS));
        }
    }

    /** DOWN, MOVE and UP on the view, one frame apart. */
    private static void drag(View view, float fromX, float toX) {
        // All three events share one down time and event time, y is fixed at 1, and only DOWN uses
        // fromX, while MOVE and UP both land on toX.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? fromX : toX, 1, 0));
            // 16 ms of looper time after each event lets posted layout steps run, as a frame
            // would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private View strip() {
        return crop.findViewById(R.id.container_progress_thumbnail);
    }

    /** The time the left flag shows: its right edge over the thumbnail strip. */
    private long shownStart() {
        // The time is proportional to the edge's offset: on a 30 s clip with a 900 px strip, an
        // edge 300 px past the strip's left gives 300 / 900 × 30 s = 10 s.
        return (long) ((crop.cutLeftFlag.getRight() - strip().getLeft()) / (float) strip().getWidth() * crop.videoDurationUs);
    }

    /** The time the right flag shows: it stands a flag gap right of that point of the strip. */
    private long shownEnd() {
        // flagGap is converted from dp to px before it is taken off the right flag's left edge.
        float x = crop.cutRightFlag.getLeft() - ScreenUtils.dpToPx(crop.flagGap) - strip().getLeft();
        return (long) (x / strip().getWidth() * crop.videoDurationUs);
    }

    /** Next's extras for the editor. */
    private Bundle next() throws Exception {
        // Next must start EditActivity and finish the crop screen; started consumes that start so
        // its extras can be read.
        crop.findViewById(R.id.btn_next).performClick();
        Intent editor = started(crop);
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(crop.isFinishing());
        return editor.getExtras();
    }

    /**
     * On a 20 s clip with a 1000 px strip, the tolerance is 2 × 20,000,000 / 1000 = 40,000 µs.
     */
    private void assertNear(long expected, long actual) {
        // within 2 px of the strip
        assertEquals(expected, actual, 2.0 * crop.videoDurationUs / strip().getWidth());
    }

    @Test
    public void fiveSecondPresetThenNextSendsZeroAndFiveSeconds() throws Exception {
        open(20000000, false);
        assertEquals(1280, crop.videoWidth);
        // The thumbnail strip must have children before presets are used.
        until(() -> ((ViewGroup) strip()).getChildCount() > 0);
        // The button toggles: the first click pauses the playback open waited for, the second
        // resumes it, and the button's selection follows.
        crop.btnPlayer.performClick();
        assertFalse(player.playing || crop.btnPlayer.isSelected());
        crop.btnPlayer.performClick();
        assertTrue(player.playing && crop.btnPlayer.isSelected());

        // The 5 s preset selects itself, clears Free, pauses playback and locks both flags; one
        // frame of idling comes before the flags are read.
        crop.btn5Second.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertTrue(crop.btn5Second.isSelected() && !crop.btnFree.isSelected());
        assertFalse(player.playing || crop.cutLeftFlag.isEnabled() || crop.cutRightFlag.isEnabled());
        // The window starts at 0, which is what Next sends as startTime, so its end reads 5 s.
        assertNear(5000000, shownEnd());
        Bundle sent = next();
        assertEquals(crop.videoPath, sent.getString("videoPath"));
        assertEquals(0, sent.getLong("startTime"));
        assertEquals(5000000, sent.getLong("endTime"));
        // No angle is sent, and the target aspect is the clip's 1280:720.
        assertEquals(0, sent.getInt("angle"));
        assertEquals(1280 / 720f, sent.getFloat("targetAspect"), 1e-6);
    }

    @Test
    public void draggedFlagsSendTheTimesTheyShow() throws Exception {
        open(30000000, false);
        // A third of the strip on a 30 s clip is 10 s, so the flags are dragged to 10 s and 20 s;
        // each drag grabs its flag 5 px in.
        float third = strip().getWidth() / 3f;
        // the left flag's left edge follows the finger
        drag(crop.cutLeftFlag, crop.cutLeftFlag.getX() + 5, strip().getLeft() + third - crop.cutLeftFlag.getWidth());
        // The right flag's left edge stands flagGap right of the time it shows, so the target adds
        // that gap in px.
        drag(crop.cutRightFlag, crop.cutRightFlag.getX() + 5, strip().getLeft() + 2 * third + ScreenUtils.dpToPx(crop.flagGap));
        assertNear(10000000, shownStart());
        assertNear(20000000, shownEnd());
        Bundle sent = next();
        // Sent times are compared with what the flags show after the drags, not with the exact
        // targets.
        assertNear(shownStart(), sent.getLong("startTime"));
        assertNear(shownEnd(), sent.getLong("endTime"));
    }

    @Test
    public void slidingTheWindowKeepsItsLength() throws Exception {
        open(20000000, false);
        crop.btn5Second.performClick();
        View window = crop.containerTimeSlice;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Grabbed 20 px in and moved to 220 px, the window shifts 200 px right, so its start moves
        // 200 px' worth of time while its length stays 5 s.
        drag(window, window.getX() + 20, window.getX() + 220);
        assertNear(200L * crop.videoDurationUs / strip().getWidth(), shownStart());
        assertNear(5000000, shownEnd() - shownStart());
        // The end is noted before Free is chosen, as only the left flag moves afterwards.
        long end = shownEnd();

        // free: the flags move again, from where the window left them
        crop.btnFree.performClick();
        assertTrue(crop.btnFree.isSelected() && !crop.btn5Second.isSelected() && crop.cutLeftFlag.isEnabled());
        // Dragging the left flag 100 px left must leave the end where the window put it.
        drag(crop.cutLeftFlag, crop.cutLeftFlag.getX() + 5, crop.cutLeftFlag.getX() - 100);
        Bundle sent = next();
        assertNear(shownStart(), sent.getLong("startTime"));
        assertNear(end, sent.getLong("endTime"));
    }

    @Test
    public void presetsLongerThanTheVideoAreDisabled() throws Exception {
        // On a 10 s clip the 15 s preset is disabled and faded to half alpha, while the 5 s and 10
        // s presets stay usable.
        open(10000000, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertFalse(crop.btn15Second.isEnabled());
        assertEquals(0.5f, crop.btn15Second.getAlpha(), 0);
        assertTrue(crop.btn5Second.isEnabled() && crop.btn10Second.isEnabled());
        // a preset as long as the video selects all of it
        crop.btn10Second.performClick();
        assertTrue(crop.btn10Second.isSelected());
        assertNear(10000000, next().getLong("endTime"));
    }

    @Test
    public void aPresetTappedBeforeThePlayerIsUpIsKept() throws Exception {
        // The crop screen is built straight from an intent carrying the path, without Splash or
        // Home, so the preset is tapped before the player exists.
        File video = MediaHost.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                1280, 720, 20000000, 0);
        controller = Robolectric.buildActivity(VideoCropActivity.class,
                new Intent().putExtra("videoPath", video.getPath())).setup();
        crop = controller.get();
        // the player comes half a second after the screen
        crop.btn5Second.performClick();
        // The earlier tap must survive the player's arrival: the preset stays selected and still
        // sends 5 s.
        until(() -> crop.videoPlayer != null && crop.playPosition > 0);
        player = crop.videoPlayer;
        assertTrue(crop.btn5Second.isSelected());
        assertNear(5000000, next().getLong("endTime"));
    }

    @Test
    public void missingFileClosesTheScreenWithItsHint() throws Exception {
        // With the file gone before the tap, open waits for no player, and close skips the worker.
        open(20000000, true);
        assertTrue(crop.isFinishing());
        // The screen finishes and shows the not-exist hint as its latest toast.
        assertEquals(crop.getString(R.string.hint_video_not_exist), ShadowToast.getTextOfLatestToast());
    }
}
