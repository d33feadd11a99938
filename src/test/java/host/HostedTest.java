package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import app.effect.manager.RecordingGl;
import app.render.decode.TimedExtractor;

import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test host: runs a test (or the launcher) on a phone-sized screen with the media and GL
 * shadows that stand in for the device's codecs and GPU. Tests of the app's screens extend it,
 * so they share one Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedExtractor.class, RecordingGl.class, MediaHost.Frames.class, MediaHost.Thumbnails.class,
        CodecHost.Codec.class, CodecHost.Texture.class, CodecHost.Egl.class, CodecHost.EglExt.class, CodecHost.Muxer.class},
        qualifiers = "w411dp-h731dp-xhdpi")
public abstract class HostedTest {

    /**
     * The device's part that Robolectric resets after each test: the AAC encoder, the player's
     * audio files, and the system binding the app's download service.
     */
    @Before
    public void device() {
        // Robolectric clears the codecs added to ShadowMediaCodec after each test, so each test
        // adds them again.
        CodecHost.encoders();
        // Every data source the player is given is answered here, or left without an answer when
        // audio() returns null.
        ShadowMediaPlayer.setMediaInfoProvider(MediaHost::audio);
        Application app = RuntimeEnvironment.getApplication();
        // Binding that component hands over the binder of a service created here, so the app's
        // bind connects inside the test's process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SeparateProcessService.class),
                Robolectric.buildService(SeparateProcessService.class).create().get().onBind(new Intent()));
    }
}
