/*
 * Reads one track of a media file with MediaExtractor and decodes it with MediaCodec onto a
 * SurfaceTexture. For a video track, the constructor also builds frameTimesUs: sync-frame times
 * found by seeking in fixed steps, followed by the duration. Until startDecoder or
 * startSurfaceDecoder sets codec, decodeNextFrame and drainBufferedFrame do no work and seekTo
 * returns early. Each decode call feeds at most one sample, takes one output buffer and lets the
 * FrameListener decide whether it is rendered. updateFrameBounds keeps prevFrameUs and nextFrameUs
 * around presentationTimeUs.
 */
package app.render.decode;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import app.render.TrackType;
import app.render.gl.ExternalSurfaceTexture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder {
    public MediaExtractor extractor;
    public MediaCodec codec;

    public MediaFormat format;
    public int trackIndex;

    //采样得到的关键帧时间
    public List<Long> frameTimesUs = new ArrayList<>();
    /**
     * Track duration in microseconds, read from the format only for a video track.
     */
    public long durationUs;
    public long firstFrameUs;//第一帧时间
    public long presentationTimeUs;
    /**
     * prevFrameUs and nextFrameUs hold consecutive frameTimesUs entries around presentationTimeUs,
     * kept current by updateFrameBounds.
     */
    public long prevFrameUs;
    public long nextFrameUs;
    /**
     * Set when the codec outputs its end-of-stream buffer and cleared by seekTo.
     */
    public boolean endOfStream;
    public MediaCodec.BufferInfo bufferInfo;
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    //帧监听器
    public FrameListener frameListener;

    public VideoDecoder(TrackType type, String filePath, boolean fineSampling) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            // Picks the first track whose MIME type starts with "video" or "audio", such as
            // "video/avc".
            trackIndex = getTrackIndex(type== TrackType.VIDEO? "video" : "audio");
            if (trackIndex < 0) {
                throw new Exception("No track found for "
                        + (type == TrackType.VIDEO ? "video" : "audio"));
            }
            extractor.selectTrack(trackIndex);
            format = extractor.getTrackFormat(trackIndex);

            if (type == TrackType.VIDEO) {
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
                // The seek step is 1,000,000 us with fineSampling and 100,000,000 us otherwise, so
                // a 60-second video without it gets a single probe, at 0.
                int samplingIntervalUs = (fineSampling
                        ? (int) (1 * 1e6) : (int) (100 * 1e6));
                for (long timeUs = 0; timeUs < durationUs; timeUs += samplingIntervalUs) {
                    // Each seek lands on the sync frame at or before timeUs, and probes that land
                    // on the same frame are kept once. For example, sync frames every 2 s probed
                    // in 1 s steps give 0, 2 s, 4 s and so on.
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    long frameTimeUs = extractor.getSampleTime();
                    if (!frameTimesUs.contains(frameTimeUs)) {
                        frameTimesUs.add(frameTimeUs);
                    }
                }

                if (!frameTimesUs.isEmpty()) {
                    long lastFrameTimeUs = frameTimesUs.get(frameTimesUs.size() - 1);
                    // getSampleTime returns -1 when no sample is left, so a negative last entry is
                    // replaced by the duration; otherwise the duration is appended as the final
                    // bound.
                    if (lastFrameTimeUs < 0) {
                        frameTimesUs.set(frameTimesUs.size() - 1, durationUs);
                    } else {
                        frameTimesUs.add(durationUs);
                    }
                    // The bounds start at the first interval of the list.
                    firstFrameUs = frameTimesUs.get(0);
                    prevFrameUs = frameTimesUs.get(0);
                    nextFrameUs = frameTimesUs.get(1);
                }
            }

            bufferInfo = new MediaCodec.BufferInfo();

        } catch (Throwable t) {
            // Any failure releases the extractor and rethrows the original throwable as it is,
            // checked ones included.
            if (extractor != null) {
                extractor.release();
            }
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the index of the first matching track, or -1 when none matches; the constructor
     * turns -1 into an exception.
     */
    private int getTrackIndex(String mimePrefix) {
        int index = -1;
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat mediaFormat = extractor.getTrackFormat(i);
            String s = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (s.startsWith(mimePrefix)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns true when there is no codec or one output buffer was handled, and false when no
     * output arrived within 3 ms.
     */
    public boolean decodeNextFrame() {
        if (codec == null) {
            return true;
        }
        final int TIMEOUT_USEC = 1000;
        final int OUTPUT_TIMEOUT_USEC = 3000;
        int decoderStatus;
        int inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
        // Feeds at most one sample per call; once readSampleData returns -1, it queues an empty
        // buffer with the end-of-stream flag.
        if (inputBufferIndex > -1) {
            ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufferIndex];
            int sampleSize = extractor.readSampleData(inputBuffer, 0 /* offset */);
            if (sampleSize < 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                extractor.advance();
            }
        }
        // Format and buffer changes carry no frame, so the dequeue repeats.
        do {
            decoderStatus = codec.dequeueOutputBuffer(bufferInfo, OUTPUT_TIMEOUT_USEC);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                    decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 继续等待输出
            } else if (decoderStatus < 0) {
                throw new RuntimeException("unexpected result from dequeueOutputBuffer: " +
                        decoderStatus);
            }
        } while (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                || decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
        boolean doRender = false;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endOfStream = true;
            // At end of stream the time jumps to the duration, and that buffer is neither rendered
            // nor passed to the listener here.
            presentationTimeUs = durationUs;
        } else {
            presentationTimeUs = bufferInfo.presentationTimeUs;
            updateFrameBounds();
            if (frameListener != null) {
                doRender = frameListener.onFrameDecoded(this,
                        codec.getOutputBuffers()[decoderStatus], bufferInfo);
            }
        }
        // Rendering sends the buffer to the surface, which then fires the SurfaceTexture's
        // frame-available callback; false only returns the buffer to the codec.
        codec.releaseOutputBuffer(decoderStatus, doRender);
        return true;
    }

    /**
     * The same feed-and-take step as decodeNextFrame, with a 1 ms output wait and the input buffer
     * cleared before it is read.
     */
    public boolean drainBufferedFrame() {
        if (codec == null) {
            return true;
        }
        final int TIMEOUT_USEC = 1000;
        int decoderStatus;
        int inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufferIndex];
            inputBuffer.clear();
            int sampleSize = extractor.readSampleData(inputBuffer, 0);
            if (sampleSize < 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                extractor.advance();
            }
        }
        // Unlike decodeNextFrame, negative statuses other than try-again keep looping rather than
        // throwing.
        do {
            decoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }

        } while (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                || decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                || decoderStatus < 0);
        boolean doRender = false;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endOfStream = true;
            presentationTimeUs = durationUs;
        } else {
            presentationTimeUs = bufferInfo.presentationTimeUs;
        }
        // Unlike decodeNextFrame, this updates the bounds and calls the listener for the
        // end-of-stream buffer too, at the duration time.
        updateFrameBounds();
        if (frameListener != null) {
            doRender = frameListener.onFrameDecoded(this,
                    codec.getOutputBuffers()[decoderStatus], bufferInfo);
        }
        codec.releaseOutputBuffer(decoderStatus, doRender);
        return true;
    }

    /**
     * Replaces any running codec, trying stop and release separately so that a failing stop still
     * leads to a release; each failure is only logged.
     */
    public void startDecoder(int textureId, SurfaceTexture.OnFrameAvailableListener listener) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec = null;
        }
        // Waits 200 ms before building the new codec and again after starting it.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // the field is set once the codec runs: a player thread may use it any time
            MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            surfaceTexture = new ExternalSurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(listener);
            surface = new Surface(surfaceTexture);
            codec.configure(format, surface, null, 0);
            codec.start();
            this.codec = codec;

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // If creation or configuration fails, the error is logged and codec stays null, so the
            // decode calls return true without work and seekTo does nothing.
            e.printStackTrace();
        }
    }

    /**
     * The extractor lands on the sync frame at or before timeUs, while presentationTimeUs is set
     * to timeUs itself. With sync frames at 0 and 2 s, seekTo(3 s) resumes decoding from 2 s.
     * flush drops the buffers the codec still holds.
     */
    public void seekTo(long timeUs) {
        if (codec == null) {
            return;
        }

        if (extractor != null) {
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        presentationTimeUs = timeUs;
        endOfStream = false;
    }


    /**
     * 二分查找当前时间所在的关键帧区间
     */
    public final void updateFrameBounds() {
        // Searches only when presentationTimeUs has left [prevFrameUs, nextFrameUs).
        if (presentationTimeUs < prevFrameUs || presentationTimeUs >= nextFrameUs) {
            int hi = frameTimesUs.size();
            // At or past the duration, the last interval is used: from the entry before the final
            // duration bound up to the duration.
            if (presentationTimeUs >= durationUs) {
                prevFrameUs = frameTimesUs.get(hi - 2);
                nextFrameUs = durationUs;
                return;
            }
            int lo = 0;
            // Finds i with frameTimesUs[i] <= time < frameTimesUs[i+1]. With [0, 2,000,000,
            // 4,000,000, 6,000,000] and a time of 3,000,000, i = 2 holds 4,000,000, which is above
            // the time; entry 1 (2,000,000) is not above it, so the interval is 2,000,000 to
            // 4,000,000.
            while (lo + 1 < hi) {
                int i = (lo + hi) / 2;
                Long frameTimeUs = frameTimesUs.get(i);
                // An exact hit makes that entry the start of the interval.
                if (presentationTimeUs == frameTimeUs) {
                    lo = i;
                    hi = lo + 1;
                    break;
                } else if (presentationTimeUs < frameTimeUs) {
                    if (frameTimesUs.get(i - 1) > presentationTimeUs) {
                        hi = i;
                    } else {
                        hi = i;
                        lo = i - 1;
                        break;
                    }
                } else {
                    if (presentationTimeUs < frameTimesUs.get(i + 1)) {
                        lo = i;
                        hi = i + 1;
                        break;
                    } else {
                        lo = i;
                    }
                }
            }
            prevFrameUs = frameTimesUs.get(lo);
            nextFrameUs = frameTimesUs.get(hi);
        }
    }


    /**
     * Works like startDecoder, but it does not replace an existing codec and it lets creation
     * errors reach the caller; after start it waits 200 ms.
     */
    public void startSurfaceDecoder(int textureId, SurfaceTexture.OnFrameAvailableListener listener)
            throws IOException {
        surfaceTexture = new ExternalSurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(listener);
        surface = new Surface(surfaceTexture);
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, surface, null, 0);
        codec.start();

        try
        {
            Thread.sleep(200);
        }
        catch( InterruptedException e ){
        }
    }

    /**
     * The cast is erased, so the original throwable is thrown as it is; the RuntimeException
     * return type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface FrameListener {
        /**
         * @return whether to render the frame to the surface
         */
        boolean onFrameDecoded(VideoDecoder videoDecoder,
                               ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    }
}
