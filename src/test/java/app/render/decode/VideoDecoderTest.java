/*
 * Checks how VideoDecoder brackets a time between the sync frames around it, using the
 * TimedExtractor shadow: 35 samples of 0.1 s with a sync frame every tenth give sync frames at 0,
 * 1, 2 and 3 s and a 3.5 s duration. The constructor's boolean picks sampling at each sync frame
 * (true) or only the start and the duration (false).
 */
package app.render.decode;

import static org.junit.Assert.assertEquals;

import app.render.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractor.class)
public class VideoDecoderTest {

    /**
     * Sets the time directly and recomputes the bounds, so no decoding is needed.
     */
    private static void assertBounds(VideoDecoder decoder, long timeUs, long prevUs, long nextUs) {
        decoder.presentationTimeUs = timeUs;
        decoder.updateFrameBounds();
        assertEquals(prevUs, decoder.prevFrameUs);
        assertEquals(nextUs, decoder.nextFrameUs);
    }

    @Test
    public void decodedFrameFallsBetweenTheSyncFramesAroundIt() {
        TimedExtractor.register("/sync.mp4", 35);
        VideoDecoder decoder = new VideoDecoder(TrackType.VIDEO, "/sync.mp4", true);
        // sync frames each second, closed by the duration
        assertEquals(Arrays.asList(0L, 1000000L, 2000000L, 3000000L, 3500000L), decoder.frameTimesUs);

        decoder.startDecoder(1, null);
        decoder.seekTo(2300000);
        // Polls until a frame is decoded, yielding between tries.
        while (!decoder.decodeNextFrame()) {
            Thread.yield();
        }
        // the seek lands on the sync frame before 2.3 s
        assertEquals(2000000, decoder.presentationTimeUs);
        assertEquals(2000000, decoder.prevFrameUs);
        assertEquals(3000000, decoder.nextFrameUs);
    }

    @Test
    public void syncFrameBoundsForEdgeTimes() {
        TimedExtractor.register("/edges.mp4", 35);
        VideoDecoder decoder = new VideoDecoder(TrackType.VIDEO, "/edges.mp4", true);
        assertBounds(decoder, 1000000, 1000000, 2000000);
        // A time on a sync frame is its own lower bound; one microsecond earlier falls in the
        // interval before.
        assertBounds(decoder, 999999, 0, 1000000);
        assertBounds(decoder, 3200000, 3000000, 3500000);
        // Times at or past the duration stay in the last interval, from 3 s to 3.5 s.
        assertBounds(decoder, 3500000, 3000000, 3500000);
        assertBounds(decoder, 9000000, 3000000, 3500000);

        // coarse sampling keeps only the first frame and the duration
        VideoDecoder coarse = new VideoDecoder(TrackType.VIDEO, "/edges.mp4", false);
        assertEquals(Arrays.asList(0L, 3500000L), coarse.frameTimesUs);
        assertBounds(coarse, 2000000, 0, 3500000);
    }
}
