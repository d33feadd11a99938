package app.render.encode;

import android.media.MediaCodec;

/**
 * Base of the export's encoders: drains the codec's encoded output into the muxer.
 */
public class MediaEncoder {
    public final Mp4Encoder muxer;
    public MediaCodec codec;
    public int trackIndex = -1;
    public volatile boolean endOfStream;
    public volatile boolean released;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(Mp4Encoder muxer) {
        this.muxer = muxer;
    }

    /**
     * Writes every encoded buffer that is ready to the muxer and returns when none is.
     */
    public void drain() {
        drain(0);
    }

    public void drain(long timeoutUs) {
        while (!released) {
            int index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                // the codec config is already part of the output format
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0) {
                    muxer.writeSampleData(trackIndex, codec.getOutputBuffers()[index], bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    endOfStream = true;
                    return;
                }
            }
        }
    }

    /**
     * Ends the input with an empty end-of-stream buffer.
     */
    public void signalEndOfStream() {
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        try {
            codec.stop();
        } catch (Exception e) {
            // never started
        }
        codec.release();
    }
}
