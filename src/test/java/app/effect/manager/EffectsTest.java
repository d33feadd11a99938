/*
 * Loads effects.json into a fresh EffectRepository and checks the effect lists by category. It
 * also checks that each listed effect's filter sets different uniforms at two times, the step
 * sizes of the blur's two passes, the fallback for an unknown shader, and which sticker frames
 * BitmapLoaderThread releases around a position. Drawing goes through RecordingGl, so every check
 * reads the uniform values a draw set, not pixels.
 */
package app.effect.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.effect.core.media.cache.BitmapTask;
import app.effect.core.media.cache.CachedBitmap;
import app.effect.core.shader.EffectFilter;
import app.effect.core.shader.FilterGroup;
import app.filter.GlUtil;

import com.prilaren.nineties.model.EffectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGl.class)
public class EffectsTest {
    private EffectRepository repository;

    @Before
    public void openList() {
        // Clearing the singleton makes getInstance build a new repository, so no list loaded by an
        // earlier test carries over.
        EffectRepository.instance = null;
        repository = EffectRepository.getInstance();
        repository.context = RuntimeEnvironment.getApplication();
        repository.configFileName = "effects.json";
    }

    /**
     * Draws once at the given time and returns a copy of RecordingGl's values, since that map
     * keeps changing with later draws. The returned texture must differ from the -2 passed in.
     */
    private Map<Integer, String> drawAt(EffectFilter filter, float time) {
        filter.setTime(time);
        assertNotEquals(-2, filter.onDraw(-2, GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER));
        return new HashMap<>(RecordingGl.uniforms);
    }

    @Test
    public void effectsListLoadsByCategory() {
        List<String> retro = new ArrayList<>();
        for (EffectInfo info : repository.getEffects("Retro")) {
            retro.add(info.fn);
        }
        assertEquals(Arrays.asList("VHSStreak", "Vcrdistortion", "Scanvibrate2", "WavyTwist"), retro);
        assertEquals(4, repository.getEffects("Glitch").size());
        assertTrue(repository.getEffects("Other").isEmpty());
    }

    @Test
    public void everyListedEffectGetsAFilterWhoseTimeAdvances() {
        for (String category : new String[]{"Retro", "Glitch"}) {
            for (EffectInfo info : repository.getEffects(category)) {
                EffectFilter filter = FilterFactory.createFilter(info.fn);
                filter.init();
                filter.onOutputSizeChanged(64, 64);
                // Equal uniform maps at 0.5 and 1.5 would mean the time never reached the shader.
                // The effect's name is the failure message.
                assertNotEquals(info.fn, drawAt(filter, 0.5f), drawAt(filter, 1.5f));
            }
        }
    }

    @Test
    public void blurPassesStepAcrossThenDown() {
        FilterGroup blur = (FilterGroup) FilterFactory.createFilter("Blur");
        blur.init();
        blur.onOutputSizeChanged(64, 40);
        drawAt(blur, 0f);
        // radius 20 in nine taps: 5 px apart
        List<EffectFilter> passes = ((FilterGroup) blur.filters.get(1)).filters;
        // 5 px over the 64 px width gives 0.078125, and 5 px over the 40 px height gives 0.125.
        // The first pass steps only across and the second only down.
        assertEquals("0.078125", RecordingGl.valueOf(passes.get(0).programId, "texelWidthOffset"));
        assertEquals("0.0", RecordingGl.valueOf(passes.get(0).programId, "texelHeightOffset"));
        assertEquals("0.0", RecordingGl.valueOf(passes.get(1).programId, "texelWidthOffset"));
        assertEquals("0.125", RecordingGl.valueOf(passes.get(1).programId, "texelHeightOffset"));
    }

    @Test
    public void unknownShaderFileFallsBackToPassThrough() {
        FilterGroup group = (FilterGroup) FilterFactory.createFilter("NoSuchShader");
        // When no shader file has that name, the group's first filter is a plain EffectFilter, not
        // a subclass.
        assertEquals(EffectFilter.class, group.filters.get(0).getClass());
    }

    @Test
    public void stickerFramesBehindThePositionAreReleasedAcrossTheListEnd() throws Exception {
        // Twenty 1-by-1 bitmaps are cached, each referenced by owner 7 and on its keep list, so
        // only the task's window decides which ones stay.
        BitmapLoaderThread loader = new BitmapLoaderThread();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            paths.add("/frame" + i + ".png");
            CachedBitmap cached = new CachedBitmap();
            cached.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            cached.references.add(7);
            loader.bitmapCache.put(paths.get(i), cached);
        }
        loader.setKeepList(7, paths);
        // A single task for owner 7, at position 0 of the list.
        loader.queue.add(new BitmapTask(7, paths, 0));
        loader.running = true;
        Thread thread = new Thread(loader);
        thread.start();
        // the task is done once the loader waits for the next one
        while (!loader.queue.isEmpty() || thread.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        // running is cleared and the queue's monitor notified so that the waiting loader wakes,
        // sees the flag and ends. join then makes sure all its cache writes are done before the
        // checks.
        loader.running = false;
        synchronized (loader.queue) {
            loader.queue.notify();
        }
        thread.join();
        // at 0 of 20 the window is 19 to 2; 15 to 18, behind it, are released
        for (int i = 0; i < 20; i++) {
            // Entries 0 to 14 are kept, and so is 19, which the window reaches by wrapping past
            // the list end. For example, 16 is released while 19 stays. The path is the message
            // when one differs.
            assertEquals(paths.get(i), i < 15 || i == 19, loader.bitmapCache.containsKey(paths.get(i)));
        }
    }
}
