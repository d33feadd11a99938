package app.render.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * AVC encoder fed through its input surface, which the export's EGL window surface draws into.
 */
public class VideoEncoder extends MediaEncoder {
    public Surface inputSurface;
    /**
     * The encoded size: the size asked for, rounded down to even numbers.
     */
    public int width;
    public int height;

    public VideoEncoder(int width, int height, int frameRate, Mp4Encoder muxer) throws IOException {
        super(muxer);
        this.width = width / 2 * 2;
        this.height = height / 2 * 2;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
    }

    /**
     * Called before each new frame is swapped into the input surface: writes out what the
     * encoder has finished so far.
     */
    public void signalFrame() {
        drain();
    }

    @Override
    public void signalEndOfStream() {
        codec.signalEndOfInputStream();
    }

    @Override
    public void release() {
        super.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
    }
}
