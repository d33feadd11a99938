/*
 * Drives the app from its splash screen into the camera and still-video screens, running under
 * HostedTest's shadows. home() grants storage, writes the agreement preference, sets up the splash
 * screen and opens the home screen it starts. camera() builds on it by pressing the camera button
 * and answering the permission request, and still() registers a 400 x 300 picture with MediaHost
 * and taps it in the image tab. started() consumes the application's queue of started intents
 * while idling the main looper, so a screen launched by a worker thread is waited for. The tests
 * then check the screens' fields, their intent extras and the bitmaps and files they write.
 */
package nice.mob.soft.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import app.effect.manager.StoragePathHolder;
import app.init.AppPrefs;
import app.media.picker.ImageListFragment;

import co.musjoy.vidomix.pro.R;

import com.otaliastudios.cameraview.Audio;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.SessionType;

import host.HostedTest;
import host.MediaHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the app's start: the camera's buttons, its delayed shutter, pictures on their way to the
 * still-video screen and videos to the trim screen; the still video's shape, length and export.
 */
public class CameraStillVideoTest extends HostedTest {

    /** The next start of that screen, waiting for workers; other starts are passed over. */
    static Intent started(Class<?> screen) throws Exception {
        // Up to 1000 polls with a 10 ms sleep each, roughly ten seconds plus the time spent
        // running tasks.
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Nothing started yet: sleep, then run main-looper tasks that workers have posted,
            // which may start the screen.
            if (next == null) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen + " not started");
    }

    static <T extends Activity> T open(Class<T> screen) throws Exception {
        // The screen is built from the intent that started it, so its extras reach it; setup runs
        // it through to resumed.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    static HomeActivity home() throws Exception {
        // Granted before the splash screen is built, so no storage request is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes synchronously, so the value is stored before the splash screen is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("key_show_agreement", true).commit();
        // Only set up; the home screen is taken from the intent the splash screen starts.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return open(HomeActivity.class);
    }

    /** Home's camera button; the user allows the camera and the microphone when asked. */
    static CameraActivity camera() throws Exception {
        home().findViewById(R.id.btn_take_camera).performClick();
        CameraActivity camera = open(CameraActivity.class);
        // The camera must stay stopped until permission is granted.
        assertFalse(camera.cameraView.isStarted());
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The request's own code and permissions are handed back as if the user had answered the
        // system dialog.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(camera.cameraView.isStarted());
        return camera;
    }

    /** Home's image tab, then a tap on a registered 400 x 300 picture (before 3 placeholders). */
    static MakeStillVideoActivity still() throws Exception {
        // Written to the app's external files folder and registered before home opens, so the
        // image tab lists it.
        File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shot.jpg");
        ImageIO.write(shot(), "jpg", picture);
        MediaHost.image(picture);
        HomeActivity home = home();
        home.findViewById(R.id.tab_image_button).performClick();
        RecyclerView list = ((ImageListFragment) home.imageFragment).mediaList;
        // At most 500 polls of 10 ms until the list shows four children: the picture and three
        // placeholders.
        for (int i = 0; i < 500 && list.getChildCount() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first child is the registered picture.
        list.getChildAt(0).performClick();
        MakeStillVideoActivity still = open(MakeStillVideoActivity.class);
        // Runs main-thread work that the screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return still;
    }

    /** A 400 x 300 picture, red in its top-left quarter. */
    static BufferedImage shot() {
        BufferedImage shot = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // The red block spans x 0..99 and y 0..74, a quarter of each side: (99, 74) is red
                // and (100, 0) is gray.
                shot.setRGB(x, y, x < 100 && y < 75 ? Color.RED : Color.GRAY);
            }
        }
        return shot;
    }

    static int icon(View button) {
        // The resource id the button's drawable was created from, compared with the expected
        // mipmap.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theDelayIsSavedAndThePictureIsTakenAfterThreeTicks() throws Exception {
        CameraActivity camera = camera();
        // The delay dialog's picker set to 3 and confirmed is expected to be saved in AppPrefs and
        // the dialog closed.
        camera.delayButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.time_picker)).setValue(3);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(3, AppPrefs.getCameraDelay());
        assertFalse(dialog.isShowing());

        // the device plays the tick at its volume
        ((AudioManager) camera.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Collects the shadow of every MediaPlayer created from here on, one per tick.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // animation frames only as the clock reaches them
        ShadowChoreographer.setPaused(true);
        // Starts the countdown; with the choreographer paused, only looper time moves it on.
        camera.takeButton.performClick();
        String shown = "";
        // 30 samples 100 ms apart; the last step is 99 ms, so the clock stops 1 ms short of 3 s,
        // just before the shutter.
        for (int i = 0; i < 30; i++) {
            shown += camera.delayText.getVisibility() == View.VISIBLE ? camera.delayText.getText() : "-";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 29 ? 100 : 99));
        }
        // Each digit is seen for ten samples, one second per tick.
        assertEquals("333333333322222222221111111111", shown);
        int ticks = 0;
        for (ShadowMediaPlayer player : players) {
            // A tick counts once its player has started or completed.
            boolean played = player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED
                    || player.getState() == ShadowMediaPlayer.State.STARTED;
            // Every player created during the countdown plays the tick resource.
            assertEquals("android.resource://" + camera.getPackageName() + "/" + R.raw.tick, player.getSourceUri().toString());
            ticks += played ? 1 : 0;
        }
        assertEquals(3, ticks);
        // One millisecond short of 3 s, no picture has been taken yet.
        assertFalse(camera.photoTaken);

        ShadowChoreographer.setPaused(false);
        // Unpausing and moving the final 1 ms reaches 3 s and fires the shutter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(camera.photoTaken);
        MakeStillVideoActivity still = open(MakeStillVideoActivity.class);
        // the back camera's upright picture is kept as it is
        assertEquals(camera.cameraView.getWidth(), still.stillBitmap.getWidth());
        assertEquals(camera.cameraView.getHeight(), still.stillBitmap.getHeight());
    }

    @Test
    // real pixels: a bitmap made through a matrix is drawn for real only in native graphics
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLandscapePictureFromTheFrontCameraArrivesTurnedAndMirrored() throws Exception {
        CameraActivity camera = camera();
        // One press switches to the front camera, whose pictures are turned and mirrored below.
        camera.toggleButton.performClick();
        assertEquals(Facing.FRONT, camera.cameraView.getFacing());

        // the device hands the camera's listener its JPEG
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(shot(), "jpg", jpeg);
        // The first registered listener is given the JPEG as if the device had captured it.
        List<CameraListener> listeners = ReflectionHelpers.getField(camera.cameraView, "listeners");
        listeners.get(0).onPictureTaken(jpeg.toByteArray());
        // The loading dialog stays up until the still-video screen starts.
        assertTrue(camera.loadingDialog.isShowing());

        MakeStillVideoActivity still = open(MakeStillVideoActivity.class);
        assertFalse(camera.loadingDialog.isShowing());
        assertTrue(camera.isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(still.getIntent().getStringExtra("imagePath"));
        // The 400 x 300 shot becomes 300 x 400 after a quarter turn.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // the red corner: turned a quarter to the left, then mirrored
        assertTrue(Color.red(saved.getPixel(262, 350)) > 200 && Color.green(saved.getPixel(262, 350)) < 60);
        // The centres of the other three corner blocks must be gray within 8 levels, leaving room
        // for JPEG loss.
        for (int[] corner : new int[][]{{37, 50}, {262, 50}, {37, 350}}) {
            assertEquals(0x80, Color.red(saved.getPixel(corner[0], corner[1])), 8);
        }
    }

    @Test
    public void theButtonsChangeTheCameraAndTheirIconsAndAVideoGoesToTrimming() throws Exception {
        CameraActivity camera = camera();
        // Each flash press flips between ON and OFF and swaps the icon to match.
        camera.flashButton.performClick();
        assertEquals(Flash.ON, camera.cameraView.getFlash());
        assertEquals(R.mipmap.ic_camera_flash_enable, icon(camera.flashButton));
        camera.flashButton.performClick();
        assertEquals(Flash.OFF, camera.cameraView.getFlash());
        assertEquals(R.mipmap.ic_camera_flash_disable, icon(camera.flashButton));
        camera.voiceButton.performClick();
        // One press of the voice button turns recording audio off.
        assertEquals(Audio.OFF, camera.cameraView.getAudio());
        assertEquals(R.mipmap.ic_camera_voice_disable, icon(camera.voiceButton));
        // Two presses of the toggle return to the back camera.
        camera.toggleButton.performClick();
        camera.toggleButton.performClick();
        assertEquals(Facing.BACK, camera.cameraView.getFacing());

        // Video mode swaps both icons: the switch shows the photo icon and the shutter the video
        // one.
        camera.switchTypeButton.performClick();
        assertEquals(SessionType.VIDEO, camera.cameraView.getSessionType());
        assertEquals(R.mipmap.ic_camera_photo_small, icon(camera.switchTypeButton));
        assertEquals(R.mipmap.ic_camera_video_big, icon(camera.takeButton));
        camera.takeButton.performClick();
        assertTrue(camera.recording);
        assertEquals(View.VISIBLE, camera.chronometer.getVisibility());
        // A real 1.5 s wait, so the recording spans at least 1,500,000 µs below.
        Thread.sleep(1500);
        camera.stopVideoButton.performClick();
        assertFalse(camera.recording);

        // the trim screen stays open on the recording, at least as long as the wait between start and
        // stop (how much longer depends on the machine's speed), and goes on to the editor
        Intent trim = started(VideoCropActivity.class);
        String video = trim.getStringExtra("videoPath");
        // The recording is written to tmp.mp4 in the external cache folder.
        assertEquals(new File(camera.getExternalCacheDir(), "tmp.mp4").getPath(), video);
        VideoCropActivity crop = Robolectric.buildActivity(VideoCropActivity.class, trim).setup().get();
        assertFalse(crop.isFinishing());
        // The message shows the measured duration when the check fails.
        assertTrue(crop.videoDurationUs + " us", crop.videoDurationUs >= 1500000);
        crop.findViewById(R.id.btn_next).performClick();
        // The editor gets the same path the trim screen opened.
        assertEquals(video, started(EditActivity.class).getStringExtra("videoPath"));
    }

    @Test
    public void ratioAndRotationChangeTheOutputSizeAndThePicturesMatrix() throws Exception {
        MakeStillVideoActivity still = still();
        // By default the output is 720 x 1280, a 9:16 frame.
        assertEquals(720, still.outputWidth);
        assertEquals(1280, still.outputHeight);

        // Ratio 1:1 keeps the width and makes the output square.
        still.findViewById(R.id.btn_ratio_11).performClick();
        assertEquals(720, still.outputWidth);
        assertEquals(720, still.outputHeight);
        RectF picture = new RectF(0, 0, 400, 300);
        still.bitmapMatrix.mapRect(picture);
        // 400 x 300 fitted to 720: scale 720 / 400 = 1.8 gives 720 x 540, centred with (720 - 540)
        // / 2 = 90 above and below.
        assertEquals(new RectF(0, 90, 720, 630), picture);

        still.rotationTabButton.performClick();
        still.findViewById(R.id.btn_r_right).performClick();
        picture.set(0, 0, 400, 300);
        still.bitmapMatrix.mapRect(picture);
        // Turned, the picture is 300 x 400, scaled by 1.8 to 540 x 720 and centred with 90 on each
        // side.
        assertEquals(new RectF(90, 0, 630, 720), picture);
        // turned to the right: the top-left corner goes to the top right
        float[] corner = {0, 0};
        still.bitmapMatrix.mapPoints(corner);
        assertArrayEquals(new float[]{630, 0}, corner, 0.01f);
    }

    @Test
    public void tenSecondsOpensTheEditorWithATenSecondRangeOnTheWrittenClip() throws Exception {
        MakeStillVideoActivity still = still();
        // Five seconds is the default; 5 / 15 of 100 steps gives progress 33.
        assertTrue(still.btn5Second.isSelected());
        assertEquals(33, still.seekBar.getProgress());
        still.btn15Second.performClick();
        // Fifteen seconds fills the bar.
        assertEquals(100, still.seekBar.getProgress());
        still.btn10Second.performClick();
        assertTrue(still.btn10Second.isSelected() && !still.btn5Second.isSelected() && !still.btn15Second.isSelected());

        still.findViewById(R.id.btn_next).performClick();
        Intent edit = started(EditActivity.class);
        assertEquals(0, edit.getLongExtra("startTime", -1));
        // 67 of the seek bar's 100 steps of 15 s
        assertEquals(10050000, edit.getLongExtra("endTime", -1));
        // Matches the default 720 x 1280 output.
        assertEquals(9 / 16f, edit.getFloatExtra("targetAspect", 0), 0);
        File clip = new File(edit.getStringExtra("videoPath"));
        assertTrue(clip.exists());
        // tempDirectory ends with a separator, hence the one appended to the clip's parent.
        assertEquals(StoragePathHolder.getInstance().tempDirectory, clip.getParent() + File.separator);
        // The still-video screen finishes once it has handed the clip to the editor.
        assertTrue(still.isFinishing());
    }
}
