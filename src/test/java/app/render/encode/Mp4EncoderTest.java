/*
 * Checks that Mp4Encoder holds encoded samples until both its video and audio encoders have
 * output, then starts and writes them, and that stop keeps or deletes the output file according to
 * its flag.
 */
package app.render.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Mp4EncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void samplesWaitUntilEveryTrackIsKnownAndTheFileIsKept() throws Exception {
        File file = folder.newFile("out.mp4");
        Mp4Encoder muxer = new Mp4Encoder(file.getPath());
        // Odd sizes are expected to round down to even ones: 721x405 becomes 720x404.
        muxer.videoEncoder = new VideoEncoder(721, 405, 40, muxer);
        assertEquals(720, muxer.videoEncoder.width);
        assertEquals(404, muxer.videoEncoder.height);
        muxer.audioEncoder = new AudioEncoder(muxer);
        muxer.start(false);

        // a frame as the GPU would hand it to the encoder
        MediaCodec codec = muxer.videoEncoder.codec;
        // Waits up to 10 ms for an input buffer, then queues 64 bytes at time 0.
        int index = codec.dequeueInputBuffer(10000);
        codec.getInputBuffers()[index].put(new byte[64]);
        codec.queueInputBuffer(index, 0, 64, 0, 0);
        muxer.videoEncoder.signalFrame();
        // Only the video side has output so far, so the muxer stays stopped and holds the sample.
        assertFalse(muxer.started);
        assertEquals(1, muxer.heldSamples.size());

        // Draining audio completes the set: the muxer starts and writes the held sample.
        muxer.audioEncoder.drain();
        assertTrue(muxer.started);
        assertTrue(muxer.heldSamples.isEmpty());

        muxer.stop(true);
        assertTrue(muxer.audioEncoder.endOfStream);
        assertTrue(muxer.videoEncoder.released);
        assertTrue(file.length() > 0);
    }

    @Test
    public void failedExportDropsTheFile() throws Exception {
        File file = folder.newFile("failed.mp4");
        Mp4Encoder muxer = new Mp4Encoder(file.getPath());
        muxer.videoEncoder = new VideoEncoder(720, 720, 40, muxer);
        // Stopping with false, even before start, deletes the file that newFile created.
        muxer.stop(false);
        assertFalse(file.exists());
    }
}
