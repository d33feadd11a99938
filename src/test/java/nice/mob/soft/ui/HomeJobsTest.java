/*
 * Robolectric tests that drive each job reachable from Home the way a user does. startHome seeds
 * the media store through MediaHost, clicks Agree on the consent dialog, writes zero, one or two
 * creation files into the folder the launcher prepared, then builds HomeActivity and waits until
 * all three tabs have loaded. The fields it sets are read by the test afterwards. Every wait goes
 * through await: next, open, cell and idle all pump the main looper through it, so background
 * scans and posted results can settle before a check.
 */
package nice.mob.soft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.audio.Workers;
import app.effect.manager.StoragePathHolder;
import app.media.picker.CreationFragment;
import app.media.picker.ImageListFragment;
import app.media.picker.VideoListFragment;
import app.model.sticker.CreationSavedEvent;
import app.store.StoreDialogFragment;
import app.ui.dialog.UserAgreementDialog;

import billing.Billing;

import co.musjoy.vidomix.pro.R;

import host.HostedTest;
import host.MediaHost;

import io.candy.api.web.WebActivity;
import io.pepper.api.CrashReportActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import nice.mob.soft.bean.CreationVideoBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that start from Home, each reached as the user does: the launcher, Agree on the consent
 * dialog, Home with its three tabs, and from there Settings and the web page, the store, a saved
 * creation (watch, share, delete) and a crash.
 */
public class HomeJobsTest extends HostedTest {

    /**
     * The registered clip that startHome creates. The video tab must list it first.
     */
    private File video;
    /**
     * Registered with MediaHost and then deleted, so the store still has an entry but no file
     * exists. The video list must never contain this path.
     */
    private File missing;
    private File image;
    /**
     * Null unless startHome was called with at least one creation.
     */
    private File newer;
    /**
     * Set only when startHome is asked for two creations. Its last-modified time is one minute
     * before the time of the newer file.
     */
    private File older;

    @Test
    public void consentThenHomeListsVideosImagesAndCreationsInItsTabs() throws Exception {
        HomeActivity home = startHome(2);
        // startHome builds creation paths as directory + name, so both folders must end in a
        // separator.
        assertTrue(StoragePathHolder.getInstance().directory.endsWith(File.separator));
        assertTrue(StoragePathHolder.getInstance().tempDirectory.endsWith(File.separator));

        VideoListFragment videos = (VideoListFragment) home.videoFragment;
        assertTrue(videos.isVisible() && home.tabVideoText.isSelected());
        assertEquals(video.getAbsolutePath(), videos.videos.get(0).getPath());
        for (int i = 0; i < videos.videos.size(); i++) {
            assertFalse(missing.getAbsolutePath().equals(videos.videos.get(i).getPath()));
        }
        // cell waits until the RecyclerView has laid out position 0 before the card is looked up.
        assertEquals(View.VISIBLE, cell(videos.mediaList, 0).findViewById(R.id.card).getVisibility());

        // Switching tabs commits a fragment change on the main looper. idle runs it before
        // visibility is checked.
        home.onViewClick(R.id.tab_image_button);
        idle();
        ImageListFragment images = (ImageListFragment) home.imageFragment;
        assertTrue(images.isVisible() && !videos.isVisible());
        assertEquals(image.getAbsolutePath(), images.images.get(0).getPath());
        assertEquals(4, images.images.size());

        home.onViewClick(R.id.tab_my_button);
        idle();
        CreationFragment my = (CreationFragment) home.myFragment;
        assertTrue(my.isVisible() && home.tabMyText.isSelected());
        // newest first, then the three placeholders; the empty hint hides
        assertEquals(newer.getAbsolutePath(), my.creations.get(0).getPath());
        assertEquals(older.getAbsolutePath(), my.creations.get(1).getPath());
        assertEquals(5, my.creations.size());
        assertEquals(View.GONE, my.emptyHintView.getVisibility());
    }

