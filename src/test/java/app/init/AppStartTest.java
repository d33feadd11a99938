/*
 * Restarts the app object under Robolectric and checks what its start loads. That covers stickers,
 * VIP locks and the product config from the shipped configs, the music and sound catalogues in the
 * LitePal database with their localized names, a reload after a changed sound config, a rerun
 * after an import that failed, the one-time asset copy, and the crash handler's screen and mail.
 * The loads run on their own threads, so the tests poll through await, which other test classes
 * import too. awaitLoads drains both catalogue executors after each test so that no load writes
 * into the next start's database.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.cache.StickerFileCache;
import app.cache.StickerManager;
import app.cache.VipFilterManager;
import app.config.ConfigManager;
import app.crash.CrashHandler;
import app.crash.CrashUtils;
import app.feature.FeatureProductManager;
import app.main.core.store.feature.ProductConfig;

import co.musjoy.vidomix.pro.R;

import io.peach.api.model.DeltaModel;
import io.pepper.api.CrashReportActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import nice.mob.soft.bean.StickerBean;
import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.resource.Music;
import nice.mob.soft.resource.Sound;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up as AppContext runs it: catalogues, locks and products from the shipped configs,
 * the catalogue database, the first-start asset copy and the crash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsStickersVipLocksAndProductsFromShippedConfigs() throws Exception {
        final FeatureProductManager products = FeatureProductManager.getInstance();
        StickerManager.getInstance().stickers.clear();
        VipFilterManager.getInstance().vipFilters.clear();
        // Emptying the managers and clearing ready first means the await below only passes on data
        // that this restart loaded.
        products.ready = false;
        restart();
        // Waits until all three have been filled, since each one loads on its own.
        await(() -> products.ready && VipFilterManager.getInstance().vipFilters.size() == 3
                && StickerManager.getInstance().stickers.containsKey("lighting"));

        List<StickerBean> comic = StickerManager.getInstance().stickers.get("comic");
        assertEquals("pow", comic.get(0).getName());
        // The second comic sticker is locked, with lockType 1, and has two frames.
        assertEquals(1, comic.get(1).getLockType());
        assertEquals(Arrays.asList("/zap_1.png", "/zap_2.png"), comic.get(1).getFrames());
        assertEquals(1, StickerManager.getInstance().stickers.get("emoji").size());
        assertTrue(VipFilterManager.getInstance().isVipLocked("Spooky"));

        ProductConfig config = products.productConfig;
        assertEquals("#FFD54F", config.title1Color);
        assertEquals(2, config.products.size());
        assertEquals("product_yearly_button", config.products.get(1).buttonText);
        // title1 is a key that getLocalizedString turns into text for the current locale.
        assertEquals("Unlock every effect", products.getLocalizedString(config.title1));
    }

    @Test
    public void musicAndSoundCataloguesLandInTheDatabaseWithLocalizedNames() throws Exception {
        final DeltaFactory factory = DeltaFactory.instance();
        // getLocalizedText gives back the key itself until the texts are in, so a result other
        // than retro or signal shows that both catalogues' texts have loaded.
        await(() -> !"retro".equals(factory.mMusicDeltaManager.getLocalizedText("Base", "retro"))
                && !"signal".equals(factory.mSoundDeltaManager.getLocalizedText("Base", "signal"))
                && factory.isMusicLoaded() && factory.isSoundLoaded());

        assertEquals(new HashSet<>(Arrays.asList("retro", "chill")), new HashSet<>(factory.getAllMusicCategory()));
        HashSet<String> names = new HashSet<>();
        for (Music music : factory.getMusicList("retro")) {
            assertEquals("retro", music.getCategoryKey());
            names.add(music.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("music_sunset", "music_arcade")), names);
        List<Sound> signal = factory.mSoundDeltaManager.queryItems("signal", Sound.class);
        assertEquals("/bell.wav", signal.get(0).getAudioUrl());

        Locale locale = Locale.getDefault();
        // The default locale is switched only for the two lookups and restored in finally so that
        // later tests see the original. The line after the block checks the English name once it
        // is back.
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            String language = factory.getLocalLanguageForMusic();
            assertEquals("\u65e5\u843d", factory.getLocalizableStringForMusic(language, "music_sunset"));
            assertEquals("\u94c3\u58f0", factory.getLocalizableStringForSound(factory.getLocalLanguageForSound(), "sound_bell"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Bell", factory.getLocalizableStringForSound(factory.getLocalLanguageForSound(), "sound_bell"));
    }

    @Test
    public void aSoundReloadReplacesTheCategoriesAndListsAlreadyRead() throws Exception {
        DeltaFactory factory = DeltaFactory.instance();
        changeSounds(factory);
        // Categories and lists read before the refresh still show the old config: cartoon and
        // signal, with one sound in signal.
        assertEquals(Arrays.asList("cartoon", "signal"), factory.getAllSoundCategory());
        assertEquals(1, factory.getSoundList("signal").size());

        // refresh imports the file written by changeSounds. That adds drum and places sound_gong
        // in signal beside the old sound, giving signal two entries.
        factory.mSoundDeltaManager.refresh();
        await(() -> factory.getAllSoundCategory().contains("drum") && factory.getSoundList("signal").size() == 2);
    }

    @Test
    public void aCatalogueImportThatStopsPartwayRunsAgainOnTheNextRefresh() throws Exception {
        DeltaFactory factory = DeltaFactory.instance();
        changeSounds(factory);
        // the catalogue table is out of reach while the changed config is imported: the import stops
        LitePal.database(DeltaModel.class).execSQL("ALTER TABLE deltamodel RENAME TO away");
        Throwable[] stopped = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The stopped import ends its thread with an uncaught error. Recording that error here
        // shows the import stopped, and the earlier handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> stopped[0] = error);
        try {
            factory.mSoundDeltaManager.refresh();
            await(() -> stopped[0] != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            // The table is renamed back before the next refresh so that the import can run again
            // in full.
            LitePal.database(DeltaModel.class).execSQL("ALTER TABLE away RENAME TO deltamodel");
        }

        factory.mSoundDeltaManager.refresh();
        // drum can only be queried once the interrupted import has been run again.
        await(() -> factory.mSoundDeltaManager.queryItems("drum", Sound.class) != null);
    }

    @Test
    public void firstStartCopiesTheAssetFoldersOnce() throws Exception {
        StickerFileCache cache = StickerFileCache.getInstance();
        // copied is the flag that the first start sets after it has copied the asset folders.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("copied", false));
        assertTrue(cache.hasMusic("/sunset.wav"));
        assertTrue(cache.hasSound("/laugh.wav"));
        StickerBean flare = new StickerBean();
        flare.setFrames(new ArrayList<>(Arrays.asList("/flare_1.png", "/flare_2.png")));
        assertTrue(cache.hasAllFrames(flare));
        // The copied track is deleted and the app restarted. With copied already set, no copy runs
        // again, so getMusicPath finds no file for the track.
        assertTrue(new File(cache.getMusicPath("/sunset.wav")).delete());

        restart();
        assertEquals("", cache.getMusicPath("/sunset.wav"));
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreenButNotTwiceWithinTwoSeconds() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The app's start installs CrashHandler as the default handler.
        assertTrue(handler instanceof CrashHandler);
        // With no top activity, the screen is recorded as started from the application, which is
        // where shadowOf(app) reads it.
        CrashUtils.topActivity = new WeakReference<>(null);
        Intent started;
        // the handler ends the process after opening the screen: exit is refused here
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            crash(handler);
            started = shadowOf(app).getNextStartedActivity();
            assertEquals(CrashReportActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getStringExtra("intent_key_exception").contains("boom"));
            // A second crash right after the first starts nothing, because within two seconds the
            // handler opens no second screen.
            crash(handler);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            System.setSecurityManager(null);
        }

        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, started).setup().get();
        screen.findViewById(R.id.btn_crash_email).performClick();
        // The mail button wraps its SENDTO intent inside another intent. EXTRA_INTENT is that
        // inner intent, whose text carries the exception.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
    }

    /**
     * The SecurityException thrown by checkExit marks the point where System.exit would have ended
     * the process.
     */
    private static void crash(Thread.UncaughtExceptionHandler handler) {
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException exited) {
            // the process would end here
        }
    }

    /** Waits for this start's catalogues, then puts a changed sound config in the config cache. */
    private void changeSounds(DeltaFactory factory) throws Exception {
        await(() -> !"retro".equals(factory.mMusicDeltaManager.getLocalizedText("Base", "retro"))
                && !"signal".equals(factory.mSoundDeltaManager.getLocalizedText("Base", "signal")));
        // the load's end, which resets what an earlier test left in the caches, has run
        factory.mSoundDeltaManager.refreshes.submit(() -> { }).get();
        // idle runs whatever the finished load posted to the main thread before the config is
        // changed.
        shadowOf(Looper.getMainLooper()).idle();
        String sounds = new Scanner(app.getAssets().open("sound_dat.json"), "UTF-8").useDelimiter("\\A").next();
        // The changed copy puts a drum category holding sound_drum before signal and places
        // sound_gong first in signal. refresh later picks it up from the config cache.
        Files.write(new File(ConfigManager.getCacheDirPath(app, false, false), "sound_dat.json").toPath(),
                sounds.replace("\"signal\": [", "\"drum\": [{\"name\": \"sound_drum\"}], \"signal\": [{\"name\": \"sound_gong\"}, ")
                        .getBytes("UTF-8"));
    }

    /** Lets this start's catalogue loads end, so that none writes into the next start's database. */
    @After
    public void awaitLoads() throws Exception {
        DeltaFactory factory = DeltaFactory.instance();
        // Each get waits on an empty task queued behind the loads already submitted to that
        // executor.
        factory.mMusicDeltaManager.refreshes.submit(() -> { }).get();
        factory.mSoundDeltaManager.refreshes.submit(() -> { }).get();
    }

    private void restart() throws Exception {
        awaitLoads();
        // Clearing App.instance makes getInstance run the start again on the same application.
        App.instance = null;
        App.getInstance(app);
    }

    /** Runs the main looper, its clock too, until the condition holds (the loads run on their own threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of a 20 ms looper advance plus a 20 ms sleep give about 10 s on both the
        // looper clock and real time before the test fails.
        for (int i = 0; i < 500; i++) {
            // idleFor also moves the looper clock forward by 20 ms, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException changing) {
                // a list or map read while its loader refills it
            }
            // The real sleep gives the loader threads time to make progress between checks.
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
