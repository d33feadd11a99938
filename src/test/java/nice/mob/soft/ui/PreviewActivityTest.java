/*
 * Robolectric tests of the preview screen, from the loop of an edit to saving, sharing, leaving
 * and locked content. freshEdit resets the shared singletons before each test. effect, sticker and
 * music then fill EffectProgressTracker, EffectTaskQueue and SimplePlayer as the editor would, so
 * they must run before preview opens the screen. preview first runs the launcher, then opens
 * PreviewActivity with the clip and range and waits until it plays. Each screen built through open
 * is recorded and torn down in closeScreens, and await polls with both real sleeps and looper
 * time.
 */
package nice.mob.soft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.effect.core.shader.FilterGroup;
import app.effect.core.shader.filter.ShaderSourceFilter;
import app.effect.manager.EffectProgressTracker;
import app.effect.manager.EffectTaskQueue;
import app.effect.manager.FilterFactory;
import app.effect.manager.RecordingGl;
import app.effect.manager.StoragePathHolder;
import app.cache.StickerManager;
import app.item.sticker.ItemView;
import app.item.sticker.StickerData;
import app.media.picker.CreationFragment;
import app.render.EffectRenderer;
import app.render.decode.TimedExtractor;
import app.sticker.PathPoint;
import app.sticker.StickerPath;
import billing.Billing;
import co.musjoy.vidomix.pro.R;
import com.prilaren.nineties.model.EffectProgressInfo;
import host.CodecHost;
import host.HostedTest;
import host.MediaHost;
import media.edit.core.model.EffectType;
import nice.mob.soft.bean.StickerBean;
import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.resource.player.SimplePlayer;
import nice.mob.soft.resource.player.SoundPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The preview: it loops the edit, saves it into the creations folder (the My tab lists it),
 * shares it, asks before an unsaved edit is left, and lets locked content be bought or removed.
 */
