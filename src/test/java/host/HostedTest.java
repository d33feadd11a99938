package host;

import app.effect.manager.RecordingGl;
import app.render.decode.TimedExtractor;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Test host: runs a test (or the launcher) on a phone-sized screen with the media and GL
 * shadows that stand in for the device's codecs and GPU. Tests of the app's screens extend it,
 * so they share one Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedExtractor.class, RecordingGl.class, MediaHost.Frames.class, MediaHost.Thumbnails.class,
        CodecHost.Codec.class, CodecHost.Egl.class, CodecHost.EglExt.class, CodecHost.Muxer.class},
        qualifiers = "w411dp-h731dp-xhdpi")
public abstract class HostedTest {
}
