package app.render.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the video encoder's track, and the audio encoder's when there is one, into an MP4 file.
 * The file starts once every encoder has given its format; samples that come before are held.
 */
public class Mp4Encoder {
    public final String path;
    public final MediaMuxer mediaMuxer;
    public VideoEncoder videoEncoder;
    public AudioEncoder audioEncoder;
    public int trackCount;
    public boolean started;
    public final List<Object[]> heldSamples = new ArrayList<>();

    public Mp4Encoder(String path) throws IOException {
        this.path = path;
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Starts the encoders' codecs; both exports pass false, and the flag changes nothing.
     */
    public void start(boolean flag) {
        videoEncoder.codec.start();
        if (audioEncoder != null) {
            audioEncoder.codec.start();
        }
    }

    /**
     * With keep, ends the encoders' streams and finishes the file; without, drops it.
     */
    public void stop(boolean keep) {
        if (keep) {
            finish(videoEncoder);
            finish(audioEncoder);
        }
        if (videoEncoder != null) {
            videoEncoder.release();
        }
        if (audioEncoder != null) {
            audioEncoder.release();
        }
        synchronized (this) {
            if (started) {
                mediaMuxer.stop();
            }
            mediaMuxer.release();
        }
        if (!keep) {
            new File(path).delete();
        }
    }

    /**
     * Signals the end of the stream and drains until it comes out, for at most about a second.
     */
    public static void finish(MediaEncoder encoder) {
        if (encoder == null || encoder.released) {
            return;
        }
        encoder.signalEndOfStream();
        for (int i = 0; i < 100 && !encoder.endOfStream; i++) {
            encoder.drain(10000);
        }
    }

    public synchronized int addTrack(MediaFormat format) {
        int track = mediaMuxer.addTrack(format);
        if (++trackCount == (audioEncoder != null ? 2 : 1)) {
            mediaMuxer.start();
            started = true;
            for (Object[] sample : heldSamples) {
                mediaMuxer.writeSampleData((Integer) sample[0], (ByteBuffer) sample[1],
                        (MediaCodec.BufferInfo) sample[2]);
            }
            heldSamples.clear();
        }
        return track;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        data.position(info.offset);
        data.limit(info.offset + info.size);
        if (started) {
            mediaMuxer.writeSampleData(track, data, info);
            return;
        }
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        copy.put(data).flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        heldSamples.add(new Object[]{track, copy, copyInfo});
    }
}