public class PreviewActivityTest extends HostedTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every screen this test opened, destroyed after it in closeScreens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private File clip;
    /**
     * Made by the first sticker call and shared by later stickers in the same test.
     */
    private app.sticker.StickerView layer;

    @Before
    public void freshEdit() throws Exception {
        // New tracker, queue and players, so no effect, sticker task or track is left over from an
        // earlier test.
        EffectProgressTracker.instance = new EffectProgressTracker();
        EffectTaskQueue.instance = new EffectTaskQueue();
        SimplePlayer.instance = null;
        SoundPlayer.instance = null;
        // Encoded times are cleared so the export test compares only the frames of its own save.
        CodecHost.encodedTimes.clear();
        // as on a device, the app's external files lie on the external storage, whose root the
        // share provider keeps per process
        File appFiles = app.getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(appFiles.getParentFile().getParentFile().getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stores the agreement flag that Agree sets on the consent dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_agreement", true).commit();
        clip = MediaHost.video(new File(appFiles, "clip.mp4"), 640, 360, 3000000, 0);
    }

    /** The screens end as the system ends them, so none is left listening to the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // Each screen is paused, stopped and destroyed in that order.
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void idle(long ms) throws InterruptedException {
        // ms is split into 20 ms steps. Each step sleeps for real and then advances the looper
        // clock by 20 ms, so worker threads and delayed main-thread work both progress. For
        // example, idle(1000) runs 50 steps.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            // About 1000 checks of 20 ms each, roughly twenty seconds, before the assertion fails.
            assertTrue("timed out", i < 1000);
            idle(20);
        }
    }

    private static Intent next(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The launcher prepares the folders and opens Home. */
    private Intent startApp() throws Exception {
        // The splash screen opens with no intent. The intent it starts toward Home is returned.
        return next(open(SplashActivity.class, null));
    }

    private PreviewActivity preview(long start, long end) throws Exception {
        // The launcher runs for what it prepares before the preview opens. Its intent is not used
        // here.
        startApp();
        // The start and end times share units with the effect ranges and with
        // TimedExtractor.FRAME_US steps.
        Intent intent = new Intent(app, PreviewActivity.class).putExtra("videoPath", clip.getPath())
                .putExtra("startTime", start).putExtra("endTime", end).putExtra("angle", 0)
                .putExtra("targetAspect", 0.5625f);
        final PreviewActivity preview = open(PreviewActivity.class, intent);
        // Returns only once playback is running.
        await(() -> !preview.paused);
        return preview;
    }

    /** What the effect panel records: a range relative to the clip start. */
    private static EffectProgressInfo effect(String name, long start, long end) {
        // The info is added to the pending list the preview reads, and returned so a test can
        // compare it with what is kept.
        EffectProgressInfo info = new EffectProgressInfo(start, end, 0, 0, name, FilterFactory.createFilter(name), name);
        EffectProgressTracker.instance.pendingProgress.add(info);
        return info;
    }

    /** What the sticker layer records: a sticker's path over video times, in a 360x640 layer. */
    private void sticker(String name, long start, long end) throws Exception {
        final StickerBean[] bean = new StickerBean[1];
        // the catalogue is loaded while the app starts
        await(() -> {
            for (List<StickerBean> beans : StickerManager.getInstance().stickers.values()) {
                for (StickerBean each : beans) {
                    // Scans every list, and the last bean with a matching name wins. The await
                    // retries until the catalogue holds one.
                    bean[0] = each.getName().equals(name) ? each : bean[0];
                }
            }
            return bean[0] != null;
        });
        StickerData data = new StickerData();
        data.type = EffectType.FX_STICKER;
        data.frames = new ArrayList<>(bean[0].getFrames());
        StickerPath path = new StickerPath();
        path.name = name;
        path.startTime = path.originalStartTime = start;
        path.endTime = path.originalEndTime = end;
        // One point every 100000 from start to end inclusive, with x and y both t / 10000. For
        // zap, 0 to 1000000 gives 11 points, and the point at 500000 is at (50, 50).
        for (long t = start; t <= end; t += 100000) {
            PathPoint point = new PathPoint();
            point.time = t;
            point.x = point.y = t / 10000f;
            path.points.add(point);
            path.animPoints.add(point);
        }
        // as in the editor, the sticker sits with its size on a layer that is on screen
        if (layer == null) {
            layer = new app.sticker.StickerView(app);
            open(Activity.class, null).setContentView(layer);
        }
        // Each path gets its own view of the sticker.StickerView class, added as a 120x120 child
        // of the shared app.sticker.StickerView layer.
        path.stickerLayout = new sticker.StickerView(app);
        layer.addView(path.stickerLayout, 120, 120);
        ItemView item = new ItemView(app);
        path.stickerLayout.setContent(item);
        item.setData(data, false);
        // The output size matches the 360x640 layer the path coordinates refer to.
        EffectTaskQueue.instance.outputWidth = 360;
        EffectTaskQueue.instance.outputHeight = 640;
        EffectTaskQueue.instance.tasks.add(path);
    }

    /** What the music panel leaves: the track and its periods on the clip. */
    private static void music(String name) throws Exception {
        final SimplePlayer player = SimplePlayer.instance();
        // the catalogue's lists are refilled while the start-up's load runs
        await(() -> {
            List<nice.mob.soft.resource.Music> list = DeltaFactory.instance().getMusicList("retro");
            for (nice.mob.soft.resource.Music music : list == null ? new ArrayList<nice.mob.soft.resource.Music>() : list) {
                if (music.getName().equals(name)) {
                    // Every matching track is bound. The wait ends once the player holds a track.
                    player.bindMusic(music);
                }
            }
            return player.getMusic() != null;
        });
        SimplePlayer.Period period = new SimplePlayer.Period();
        // Only end is set, so the period covers the clip up to 1000000.
        period.end = 1000000;
        player.add(period);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling after the click lets the dialog's handlers finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void awaitExport(final PreviewActivity preview) throws Exception {
        // The click must start the export at once; the wait then runs until it ends.
        assertTrue(preview.isExporting());
        await(() -> !preview.isExporting());
    }

    private static List<String> names(app.sticker.StickerView layer) {
        List<String> names = new ArrayList<>();
        for (StickerPath path : layer.stickerPaths) {
            names.add(path.name);
        }
        return names;
    }

    @Test
    public void saveFromHomeWritesACreationThatTheMyTabLists() throws Exception {
        // Built outside open, so it is added to opened by hand for teardown.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, startApp()).setup();
        opened.add(home);
        final RecyclerView videos = home.get().findViewById(R.id.recycle_media);
        await(() -> videos.getAdapter().getItemCount() > 0);
        // Measuring and laying out by hand creates the first grid child so it can be clicked.
        videos.measure(1000, 1000);
        videos.layout(0, 0, 1000, 1000);
        videos.getChildAt(0).performClick();
        VideoCropActivity crop = open(VideoCropActivity.class, next(home.get()));
        idle(1000);
        crop.findViewById(R.id.btn_next).performClick();
        EditActivity edit = open(EditActivity.class, next(crop));
        idle(1500);
        edit.findViewById(R.id.btn_make).performClick();
        final PreviewActivity preview = open(PreviewActivity.class, next(edit));
        await(() -> !preview.paused);

        preview.findViewById(R.id.btn_save).performClick();
        awaitExport(preview);
        File saved = new File(preview.outputPath);
        // The export lands directly in the creations folder that the My tab scans.
        assertEquals(new File(StoragePathHolder.getInstance().directory), saved.getParentFile());
        assertTrue(saved.length() > 0);
        // The loading text must have moved past 0%, so progress was reported during the export.
        assertNotEquals(String.format(preview.getString(R.string.label_export_progress), "0%"),
                preview.loadingText.getText().toString());
        // the first save shows the hint; "view" opens Home on the My tab
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        click(hint, R.id.btn_view);
        assertTrue(preview.isFinishing());
        // The intent is given to the existing Home instance rather than to a new screen.
        home.newIntent(next(preview));
        shadowOf(Looper.getMainLooper()).idle();
        final CreationFragment my = (CreationFragment) home.get().myFragment;
        assertTrue(my.isVisible());
        // The My tab holds four entries with the saved file first, and loading has finished.
        await(() -> !my.loading && my.creations.size() == 4);
        assertEquals(saved.getPath(), my.creations.get(0).getPath());
    }

    @Test
    public void shareExportsThenSharesTheFileAndASavedEditLeavesWithoutAsking() throws Exception {
        // With the not-first-save flag set, the save ends in a toast instead of the hint dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_NOT_FIRST_SAVE", true).commit();
        PreviewActivity preview = preview(0, 3000000);
        preview.findViewById(R.id.btn_share).performClick();
        awaitExport(preview);
        // not the first save: a toast, then the chooser with the file
        assertEquals(preview.getString(R.string.hint_video_saved_to_my_creation), ShadowToast.getTextOfLatestToast());
        Intent chooser = next(preview);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The URI is built with the package name plus ".fileprovider" and must equal the stream
        // that is sent.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", new File(preview.outputPath));
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(preview.outputPath).length() > 0);

        Dialog before = ShadowDialog.getLatestDialog();
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        // Back after a save finishes the screen and shows no new dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSaveThatFailedIsMadeOnTheNextTap() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_NOT_FIRST_SAVE", true).commit();
        PreviewActivity preview = preview(0, 1000000);
        // at the first tap the creations folder can't be written: a file stands in its place
        File folder = new File(StoragePathHolder.getInstance().directory);
        File aside = new File(folder.getParentFile(), "aside");
        // The folder is moved aside and a plain file takes its name, so the first export cannot
        // write there.
        assertTrue(folder.renameTo(aside) && folder.createNewFile());
        preview.findViewById(R.id.btn_save).performClick();
        awaitExport(preview);
        // The folder is restored before the second tap, which must write a non-empty file.
        assertTrue(folder.delete() && aside.renameTo(folder));
        preview.findViewById(R.id.btn_save).performClick();
        awaitExport(preview);
        assertTrue(new File(preview.outputPath).length() > 0);
    }

    @Test
    public void lockedContentIsBoughtOrRemovedBeforeTheExport() throws Exception {
        effect("Spooky", 0, 500000);
        EffectProgressInfo free = effect("VHSStreak", 500000, 1000000);
        sticker("zap", 0, 1000000);
        sticker("pow", 500000, 1500000);
        music("music_sunset");
        PreviewActivity preview = preview(0, 2000000);
        // The bound track counts as one mixed audio both before the save and after locked content
        // is removed.
        assertEquals(1, preview.player.soundMixer.getAudioCount());

        preview.findViewById(R.id.btn_save).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(preview.getString(R.string.hint_locked_content), text(ask, R.id.simple_dialog_message));
        // the video stops behind the question
        idle(300);
        // playTime is read after 300 ms and again after another 300 ms. Equal values show playback
        // stopped behind the dialog.
        long stoppedAt = preview.playTime;
        idle(300);
        assertEquals(stoppedAt, preview.playTime);
        // OK opens the store and starts no export. No purchase happens, so the user is still not
        // VIP.
        click(ask, R.id.simple_button_ok);
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag("store"));
        assertFalse(preview.isExporting());
        assertFalse(Billing.isVip());

        preview.findViewById(R.id.btn_save).performClick();
        ask = ShadowDialog.getLatestDialog();
        // Decline exports without the locked items. Only VHSStreak among the effects and pow among
        // the stickers remain, in both sticker layers.
        click(ask, R.id.simple_button_decline);
        awaitExport(preview);
        List<EffectProgressInfo> kept = EffectProgressTracker.instance.getActiveProgress();
        assertEquals(1, kept.size());
        assertEquals(free, kept.get(0));
        assertEquals(Collections.singletonList("pow"), names(preview.stickerLayer));
        assertEquals(Collections.singletonList("pow"), names(preview.attachmentStickerLayer));
        assertEquals(1, preview.player.soundMixer.getAudioCount());
        assertTrue(new File(preview.outputPath).length() > 0);
    }

    @Test
    public void anUnsavedEditAsksBeforeLeaving() throws Exception {
        // The watermark-off flag hides the watermark image.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_WATERMARK_OFF", true).commit();
        PreviewActivity preview = preview(0, 1000000);
        assertEquals(View.GONE, preview.waterMarkImage.getVisibility());

        preview.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(preview.getString(R.string.hint_mix_video_not_save), text(ask, R.id.simple_dialog_message));
        // OK only closes the dialog; the screen stays open.
        click(ask, R.id.simple_button_ok);
        assertFalse(ask.isShowing());
        assertFalse(preview.isFinishing());

        preview.findViewById(R.id.btn_home).performClick();
        ask = ShadowDialog.getLatestDialog();
        assertEquals(preview.getString(R.string.action_preview_make), text(ask, R.id.simple_button_decline));
        // The decline button of the Home dialog, labelled with action_preview_make, finishes
        // without exporting, so outputPath stays null.
        click(ask, R.id.simple_button_decline);
        assertTrue(preview.isFinishing());
        assertNull(preview.outputPath);
    }

    @Test
    public void loopsTheEditWithItsEffectStickerMusicAndWatermark() throws Exception {
        EffectProgressInfo vhs = effect("VHSStreak", 300000, 900000);
        sticker("pow", 1600000, 2000000);
        music("music_sunset");
        final PreviewActivity preview = preview(1000000, 2500000);
        assertEquals(View.VISIBLE, preview.waterMarkImage.getVisibility());
        assertEquals(1, preview.player.soundMixer.getAudioCount());
        final View pow = preview.stickerLayer.stickerPaths.get(0).stickerLayout;
        // The effect range is relative to the clip start, so 300000 to 900000 plays at 1300000 to
        // 1900000. The window 1400000 to 1800000 lies inside it.
        await(() -> preview.playTime >= 1400000 && preview.playTime < 1800000);
        assertEquals(vhs.filter, preview.player.currentEffect);
        await(() -> pow.getVisibility() == View.VISIBLE);
        // Sticker times are video times. Seeing pow between 1600000 and 2100000 allows some lag
        // after its start.
        assertTrue(preview.playTime >= 1600000 && preview.playTime <= 2100000);
        await(() -> preview.playTime >= 2200000);
        idle(100);
        // After 2200000 neither the effect nor the sticker is active.
        assertNull(preview.player.currentEffect);
        assertEquals(View.INVISIBLE, pow.getVisibility());
        // at the end it starts over from the clip start
        await(() -> preview.playTime < 1400000);
        assertFalse(preview.paused);
    }

    @Test
    public void exportedFramesEffectAndPresentationTimesAdvanceOverTheRange() throws Exception {
        effect("VHSStreak", 0, 1500000);
        // the range starts between frames, after the key frame at 0
        final PreviewActivity preview = preview(988439, 2500000);
        preview.findViewById(R.id.btn_save).performClick();
        final List<Float> effectTimes = new ArrayList<>();
        await(() -> {
            // The renderer's filter cache and RecordingGl's recorded uniforms are read at each
            // poll. time stays null until the VHSStreak filter exists.
            Object renderer = preview.player.decoder.frameListener;
            FilterGroup vhs = renderer instanceof EffectRenderer
                    ? (FilterGroup) ((EffectRenderer) renderer).filterCache.get("VHSStreak") : null;
            String time = vhs == null ? null : RecordingGl.uniforms.get(((ShaderSourceFilter) vhs.filters.get(0)).timeLocation);
            // Each new value of the time uniform is recorded, and repeats of the last value are
            // skipped.
            if (time != null && (effectTimes.isEmpty() || effectTimes.get(effectTimes.size() - 1) != Float.parseFloat(time))) {
                effectTimes.add(Float.parseFloat(time));
            }
            return !preview.isExporting();
        });
        // only the frames inside the range, each stamped with its own time from the start
        List<Long> times = new ArrayList<>();
        // The expected frames run from 1000000 to 2500000 in FRAME_US steps, each stamped relative
        // to the start. The first expected stamp is 1000000 - 988439 = 11561.
        for (long frame = 1000000; frame <= 2500000; frame += TimedExtractor.FRAME_US) {
            times.add(frame - 988439);
        }
        assertEquals(times, CodecHost.encodedTimes);
        // The effect time must rise strictly from one recorded value to the next.
        for (int i = 1; i < effectTimes.size(); i++) {
            assertTrue(effectTimes.toString(), effectTimes.get(i) > effectTimes.get(i - 1));
        }
        // More than five distinct times must be seen, and the first one must be below 0.5.
        assertTrue(effectTimes.toString(), effectTimes.size() > 5 && effectTimes.get(0) < 0.5f);
    }
}
