/*
 * Robolectric tests that drive the video editor screen on a 6 s, 640x360 video made by MediaHost
 * before each test. The editor is opened either through the trim screen's Next or with the same
 * extras built by hand. Tests then exercise playback, held effects, music and sound cropping,
 * stickers and the Make button. Each screen is opened through start, which records its controller
 * so closeScreens can tear screens down newest first after the test. The helpers until, tap and
 * touch step the paused main looper by hand, because nothing runs on it otherwise. Three tests
 * work on bare views or an activity that is built but never created, so they can check range
 * lookup, path merging and frame gestures without a player.
 */
package nice.mob.soft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cache.StickerFileCache;
import app.effect.core.shader.EffectFilter;
import app.effect.manager.EffectTaskQueue;
import app.effect.panel.EffectPanel;
import app.model.sticker.AudioDownloadedEvent;
import app.model.sticker.StickerDownloadedEvent;
import app.sticker.PathPoint;
import app.sticker.StickerPath;
import app.sticker.StickerEditPanel;
import app.ui.adapter.StickerAdapter;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.prilaren.nineties.model.EffectProgressInfo;

import host.HostedTest;
import host.MediaHost;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import nice.mob.soft.bean.StickerBean;
import nice.mob.soft.resource.Music;
import nice.mob.soft.resource.Sound;
import nice.mob.soft.resource.player.SimplePlayer;
import nice.mob.soft.resource.player.SoundPlayer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import video.render.VideoPlayer;

/**
 * The editor's jobs on a registered 6 s video, through the screen as the app opens it (from the
 * trim screen's Next, or with the extras that Next sends): playback, effects, music and sound,
 * stickers and Make.
 */
public class EditActivityTest extends HostedTest {

    /**
     * Context for intents, preferences, files and the views built by hand in the view-only tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Newest controller first, because start inserts at index 0; closeScreens walks this order, so
     * a screen goes down before the one that opened it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set in startApp; its path is the "videoPath" extra for every screen opened here.
     */
    private File video;

    /** A canvas that keeps the rectangles and lines drawn on it. */
    static class Recorder extends Canvas {
        /**
         * Only the left and right edge of each drawn rectangle is kept, since the checks compare
         * horizontal positions on the timeline; top and bottom are dropped.
         */
        final List<float[]> rects = new ArrayList<>();
        /**
         * Each entry is the array passed to drawLines, kept by reference, holding four floats per
         * segment, so length / 4 counts segments.
         */
        final List<float[]> lines = new ArrayList<>();

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects.add(new float[]{left, right});
        }