    @Test
    public void homeRecreatedWhileAskingForStorageShowsTheVideoTabOnceGranted() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next(splash)).setup();
        // turned while the system asks; the answer comes to the new screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = controller.recreate().get();
        await(() -> home.permissionsGranted
                && ((VideoListFragment) home.videoFragment).progressBar.getVisibility() == View.GONE);
        assertTrue(home.videoFragment.isVisible() && home.tabVideoText.isSelected());
        // After recreation only the video tab is shown, and the other two fragments stay hidden.
        assertTrue(home.imageFragment.isHidden() && home.myFragment.isHidden());
    }

    @Test
    public void creationsSavedAtTheSameTimesSortNewestFirst() {
        ArrayList<CreationVideoBean> creations = new ArrayList<>();
        // i % 2 * 1000 alternates 0 and 1000: even i gives 0 and odd i gives 1000, so there are 16
        // of each. Sorted newest first, indices 0 to 15 hold 1000 and 16 to 31 hold 0. The test
        // checks the boundary on both sides.
        for (int i = 0; i < 32; i++) {
            creations.add(new CreationVideoBean("clip" + i + ".mp4", 3000, null, i % 2 * 1000));
        }
        Collections.sort(creations);
        assertEquals(1000, creations.get(15).getLastModified());
        assertEquals(0, creations.get(16).getLastModified());
    }

    @Test
    public void reloadedTabsChangeTheirListsOnlyOnTheMainThreadWhereTheGridsAreTold() throws Exception {
        HomeActivity home = startHome(1);
        VideoListFragment videos = (VideoListFragment) home.videoFragment;
        ImageListFragment images = (ImageListFragment) home.imageFragment;
        CreationFragment my = (CreationFragment) home.myFragment;
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // A second video and picture appear in the camera folder after Home has loaded, so a
        // refresh should find one more of each.
        MediaHost.video(new File(dir, "camera/second.mp4"), 640, 360, 3000000, 0);
        MediaHost.image(new File(dir, "camera/second.png"));
        // one worker, so that a task queued after the scans finds them done
        ExecutorService pool = Workers.executor;
        Workers.executor = Executors.newSingleThreadExecutor();
        try {
            videos.onRefresh();
            images.onRefresh();
            EventBus.getDefault().post(new CreationSavedEvent());
            // An empty task on the single worker runs only after the queued scans. get() blocks
            // until then, so the scans are done but their results are not yet posted.
            Workers.executor.submit(() -> { }).get();
            // Before the main looper runs, the lists still hold the counts asserted here. The scan
            // results must not touch them from the worker.
            assertEquals(5, videos.videos.size());
            assertEquals(4, images.images.size());
            assertEquals(0, my.creations.size());
            idle();
            // After idle, videos go from 5 to 6, images from 4 to 5, and creations reach 4: the
            // one file plus three placeholders.
            assertEquals(6, videos.videos.size());
            assertEquals(5, images.images.size());
            assertEquals(4, my.creations.size());
        } finally {
            // The temporary executor is shut down and the original one is put back, so later tests
            // run on the usual pool.
            Workers.executor.shutdown();
            Workers.executor = pool;
        }
    }

    @Test
    public void disagreeingClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.disagree).performClick();
        assertTrue(splash.isFinishing());
        // Disagreeing starts no screen and leaves the agreement preference unset.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("key_show_agreement", false));
    }

    @Test
    public void settingsOpenTheTermsAndPrivacyPagesAndGoBack() throws Exception {
        HomeActivity home = startHome(0);
        home.findViewById(R.id.btn_setting).performClick();
        SettingActivity settings = open(home, SettingActivity.class);
        settings.findViewById(R.id.btn_privacy).performClick();
        // The privacy page is checked only through the "url" extra of the started intent. It is
        // not opened.
        assertTrue(shadowOf(settings).getNextStartedActivity().getStringExtra("url").endsWith("privacy_policy.html"));

        settings.findViewById(R.id.btn_terms).performClick();
        // The terms page is opened for real, so its title, WebView and progress bar can be
        // checked.
        WebActivity web = open(settings, WebActivity.class);
        assertEquals(settings.getString(R.string.label_terms), web.titleText.getText().toString());
        WebView page = web.webView;
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("terms_of_service.html"));
        // The chrome client drives the bar. At 40 the bar shows that value; at 100 it is hidden.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(40, web.progressBar.getProgress());
        assertEquals(View.VISIBLE, web.progressBar.getVisibility());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, web.progressBar.getVisibility());
        // a link stays in the page
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://apps.example/next.html"));
        assertEquals("http://apps.example/next.html", shadowOf(page).getLastLoadedUrl());

        web.findViewById(R.id.btn_back).performClick();
        assertTrue(web.isFinishing());
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void vipButtonShowsTheShippedProductsAndATapLeavesThemUnpaid() throws Exception {
        HomeActivity home = startHome(0);
        home.findViewById(R.id.btn_vip).performClick();
        idle();
        // The store is a dialog fragment added under the tag "store".
        StoreDialogFragment store = (StoreDialogFragment) home.getSupportFragmentManager().findFragmentByTag("store");
        assertTrue(store.getDialog().isShowing());
        assertEquals(2, store.adapter.getItemCount());
        assertEquals("Monthly", ((TextView) cell(store.productList, 0).findViewById(R.id.text1)).getText().toString());
        assertEquals("Yearly", ((TextView) cell(store.productList, 1).findViewById(R.id.text1)).getText().toString());

        // A tap on a product completes no purchase here. Billing reports neither VIP nor the
        // monthly item, and the dialog stays open.
        cell(store.productList, 0).performClick();
        idle();
        assertFalse(Billing.isVip() || Billing.isPurchased("vip_monthly"));
        assertTrue(store.getDialog().isShowing());
        store.getDialog().findViewById(R.id.btn_cancel).performClick();
        idle();
        // Cancel removes the fragment, not just its dialog.
        assertFalse(store.isAdded());
    }

    @Test
    public void aCreationOpensPlaysAndShares() throws Exception {
        // With one creation, cell 0 of the My tab is the newer file.
        HomeActivity home = startHome(1);
        home.onViewClick(R.id.tab_my_button);
        idle();
        cell(((CreationFragment) home.myFragment).mediaList, 0).performClick();
        LookActivity look = open(home, LookActivity.class);
        assertEquals(newer.getAbsolutePath(), look.videoPath);
        assertTrue(look.videoView.isPlaying());
        // at the end it plays again
        look.videoView.stopPlayback();
        // Playback is stopped and the completion listener is fired with a null player, as at the
        // end of the clip. The listener must start playing again.
        shadowOf(look.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(look.videoView.isPlaying());

        look.findViewById(R.id.btn_share).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT.
        Intent share = shadowOf(look).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is read back through the content resolver. Its available byte count must
        // equal the file length.
        assertEquals(newer.length(), look.getContentResolver().openInputStream(stream).available());
    }

    @Test
    public void aCreationIsDeletedThroughItsDialog() throws Exception {
        HomeActivity home = startHome(1);
        home.onViewClick(R.id.tab_my_button);
        idle();
        CreationFragment my = (CreationFragment) home.myFragment;
        cell(my.mediaList, 0).findViewById(R.id.btn_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Declining closes the dialog and leaves the file in place.
        dialog.findViewById(R.id.simple_button_decline).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(newer.exists());

        cell(my.mediaList, 0).findViewById(R.id.btn_delete).performClick();
        // Confirming deletes the file. Only the three placeholders remain, and the empty hint
        // shows again.
        ShadowDialog.getLatestDialog().findViewById(R.id.simple_button_ok).performClick();
        assertFalse(newer.exists());
        assertEquals(3, my.creations.size());
        assertEquals(View.VISIBLE, my.emptyHintView.getVisibility());
    }

    @Test
    public void aCrashOpensTheCrashScreenAndClosesTheScreenOnTop() throws Exception {
        HomeActivity home = startHome(0);
        // the handler ends the process after opening the screen: exit is refused here
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            // Every other permission check passes. Only exit is refused, so the handler's exit
            // call throws SecurityException into the catch below.
            @Override
            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            // The app's default handler is called directly with an IllegalStateException on the
            // test thread, as if that thread had crashed.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } catch (SecurityException exited) {
            // the process would end here
        } finally {
            // The manager is removed in finally, so later tests can exit normally even if the
            // handler throws something else.
            System.setSecurityManager(null);
        }
        // The crash screen is started from the application context, so the check reads the
        // application's queue rather than Home's.
        assertEquals(CrashReportActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Registers a video, one whose file is gone and a picture; starts the launcher, agrees, and
     * once the folders are made puts `creations` saved videos in them; then opens Home and waits
     * for its three tabs to load.
     */
    private HomeActivity startHome(int creations) throws Exception {
        // Storage permission is granted before any screen starts, so Home's check passes on the
        // first try.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        video = MediaHost.video(new File(dir, "camera/clip.mp4"), 640, 360, 3000000, 0);
        missing = MediaHost.video(new File(dir, "camera/gone.mp4"), 640, 360, 3000000, 0);
        // The delete must succeed, otherwise the missing-file check would test nothing.
        assertTrue(missing.delete());
        image = new File(dir, "camera/photo.png");
        // An 8x8 PNG is written to disk before registration, so the image tab has a real file to
        // decode.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaHost.image(image);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The consent dialog must be the latest dialog and must be showing.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof UserAgreementDialog && consent.isShowing());
        consent.findViewById(R.id.agree).performClick();
        // Agree stores key_show_agreement as true. disagreeingClosesTheApp checks that it stays
        // false otherwise.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("key_show_agreement", false));
        Intent next = next(splash);
        assertTrue(splash.isFinishing());
        String folder = StoragePathHolder.getInstance().directory;
        if (creations > 0) {
            newer = MediaHost.video(new File(folder + "newer.mp4"), 360, 640, 4000000, 0);
        }
        if (creations > 1) {
            older = MediaHost.video(new File(folder + "older.mp4"), 360, 640, 2000000, 0);
            // With two creations newer is always set. Setting older one minute back makes the
            // newest-first order fixed.
            assertTrue(older.setLastModified(newer.lastModified() - 60000));
        }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Home counts as ready only when permission is held and all three progress bars are gone.
        await(() -> home.permissionsGranted
                && ((VideoListFragment) home.videoFragment).progressBar.getVisibility() == View.GONE
                && ((ImageListFragment) home.imageFragment).progressBar.getVisibility() == View.GONE
                && ((CreationFragment) home.myFragment).progressBar.getVisibility() == View.GONE);
        return home;
    }

    /** The activity `from` started, opened as the system would. */
    private static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        Intent intent = next(from);
        // Fails if the started screen is not the expected class, before any build is tried.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // A one-slot array carries the intent out of the lambda. Robolectric's
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The list's cell at the position, once laid out. */
    private static View cell(RecyclerView list, int position) throws Exception {
        // Waits for the holder to exist. The second lookup then returns the same laid-out cell.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() throws Exception {
        // With a condition that is always true, await pumps the main looper once and returns.
        await(() -> true);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds, each idling the looper and then sleeping 10 ms, which gives roughly
        // five seconds before AssertionError. The sleep gives worker threads time to finish
        // between rounds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
