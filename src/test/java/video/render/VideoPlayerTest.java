/*
 * Tests VideoPlayer over a RenderSurfaceView, playing a clip registered with TimedExtractor, with
 * GL and EGL calls shadowed. openClip builds the player, waits for the view's handler to exist,
 * prepares the view, and then drains the view's handler and the player's worker so the first frame
 * is in place; close releases the player before the view's GL. The tests check per-frame progress
 * and the end callback for a played range, a seek that reaches the decoder and the effect's time
 * uniform without reporting progress, and a decoder that waits for a valid surface.
 */
package video.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import app.effect.core.shader.filter.ShaderSourceFilter;
import app.effect.core.shader.FilterGroup;
import app.effect.manager.FilterFactory;
import app.effect.manager.RecordingGl;
import app.render.decode.TimedExtractor;

import host.CodecHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedExtractor.class, RecordingGl.class, CodecHost.Egl.class})
public class VideoPlayerTest {
    // Filled from the player's callback and read by the test thread, hence a copy-on-write list.
    private final List<Long> progress = new CopyOnWriteArrayList<>();
    private final CountDownLatch ended = new CountDownLatch(1);
    private RenderSurfaceView view;
    private VideoPlayer player;

    // Posts an empty task and waits up to 5 s for it; a handler runs its tasks in order, so
    // everything posted earlier has run when this returns.
    private static void await(Handler handler) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Before
    public void openClip() throws Exception {
        // 3 s at 10 frames a second
        TimedExtractor.register("/clip.mp4", 30);
        view = new RenderSurfaceView(RuntimeEnvironment.getApplication());
        player = new VideoPlayer("/clip.mp4", view, true, 90, 0, 3000000, true);
        player.callback = new VideoPlayer.VideoPlayerListener() {
            @Override
            public void onPlaybackProgress(long timeUs) {
                progress.add(timeUs);
            }

            @Override
            public void onPlaybackEnded() {
                ended.countDown();
            }
        };
        // The view sets up its handler on its own, so the test spins until it exists.
        while (view.handler == null) {
            Thread.sleep(5);
        }
        view.prepare();
        // the view starts the decoder, then the player shows its first frame
        await(view.handler);
        // Waits until the worker has run an empty task, so work it queued earlier has had its
        // turn.
        player.worker.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    @After
    public void close() {
        // The player is released before the view's GL.
        player.release();
        view.releaseGl();
    }

    @Test
    public void playsRangeReportingEachFrameThenTheEnd() throws Exception {
        // At 10 frames a second, the range from 1.0 to 1.5 s reports the frames at 1.1, 1.2, 1.3
        // and 1.4 s as progress, not the 1.0 s start or the 1.5 s end; then the end is signalled
        // and playing is false.
        player.playRange(1000000, 1500000);
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1100000L, 1200000L, 1300000L, 1400000L), progress);
        assertFalse(player.playing);
    }

    @Test
    public void seekShowsTheFrameAskedForThroughTheEffect() throws Exception {
        // The group's first filter is the ShaderSourceFilter whose time uniform is checked at the
        // end.
        FilterGroup effect = (FilterGroup) FilterFactory.createFilter("VHSStreak");
        player.setFilter(effect);
        // Seeking to 2.3 s puts the decoder and playTime on that frame but reports no progress,
        // which only playback does.
        player.seekTo(2300000, 0);
        player.worker.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        assertEquals(2300000, player.decoder.presentationTimeUs);
        assertEquals(2300000, player.playTime);
        assertTrue(progress.isEmpty());

        // the decoded frame reaches the view, which draws it through the effect at its time
        view.onFrameAvailable(player.decoder.surfaceTexture);
        await(view.handler);
        ShaderSourceFilter streaks = (ShaderSourceFilter) effect.filters.get(0);
        // The uniform recorded at the filter's time location is 2.3, the seek time in seconds.
        assertEquals("2.3", RecordingGl.uniforms.get(streaks.timeLocation));
    }

    @Test
    public void initWithoutAValidSurfaceRunsOnceTheSurfaceChanges() throws Exception {
        // the view's surface is not valid yet when the player asks for the init
        final Surface[] window = {new Surface(new SurfaceTexture(0))};
        // Released at once, this Surface is the invalid one the holder hands out first.
        window[0].release();
        RenderSurfaceView later = new RenderSurfaceView(RuntimeEnvironment.getApplication());
        // The shadow's holder is replaced so that getSurface returns whatever window[0] holds at
        // the time.
        ReflectionHelpers.setField(Shadow.extract(later), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return window[0];
            }
        });
        VideoPlayer second = new VideoPlayer("/clip.mp4", later, true, 0, 0, 3000000, true);
        while (later.handler == null) {
            Thread.sleep(5);
        }
        later.prepare();
        await(later.handler);
        // No codec is made while the surface is invalid.
        assertNull(second.decoder.codec);

        window[0] = new Surface(new SurfaceTexture(0));
        // A fresh surface plus a size change let the held init run; two drains let the change and
        // the init it posts both finish.
        later.surfaceChanged(later.getHolder(), 0, 64, 64);
        await(later.handler);
        await(later.handler);
        assertNotNull(second.decoder.codec);
        second.release();
        later.releaseGl();
    }
}