        @Override
        public void drawLines(float[] points, Paint paint) {
            lines.add(points);
        }
    }

    /**
     * Polls up to 2000 times and checks before stepping, so a condition already true returns at
     * once; each miss advances the main looper's clock 10 ms (20 s of looper time in all) and
     * sleeps 2 ms of real time, then the test fails with "timed out".
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (condition.call()) {
                return;
            }
            // Runs the main-looper tasks that fall due within the next 10 ms of its clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real time for work off the main looper, such as the player's worker, which the
            // looper clock does not move.
            Thread.sleep(2);
        }
        fail("timed out");
    }

    /**
     * A holder exists only once the list has laid out that position, so this idles up to 50 times
     * 20 ms for it; if none appears, the dereference below throws a NullPointerException instead
     * of a clear failure.
     */
    static void tap(RecyclerView list, int position) {
        for (int i = 0; i < 50 && list.findViewHolderForAdapterPosition(position) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Down and event time are both 0 and meta state is 0; x and y are in the view's own
     * coordinates, because the event goes straight to dispatchTouchEvent.
     */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Consent given, the splash prepares the folders; a 6 s video of 640x360 is registered. */
    @Before
    public void startApp() throws Exception {
        // Committed synchronously, so the preference is stored before the splash below is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_agreement", true).commit();
        final SplashActivity splash = start(SplashActivity.class, null);
        // The splash starting its next activity is taken as the sign that its preparation has
        // finished; the intent is only peeked, and no screen is built from it.
        until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        video = MediaHost.video(new File(app.getFilesDir(), "clip.mp4"), 640, 360, 6000000, 0);
        // the download service is not reached here: completion is posted as the cache posts it
        for (Class<?> service : new Class<?>[]{FileDownloadService.SeparateProcessService.class,
                FileDownloadService.SharedMainProcessService.class}) {
            // With the components unbindable, binding to either download service fails under
            // Robolectric, so a completed download is simulated by posting the downloaded event by
            // hand.
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, service));
        }
    }

    @After
    public void closeScreens() {
        // Pause, stop and destroy, in the reverse order of opening.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Runs whatever the teardown posted, so it does not run during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** The editor as the trim screen's Next opens it, once its player is ready. */
    private EditActivity edit(long startUs, long endUs) throws Exception {
        // Times are microseconds of the video, as the 6000000 for a 6 s video shows; 16 / 9f is a
        // float division giving about 1.778, whereas 16 / 9 in ints would give 1.
        Intent intent = new Intent(app, EditActivity.class).putExtra("videoPath", video.getPath())
                .putExtra("startTime", startUs).putExtra("endTime", endUs).putExtra("angle", 0)
                .putExtra("targetAspect", 16 / 9f);
        return ready(start(EditActivity.class, intent));
    }

    /**
     * The panel turning visible shows the player has been made; videoInfo shows the preview view's
     * decoder has read the video, and both are needed before a seek or play.
     */
    private static EditActivity ready(final EditActivity editor) throws Exception {
        // the panel shows once the player is made; the view starts its decoder meanwhile
        until(() -> editor.getEffectPanel().panelView.getVisibility() == View.VISIBLE
                && editor.previewView.videoInfo != null);
        return editor;
    }

    /**
     * timeUs is compared with playPosition, which is video time, not an offset in the clip; the
     * tap on the player container then pauses, as the first test checks.
     */
    private static void playUntil(final EditActivity editor, final long timeUs) throws Exception {
        editor.playButton.performClick();
        until(() -> editor.playPosition >= timeUs);
        editor.playerContainer.performClick();
    }

    @Test
    public void playsPausesAndSeeksTheRangeChosenOnTheTrimScreen() throws Exception {
        // The trim screen gets only the video path; its range comes from the 5 s button below.
        final VideoCropActivity crop = start(VideoCropActivity.class,
                new Intent(app, VideoCropActivity.class).putExtra("videoPath", video.getPath()));
        until(() -> crop.videoPlayer != null && crop.previewView.videoInfo != null);
        crop.findViewById(R.id.btn_5_second).performClick();
        crop.findViewById(R.id.btn_next).performClick();
        // The editor gets exactly the intent the trim screen started, so its extras are those Next
        // sends.
        final EditActivity editor = ready(start(EditActivity.class, shadowOf(crop).getNextStartedActivity()));
        assertEquals(crop.endTime, editor.endTime);
        // Within 0.1 s of 5 s, that is between 4.9 and 5.1 s.
        assertTrue(Math.abs(editor.clipDuration - 5000000) < 100000);

        // paused, then a touch on the effect timeline seeks there
        playUntil(editor, 500000);
        assertTrue(editor.isPaused);
        assertFalse(editor.videoPlayer.playing);
        EffectPanel panel = editor.getEffectPanel();
        // The x of the touch in pixels times timeScale, in microseconds per pixel, gives the
        // offset; for example, a 1000 px bar at 5000 µs per pixel seeks 2.5 s into the clip.
        touch(panel.seekBar, MotionEvent.ACTION_DOWN, panel.seekBar.viewWidth / 2f, 10);
        long half = (long) (panel.seekBar.viewWidth / 2f * panel.seekBar.timeScale);
        // The seek sets playPosition at once, as the clip start plus the offset truncated to a
        // long.
        assertEquals(editor.startTime + half, editor.playPosition);
        // Waits until an empty task has run on the player's worker and then drains the main
        // looper, so the checks below see the state after the seek's queued work; the position
        // must stay put and the player's time must match it.
        editor.videoPlayer.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.startTime + half, editor.playPosition);
        assertEquals(editor.playPosition, editor.videoPlayer.playTime);

        // played to the range's end, the position goes back to its start
        editor.seekToOffset(editor.clipDuration - 300000);
        editor.playButton.performClick();
        // Playback is left to reach the end of the range by itself, which pauses and rewinds to
        // the clip start.
        until(() -> editor.isPaused);
        assertEquals(editor.startTime, editor.playPosition);
        assertTrue(editor.videoPlayer.playTime < editor.endTime);
    }

    @Test
    public void heldEffectRecordsARangeThatTheTimelineShowsAndPlaybackApplies() throws Exception {
        // A 3 s clip, from 1 s to 4 s of the video.
        final EditActivity editor = edit(1000000, 4000000);
        final EffectPanel panel = editor.getEffectPanel();
        assertEquals(2, panel.categoryBar.getChildCount());
        panel.categoryBar.getChildAt(1).performClick();
        assertEquals("Retro", panel.currentCategory);
        assertEquals(4, panel.effectList.getChildCount());
        assertEquals("VHS", ((TextView) panel.effectList.getChildAt(0)).getText().toString());

        // held from 0.5 s of the clip while it plays
        editor.seekToOffset(500000);
        View vhs = panel.effectList.getChildAt(0);
        // Pressing an effect starts playback and puts its filter on the player; the range runs
        // until release.
        touch(vhs, MotionEvent.ACTION_DOWN, 5, 5);
        assertFalse(editor.isPaused);
        final EffectFilter filter = panel.filters.get("VHSStreak");
        assertSame(filter, editor.videoPlayer.currentEffect);
        // 2 s of video is a clip offset of 1 s, so the held range spans at least 0.5 s.
        until(() -> editor.playPosition >= 2000000);
        touch(vhs, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(editor.isPaused);
        assertEquals(1, panel.progressInfos.size());
        final EffectProgressInfo range = panel.progressInfos.get(0);
        assertEquals(500000, range.startTime);
        // The end is stored as a clip offset: video position minus clip start.
        assertEquals(editor.playPosition - editor.startTime, range.endTime);
        assertEquals(View.VISIBLE, editor.undoButton.getVisibility());

        // the timeline draws the range
        Recorder canvas = new Recorder();
        panel.seekBar.draw(canvas);
        float[] bar = canvas.rects.get(0);
        // For example, at 5000 µs per pixel a 0.5 to 1.0 s range draws from x = 100 to x = 200
        // plus lineWidth, each within 1 px.
        assertEquals(range.startTime / panel.seekBar.timeScale, bar[0], 1);
        assertEquals(range.endTime / panel.seekBar.timeScale + panel.seekBar.lineWidth, bar[1], 1);

        // each frame played is drawn through the effect whose range holds its time
        final List<Long> times = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<EffectFilter> effects = new java.util.concurrent.CopyOnWriteArrayList<>();
        final VideoPlayer player = editor.videoPlayer;
        // Still forwards both calls to the editor, so its position and end handling go on working,
        // and for each progress call it records the clip offset with the filter the player held at
        // that moment.
        player.callback = new VideoPlayer.VideoPlayerListener() {
            @Override
            public void onPlaybackProgress(long timeUs) {
                editor.onPlaybackProgress(timeUs);
                times.add(timeUs - editor.startTime);
                effects.add(player.currentEffect);
            }

            @Override
            public void onPlaybackEnded() {
                editor.onPlaybackEnded();
            }
        };
        // 0.2 s into the clip is before the range, so no filter is set yet.
        editor.seekToOffset(200000);
        assertNull(editor.videoPlayer.currentEffect);
        playUntil(editor, editor.startTime + range.endTime + 200000);
        for (int i = 0; i < times.size(); i++) {
            // Start inclusive, end exclusive: a frame exactly at the range's end must have no
            // filter.
            boolean inside = range.startTime <= times.get(i) && times.get(i) < range.endTime;
            assertSame(inside ? filter : null, effects.get(i));
        }
        // Both states must have been seen, so the loop above cannot pass on samples taken only
        // inside or only outside the range.
        assertTrue(effects.contains(filter) && effects.contains(null));

        // Undo moves the range to the redo list and seeks to its start as video time; redo below
        // moves it back and seeks to its end.
        editor.undoButton.performClick();
        assertTrue(panel.progressInfos.isEmpty());
        assertEquals(Arrays.asList(range), panel.redoInfos);
        assertEquals(editor.startTime + range.startTime, editor.playPosition);
        assertEquals(View.VISIBLE, editor.redoButton.getVisibility());
        assertEquals(View.INVISIBLE, editor.undoButton.getVisibility());
        editor.redoButton.performClick();
        assertEquals(Arrays.asList(range), panel.progressInfos);
        assertTrue(panel.redoInfos.isEmpty());
        assertEquals(editor.startTime + range.endTime, editor.playPosition);
    }

    @Test
    public void effectLookupIsHalfOpenAndALaterRangeWinsWhereItOverlaps() {
        // Built but never created: there is no layout or player, so the fields are set directly.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class).get();
        // Ranges hold clip offsets, while findEffectAt takes video time and subtracts this 1 s.
        editor.startTime = 1000000;
        EffectPanel panel = new EffectPanel(editor, new RelativeLayout(editor), editor);
        // Empties the list so only the four ranges added below take part.
        panel.progressInfos.clear();
        EffectFilter a = new EffectFilter();
        EffectFilter b = new EffectFilter();
        EffectFilter c = new EffectFilter();
        panel.progressInfos.add(new EffectProgressInfo(0, 1000000, 0, 0, "a", a, "a"));
        panel.progressInfos.add(new EffectProgressInfo(2000000, 3000000, 0, 0, "c", c, "c"));
        panel.progressInfos.add(new EffectProgressInfo(400000, 600000, 0, 0, "b", b, "b"));
        panel.progressInfos.add(new EffectProgressInfo(2500000, 3500000, 0, 0, "b", b, "b"));
        // A later range cuts the parts of earlier ones that it covers: a [0, 1 s) is split by b
        // into [0, 0.4 s) and [0.6 s, 1 s), and c [2, 3 s) is cut by the later b to [2, 2.5 s);
        // trimmed pieces keep their place and the later ranges follow.
        panel.resolveOverlaps();
        long[][] left = new long[panel.progressInfos.size()][];
        for (int i = 0; i < left.length; i++) {
            left[i] = new long[]{panel.progressInfos.get(i).startTime, panel.progressInfos.get(i).endTime};
        }
        assertTrue(Arrays.deepEquals(new long[][]{{0, 400000}, {600000, 1000000}, {2000000, 2500000},
                {400000, 600000}, {2500000, 3500000}}, left));
        // video times: the clip starts at 1 s; start inclusive, end exclusive
        assertSame(a, editor.findEffectAt(1000000));
        assertSame(b, editor.findEffectAt(1400000));
        assertSame(a, editor.findEffectAt(1600000));
        assertNull(editor.findEffectAt(2000000));
        assertSame(c, editor.findEffectAt(3000000));
        assertSame(b, editor.findEffectAt(3500000));
        assertNull(editor.findEffectAt(4500000));
        assertNull(editor.findEffectAt(999999));
        panel.progressInfos.clear();
    }

    /** A path recorded with frame from..to tenths of a second, one point a tenth at x = y = base + tenths. */
    static StickerPath record(app.sticker.StickerView layer, sticker.StickerView frame, int from, int to, int base) {
        // For example, from 10 to 20 with base 0 gives eleven points at 1.0 to 2.0 s with x and y
        // running 0 to 10; startTime starts equal to the original start, and the merge below may
        // change it.
        StickerPath path = new StickerPath();
        path.stickerLayout = frame;
        for (int t = from; t <= to; t++) {
            PathPoint point = new PathPoint();
            point.time = t * 100000L;
            point.x = point.y = base + t - from;
            path.points.add(point);
        }
        path.startTime = path.originalStartTime = from * 100000L;
        path.originalEndTime = to * 100000L;
        // as the layer does when a drag ends
        layer.stickerPaths.add(path);
        layer.mergePaths();
        return path;
    }

    @Test
    public void pathsOfOneStickerMergeWithTheLatestOnTopAndReplayByTime() {
        app.sticker.StickerView layer = new app.sticker.StickerView(app);
        sticker.StickerView one = new sticker.StickerView(app);
        sticker.StickerView two = new sticker.StickerView(app);
        one.id = 1;
        two.id = 2;
        // a runs 1.0 to 2.0 s at x 0..10, and b runs 1.5 to 2.5 s at x 100..110 on the same frame;
        // they overlap, so a's start becomes -1 and b spans both, 1.0 to 2.5 s.
        StickerPath a = record(layer, one, 10, 20, 0);
        StickerPath b = record(layer, one, 15, 25, 100);
        assertEquals(-1, a.startTime);
        assertEquals(1000000, b.startTime);
        assertEquals(2500000, b.endTime);
        // one recorded before both stays apart
        StickerPath c = record(layer, one, 2, 6, 200);
        assertEquals(200000, c.startTime);
        assertEquals(600000, c.endTime);
        assertEquals(1000000, b.startTime);
        // The place shown at a point's time is that of the point a tenth before it: at 1.2 s, a's
        // point at 1.1 s (x 1), since b starts at 1.5 s; at 2.0 s, b, the latest, gives its 1.9 s
        // point, x 100 + 4; at 0.4 s, c gives its 0.3 s point, x 200 + 1.
        long[][] replay = {{1200000, 1}, {2000000, 104}, {400000, 201}};
        for (long[] at : replay) {
            layer.updateAtTime(at[0], false);
            assertEquals(View.VISIBLE, one.getVisibility());
            assertEquals(at[1], one.getX(), 0);
        }
        // No path covers 3.0 s, so the frame is hidden.
        layer.updateAtTime(3000000, false);
        assertEquals(View.INVISIBLE, one.getVisibility());

        // a third path inside two merged ones takes both their ends
        record(layer, two, 20, 50, 0);
        // e (1.0 to 3.0 s) merges with the path before it (2.0 to 5.0 s) and ends at 5 s; f (1.5
        // to 2.5 s) lies inside both, takes 1.0 s and 5.0 s, and leaves e with -1.
        StickerPath e = record(layer, two, 10, 30, 100);
        assertEquals(5000000, e.endTime);
        StickerPath f = record(layer, two, 15, 25, 200);
        assertEquals(1000000, f.startTime);
        assertEquals(5000000, f.endTime);
        assertEquals(-1, e.startTime);
        layer.updateAtTime(2000000, false);
        // At 2.0 s, f gives its 1.9 s point: 200 + (19 - 15) = 204.
        assertEquals(204, two.getX(), 0);

        // the layer rescaled: each path of a reused sticker, not only its first, replays scaled
        layer.addView(one, new FrameLayout.LayoutParams(100, 100));
        layer.addView(two, new FrameLayout.LayoutParams(100, 100));
        // Scale 2 doubles size and replayed places: 100 becomes 200 wide, c's x 201 at 0.4 s
        // becomes 402, and f's 204 becomes 408.
        layer.setScale(2);
        assertEquals(200, one.getLayoutParams().width);
        layer.updateAtTime(400000, false);
        assertEquals(402, one.getX(), 0);
        layer.updateAtTime(2000000, false);
        assertEquals(408, two.getX(), 0);
    }

    @Test
    public void aStickerFrameGrowsOnASlowPullAndIsDeletedByATapOnItsHandleNotByADrag() {
        app.sticker.StickerView layer = new app.sticker.StickerView(app);
        sticker.StickerView frame = new sticker.StickerView(app);
        int handle = sticker.StickerView.handleSize;
        // The handle size is added so the frame's content is 300 px.
        layer.addView(frame, new FrameLayout.LayoutParams(300 + handle, 300 + handle));
        frame.setContent(new View(app));
        frame.updateLayout();
        frame.setOperationListener(layer.operationListener);
        layer.currentSticker = frame;
        // the scale handle pulled out along the diagonal, half a pixel of size each move
        float x = frame.scaleIcon.getX() + handle / 2f;
        float y = frame.scaleIcon.getY() + handle / 2f;
        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 40; i++) {
            touch(frame, MotionEvent.ACTION_MOVE, x + i / 4f - frame.getX(), y + i / 4f - frame.getY());
        }
        touch(frame, MotionEvent.ACTION_UP, x + 10 - frame.getX(), y + 10 - frame.getY());
        // Forty moves of half a pixel each grow the content from 300 to 320 px, within 1 px.
        assertEquals(320, frame.getLayoutParams().width - handle, 1);

        // dragged 100 px by the delete handle, held, then lifted: it stays
        x = frame.deleteIcon.getX() + handle / 2f;
        y = frame.deleteIcon.getY() + handle / 2f;
        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        touch(frame, MotionEvent.ACTION_MOVE, x + 100, y);
        touch(frame, MotionEvent.ACTION_MOVE, x, y);
        touch(frame, MotionEvent.ACTION_UP, x, y);
        assertSame(layer, frame.getParent());
        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        touch(frame, MotionEvent.ACTION_UP, x, y);
        assertNull(frame.getParent());
    }

    @Test
    public void musicAndSoundAreTrimmedPlayedWithTheVideoAndMixedByThePreviewMakeOpens() throws Exception {
        // A 2.5 s clip, from 1.0 to 3.5 s of the video.
        final EditActivity editor = edit(1000000, 3500000);
        final Recorder waveform = new Recorder();
        // The shadow's surface holder is swapped for one whose lockCanvas returns the Recorder, so
        // the waveform drawn on the audio surface can be read.
        ReflectionHelpers.setField(Shadow.extract(editor.audioSurface), "fakeSurfaceHolder",
                new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Canvas lockCanvas() {
                        return waveform;
                    }
                });
        editor.soundTabButton.performClick();
        // The music choice is selected as soon as the sound tab opens.
        assertTrue(editor.musicChoiceButton.isSelected());
        BaseQuickAdapter categories = (BaseQuickAdapter) editor.musicList.getAdapter();
        assertEquals(Arrays.asList("retro", "chill"), Arrays.asList(categories.getItem(0), categories.getItem(1)));
        tap(editor.musicList, 0);
        assertEquals("Retro", editor.choiceTitle.getText().toString());
        assertEquals(2, editor.musicCategoryGrid.getAdapter().getItemCount());

        // a cached track: repeated to cover the 2.5 s clip, the last period cut (tracks saved in
        // the same millisecond come in either order)
        BaseQuickAdapter tracks = (BaseQuickAdapter) editor.musicCategoryGrid.getAdapter();
        tap(editor.musicCategoryGrid, "music_sunset".equals(((Music) tracks.getItem(0)).getName()) ? 0 : 1);
        SimplePlayer music = SimplePlayer.instance();
        assertEquals(View.VISIBLE, editor.cropAudioPanel.getVisibility());
        assertEquals("music_sunset", music.getMusic().getName());
        // Three periods, with the last ending at 0.5 s and 2.5 s in all, give a 1 s track: two
        // whole plays and a half; the three plays make the 3 s calc duration.
        assertEquals(3, music.mPeriodList.size());
        assertEquals(500000, music.mPeriodList.get(2).end);
        assertEquals(3000000, music.getCalcDuration());
        final int width = editor.audioSurface.getWidth();
        // The block shows the clip's share of the calc duration: 2.5 / 3, so for example a 900 px
        // surface gives a 750 px block.
        assertEquals((int) (width * 2.5f / 3), editor.cropBlock.getLayoutParams().width);
        until(() -> !waveform.lines.isEmpty());
        float[] lines = waveform.lines.get(0);
        // About one line per 4 dp of surface width, within one line; lines[3] is the end y of the
        // first line, which must not be flat.
        assertEquals(width / (4 * editor.getResources().getDisplayMetrics().density), lines.length / 4, 1);
        assertTrue(lines[3] != 0);

        // the block dragged 100 px: the track starts later, the last period ends as much later
        touch(editor.cropBlock, MotionEvent.ACTION_DOWN, 10, 10);
        touch(editor.cropBlock, MotionEvent.ACTION_MOVE, 110, 10);
        touch(editor.cropBlock, MotionEvent.ACTION_UP, 110, 10);
        // 100 px of a surface showing 3 s; for example, a 600 px surface gives a 0.5 s start, and
        // the last period's end moves as far.
        long start = (long) (3000000 * 100f / width);
        assertEquals(start, music.getFirstStart());
        assertEquals(500000 + start, music.mPeriodList.get(2).end);
        // Complete hides the crop panel and shows the chosen track's result row.
        editor.findViewById(R.id.btn_complete_crop_audio).performClick();
        assertEquals(View.INVISIBLE, editor.cropAudioPanel.getVisibility());
        assertEquals(View.VISIBLE, editor.audioResultContainer.getVisibility());
        assertEquals("Sunset", editor.audioNameText.getText().toString());

        // edit opens the crop again where the block was left; delete drops the track
        waveform.lines.clear();
        editor.cropEditButton.performClick();
        assertEquals(View.VISIBLE, editor.cropAudioPanel.getVisibility());
        // The block reopens 100 px in, within 1 px, where the drag left it.
        assertEquals(100, ((RelativeLayout.LayoutParams) editor.cropBlock.getLayoutParams()).leftMargin, 1);
        until(() -> !waveform.lines.isEmpty());
        editor.findViewById(R.id.btn_complete_crop_audio).performClick();
        editor.cropDeleteButton.performClick();
        assertNull(music.getMusic());
        assertEquals(View.VISIBLE, editor.musicList.getVisibility());

        // a track not cached is downloaded, and prepared when its download completes
        tap(editor.musicList, 1);
        Music tape = (Music) ((BaseQuickAdapter) editor.musicCategoryGrid.getAdapter()).getItem(0);
        File file = new File(StickerFileCache.getInstance().getMusicPath(tape.getAudioUrl()));
        File away = new File(file.getPath() + ".away");
        assertTrue(file.renameTo(away));
        tap(editor.musicCategoryGrid, 0);
        assertSame(tape, editor.pendingMusic);
        assertTrue(tape.isLoading());
        assertEquals(View.INVISIBLE, editor.cropAudioPanel.getVisibility());
        assertTrue(away.renameTo(file));
        // The checks run right after the post, so the editor handles the event before post
        // returns: the pending track is prepared and its crop panel opens.
        EventBus.getDefault().post(new AudioDownloadedEvent());
        assertNull(editor.pendingMusic);
        assertSame(tape, music.getMusic());
        assertEquals(View.VISIBLE, editor.cropAudioPanel.getVisibility());
        editor.findViewById(R.id.btn_complete_crop_audio).performClick();

        // a sound beside it, then both play with the video and pause with it
        editor.soundChoiceButton.performClick();
        tap(editor.soundList, 0);
        tap(editor.soundCategoryGrid, 0);
        SoundPlayer sound = SoundPlayer.instance();
        // The sound is also cut into three periods for the 2.5 s clip.
        assertEquals(3, sound.mPeriodList.size());
        editor.findViewById(R.id.btn_complete_crop_audio).performClick();
        editor.playButton.performClick();
        assertTrue(music.isPlaying && music.mMediaPlayer.isPlaying());
        assertTrue(sound.isPlaying && sound.mMediaPlayer.isPlaying());
        editor.playerContainer.performClick();
        // The tap on the player container pauses both media players with the video.
        assertFalse(music.mMediaPlayer.isPlaying() || sound.mMediaPlayer.isPlaying());

        // Make opens the preview, which adds every period of both tracks to its player's mixer
        editor.makeButton.performClick();
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(video.getPath(), preview.getStringExtra("videoPath"));
        assertEquals(1000000, preview.getLongExtra("startTime", 0));
        assertEquals(3500000, preview.getLongExtra("endTime", 0));
        assertEquals(0, preview.getIntExtra("angle", -1));
        assertEquals(16 / 9f, preview.getFloatExtra("targetAspect", 0), 0);
        final PreviewActivity previewScreen = start(PreviewActivity.class, preview);
        until(() -> previewScreen.player != null && previewScreen.player.callback != null);
        // Six audio entries: three sound periods plus the music's periods.
        assertEquals(6, previewScreen.player.soundMixer.getAudioCount());

        // a track longer than the clip plays once, cut at the clip's end
        Music longer = new Music();
        longer.audioUrl = tape.audioUrl;
        longer.duration = 5;
        EditActivity.prepareMusicOf(editor, longer);
        assertEquals(1, music.mPeriodList.size());
        assertEquals(2500000, music.mPeriodList.get(0).end);
        assertEquals(5000000, music.getCalcDuration());
        assertEquals(width / 2, editor.cropBlock.getLayoutParams().width);

        // cached tracks that the player cannot open: their crop panels open all the same
        Sound chosen = sound.getSound();
        // The shadow player throws IOException when either file is set as its data source; the
        // tracks must still become the players' current ones.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException());
        ShadowMediaPlayer.addException(DataSource.toDataSource(StickerFileCache.getInstance().getSoundPath(chosen.getAudioUrl())), new IOException());
        EditActivity.prepareMusicOf(editor, tape);
        assertSame(tape, music.getMusic());
        EditActivity.prepareSoundOf(editor, chosen);
        assertSame(chosen, sound.getSound());
    }

    @Test
    public void stickersAreAddedDownloadedRecordedReplayedAndUndone() throws Exception {
        final EditActivity editor = edit(1000000, 4000000);
        editor.stickerTabButton.performClick();
        // The second group's list shows and the first hides; the three lists hold comic, emoji and
        // lighting.
        editor.findViewById(R.id.btn_sticker_group2).performClick();
        assertEquals(View.VISIBLE, editor.stickerGroup2List.getVisibility());
        assertEquals(View.INVISIBLE, editor.stickerGroup1List.getVisibility());
        StickerAdapter emoji = (StickerAdapter) editor.stickerGroup2List.getAdapter();
        assertEquals("comic", ((StickerAdapter) editor.stickerGroup1List.getAdapter()).category);
        assertEquals("emoji", emoji.category);
        assertEquals("lighting", ((StickerAdapter) editor.stickerGroup3List.getAdapter()).category);

        // a sticker not cached downloads its frames first; the row shows it until they are in
        StickerBean smile = (StickerBean) emoji.getItem(0);
        File frame = new File(StickerFileCache.getInstance().getStickerImagePath(smile.getFrames().get(0)));
        File away = new File(frame.getPath() + ".away");
        // The first frame file is moved aside so the sticker counts as not cached and a tap starts
        // a download instead of adding it.
        assertTrue(frame.renameTo(away));
        tap(editor.stickerGroup2List, 0);
        assertTrue(smile.isLoading());
        assertEquals(0, editor.stickerLayer.getChildCount());
        // Runs the posted list update so the row's progress mask can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        View row = editor.stickerGroup2List.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_mask).getVisibility());
        assertTrue(away.renameTo(frame));
        StickerDownloadedEvent done = new StickerDownloadedEvent();
        done.bean = smile;
        done.category = "emoji";
        // Posted as the cache posts it; the sticker stops loading and keeps the listed frames.
        EventBus.getDefault().post(done);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(smile.isLoading());
        assertEquals(Arrays.asList("/smile_1.png", "/smile_2.png"), smile.getFrames());

        // cached now: added to the layer, then its ok handle opens the sticker panel
        tap(editor.stickerGroup2List, 0);
        final sticker.StickerView sticker = editor.stickerLayer.currentSticker;
        assertNotNull(sticker);
        assertEquals(View.INVISIBLE, editor.toolbar.getVisibility());
        // Lets 100 ms of posted main-looper work run before the ok handle is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Down and up 5 px inside the ok handle, with no move between, open the bottom panel at
        // time 0.
        touch(sticker, MotionEvent.ACTION_DOWN, sticker.okIcon.getX() + 5, sticker.okIcon.getY() + 5);
        touch(sticker, MotionEvent.ACTION_UP, sticker.okIcon.getX() + 5, sticker.okIcon.getY() + 5);
        StickerEditPanel panel = editor.getBottomToolPanel();
        assertEquals(View.VISIBLE, panel.rootView.getVisibility());
        assertEquals(0, panel.seekBar.getCurTime());

        // dragged while the video plays: each frame's time and place is kept
        editor.playButton.performClick();
        // Six moves of 20 by 10 px, each waiting for a new playback position, so every move falls
        // on a later time; the up lands where the last move ended.
        until(() -> editor.playPosition >= 1300000);
        touch(editor.stickerLayer, MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 6; i++) {
            touch(editor.stickerLayer, MotionEvent.ACTION_MOVE, 100 + 20 * i, 100 + 10 * i);
            final long at = editor.playPosition;
            until(() -> editor.playPosition > at);
        }
        touch(editor.stickerLayer, MotionEvent.ACTION_UP, 220, 160);
        final StickerPath path = editor.stickerLayer.stickerPaths.get(0);
        assertTrue(path.points.size() >= 6);
        // The path starts at its first point's time and ends at the editor's range end; the task
        // queue holds the same paths as the layer.
        assertEquals(path.points.get(0).time, path.startTime);
        assertEquals(editor.rangeEndTime, path.endTime);
        assertEquals(EffectTaskQueue.instance.tasks, editor.stickerLayer.stickerPaths);
        // the recorded range plays again, once
        until(() -> !editor.isPaused);
        until(() -> editor.isPaused);
        for (int i = 1; i < path.points.size(); i++) {
            // As in the merge test, each point's time shows the point before it.
            editor.stickerLayer.updateAtTime(path.points.get(i).time, false);
            assertEquals(path.points.get(i - 1).x, sticker.getX(), 0);
            assertEquals(path.points.get(i - 1).y, sticker.getY(), 0);
        }
        editor.stickerLayer.updateAtTime(path.endTime + 1, false);
        assertEquals(View.INVISIBLE, sticker.getVisibility());

        // Undo empties both the layer's paths and the task queue, keeps the path for redo and
        // seeks to its end; the panel's timeline shows that end as a clip offset.
        panel.undoButton.performClick();
        assertTrue(editor.stickerLayer.stickerPaths.isEmpty() && EffectTaskQueue.instance.tasks.isEmpty());
        assertEquals(Arrays.asList(path), editor.stickerLayer.undoPaths);
        assertEquals(path.endTime, editor.playPosition);
        assertEquals(path.endTime - editor.startTime, panel.seekBar.getCurTime());
        // Redo restores the path, seeks to its start and shows the sticker again.
        panel.redoButton.performClick();
        assertEquals(Arrays.asList(path), editor.stickerLayer.stickerPaths);
        assertEquals(path.startTime, editor.playPosition);
        assertEquals(View.VISIBLE, sticker.getVisibility());

        // ok keeps the path; the panel's timeline shows it from the clip start
        panel.okButton.performClick();
        assertEquals(View.INVISIBLE, panel.rootView.getVisibility());
        assertEquals(View.VISIBLE, editor.toolbar.getVisibility());
        assertNull(editor.stickerLayer.currentSticker);
        Recorder canvas = new Recorder();
        panel.seekBar.draw(canvas);
        assertEquals((path.originalStartTime - editor.startTime) / panel.seekBar.timeScale, canvas.rects.get(0)[0], 1);

        // cancel drops what its session added, here a sticker never moved
        editor.findViewById(R.id.btn_sticker_group3).performClick();
        // A lighting sticker added in a new session; the layer then holds two frames.
        tap(editor.stickerGroup3List, 0);
        final sticker.StickerView flare = editor.stickerLayer.currentSticker;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(flare, MotionEvent.ACTION_DOWN, flare.okIcon.getX() + 5, flare.okIcon.getY() + 5);
        touch(flare, MotionEvent.ACTION_UP, flare.okIcon.getX() + 5, flare.okIcon.getY() + 5);
        assertEquals(2, editor.stickerLayer.getChildCount());
        // Cancel removes the frame this session added, never moved, and leaves the earlier path in
        // the layer and the task queue.
        panel.cancelButton.performClick();
        assertEquals(View.INVISIBLE, panel.rootView.getVisibility());
        assertEquals(1, editor.stickerLayer.getChildCount());
        assertEquals(Arrays.asList(path), editor.stickerLayer.stickerPaths);
        assertEquals(Arrays.asList(path), EffectTaskQueue.instance.tasks);
    }
}
