package app.render.decode;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Test host: Robolectric's extractor reads a registered track in samples of the reader's buffer
 * size (512 bytes with the default codec) but knows no times. This one gives sample i the time
 * i * FRAME_US, with a sync frame every tenth sample, and seeks to the sync frame before.
 */
@Implements(MediaExtractor.class)
public class TimedExtractor extends ShadowMediaExtractor {
    /**
     * This must equal the reader's sample size, or a sample index would no longer be a frame
     * number.
     */
    public static final int FRAME_BYTES = 512;
    public static final long FRAME_US = 100000;

    public static void register(String path, int frames) {
        register(path, frames, 320, 240);
    }

    public static void register(String path, int frames, int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        // The duration is frames * 0.1 s, so 35 frames give 3.5 s.
        format.setLong(MediaFormat.KEY_DURATION, frames * FRAME_US);
        // The data is all zeros. Only its length matters: one 512-byte sample per frame.
        addTrack(DataSource.toDataSource(path), format, new byte[frames * FRAME_BYTES]);
    }

    private int[] positions() {
        // These are private fields of ShadowMediaExtractor, read by reflection. Renaming them
        // there breaks this class.
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private int track() {
        return ReflectionHelpers.getField(this, "selectedTrackIndex");
    }

    private int length() {
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        byte[] data = ReflectionHelpers.getField(tracks.get(track()), "sampleData");
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        int position = positions()[track()];
        // Byte position / 512 is the sample index. -1 marks the end of the data.
        return position >= length() ? -1 : position / FRAME_BYTES * FRAME_US;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Rounds down to a multiple of ten whatever the mode: 2.3 s is frame 23, which seeks to
        // frame 20.
        long frame = timeUs / FRAME_US / 10 * 10;
        // The position is clamped to the data length, so a seek past the end reads as end of
        // stream.
        positions()[track()] = (int) Math.min(frame * FRAME_BYTES, length());
    }
}
