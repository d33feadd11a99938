package nice.mob.soft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.effect.manager.StoragePathHolder;
import app.media.picker.CreationFragment;
import app.media.picker.VideoListFragment;
import app.ui.dialog.UserAgreementDialog;

import co.musjoy.vidomix.pro.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher asks for consent on a first start, and once it is given prepares the
 * folders and opens Home with its three tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartSmokeTest {

    @Test
    public void consentThenHomeWithItsTabs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAgreementDialog && dialog.isShowing());

        dialog.findViewById(R.id.agree).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash)
                .getBoolean("key_show_agreement", false));
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(new File(StoragePathHolder.getInstance().directory).isDirectory());
        assertTrue(StoragePathHolder.getInstance().directory.endsWith(File.separator));
        assertTrue(StoragePathHolder.getInstance().tempDirectory.endsWith(File.separator));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().videoFragment instanceof VideoListFragment);
        home.get().onViewClick(R.id.tab_my_button);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().myFragment instanceof CreationFragment && home.get().myFragment.isVisible());
        assertNotNull(home.get().getSupportFragmentManager().findFragmentByTag(VideoListFragment.class.getSimpleName()));
    }
}
