package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test host, the device's part: how frames pass between surfaces on a device. A decoder's output
 * released to a Surface over a SurfaceTexture tells the texture's listener a frame is there; a
 * frame swapped into an EGL window surface over an encoder's input surface reaches that encoder,
 * stamped with the surface's presentation time (the times handed to encoders are kept), and EGL
 * takes no Surface that is not valid; an MP4
 * the muxer has finished can be read back like any registered video. Beside the video encoder
 * there is an AAC one.
 */
public final class CodecHost {

    /** Presentation times (µs) of the frames handed to encoders, in order. */
    public static final List<Long> encodedTimes = new CopyOnWriteArrayList<>();

    /**
     * Encoder input Surfaces mapped to the encoder that made each. Keys are compared by identity,
     * so the window object EGL is handed finds its encoder whatever Surface.equals does.
     */
    private static final Map<Object, MediaCodec> inputSurfaces = Collections.synchronizedMap(new IdentityHashMap<Object, MediaCodec>());
    /**
     * Each EGL window surface mapped to the window object it was made over. With inputSurfaces,
     * this leads a swap to its encoder.
     */
    private static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, Object>());
    /**
     * The last presentation time in nanoseconds set on each EGL surface. Every later swap reads it
     * until it is set again.
     */
    private static final Map<EGLSurface, Long> times = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, Long>());
    /** The textures, by the name that a Surface made over one takes (the texture's toString). */
    private static final Map<String, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();

    /** The encoders a device has beside the video one: AAC takes the mixer's 4096-byte frames whole. */
    public static void encoders() {
        // Buffers of 16384 bytes hold a 4096-byte frame in one piece. The codec copies input to
        // output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }

    @ForType(MediaCodec.class)
    interface CodecReflector {
        /**
         * Direct runs the framework's own method rather than this shadow, so the override below
         * does not call itself.
         */
        @Direct
        void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);
    }

    @ForType(MediaMuxer.class)
    interface MuxerReflector {
        @Direct
        int addTrack(MediaFormat format);

        @Direct
        void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info);

        @Direct
        void stop();
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject
        MediaCodec codec;
        Surface output;

        @Implementation
        protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // Null when configured for buffer output. Released buffers then tell no texture.
            output = surface;
            reflector(CodecReflector.class, codec).configure(format, surface, crypto, flags);
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            // A Surface over a SurfaceTexture is named by the texture's toString, which is how
            // textures is keyed. With render false, or no known texture, nothing is sent.
            WeakReference<SurfaceTexture> texture = render && output != null
                    ? textures.get((String) ReflectionHelpers.getField(output, "mName")) : null;
            if (texture != null) {
                // This is the path native code takes to report a frame; it reaches the texture's
                // frame-available listener.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, texture));
            }
        }

        @Implementation
        protected Surface createInputSurface() {
            // Backed by its own texture and kept by identity, so a swap on an EGL surface over it
            // reaches this encoder.
            Surface surface = new Surface(new SurfaceTexture(0));
            inputSurfaces.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Waits at most 10 ms (10000 µs) for a free input buffer. The end-of-stream buffer is
            // empty: length 0, time 0.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    /** A texture is known by name, so that a codec's output Surface over it finds it in either graphics mode. */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        @Implementation
        protected void nativeInit(boolean detached, int name, boolean singleBuffered, WeakReference<SurfaceTexture> self) {
            // self.get() is the texture being built; holding it weakly does not keep it alive.
            textures.put(self.get().toString(), self);
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attribs, int offset) {
            // Only Surfaces are checked; other window objects go through.
            if (window instanceof Surface && !((Surface) window).isValid()) {
                throw new IllegalArgumentException("Make sure the SurfaceView or associated SurfaceHolder has a valid Surface");
            }
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            windows.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Null for windows not made by createInputSurface, such as on-screen ones; the swap
            // then only returns true.
            MediaCodec encoder = inputSurfaces.get(windows.get(surface));
            Long timeNs = times.get(surface);
            if (encoder != null) {
                int index = encoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    // With no time set on this surface the time is 0. Nanoseconds become
                    // microseconds, e.g. 33366666 ns to 33366 µs.
                    long timeUs = timeNs == null ? 0 : timeNs / 1000;
                    // 64 zero bytes, the same length that is queued next.
                    encoder.getInputBuffers()[index].put(new byte[64]);
                    encoder.queueInputBuffer(index, 0, 64, timeUs, 0);
                    // Recorded only when a buffer was queued. A swap that finds no free buffer
                    // within 10 ms leaves no time here.
                    encodedTimes.add(timeUs);
                }
            }
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            times.put(surface, timeNs);
            return true;
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        @RealObject
        MediaMuxer muxer;
        String path;
        int width;
        int height;
        long endUs;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            // Kept for stop, which registers the finished file under this path.
            this.path = path;
            super.__constructor__(path, format);
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            // Only video tracks carry a size; an audio track leaves the last one in place.
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            return reflector(MuxerReflector.class, muxer).addTrack(format);
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            // The largest sample time over all tracks, starting from 0, becomes the registered
            // video's length.
            endUs = Math.max(endUs, info.presentationTimeUs);
            reflector(MuxerReflector.class, muxer).writeSampleData(track, data, info);
        }

        @Implementation
        protected void stop() {
            // The real stop finishes the file before it is registered.
            reflector(MuxerReflector.class, muxer).stop();
            try {
                // Rotation is 0. video() creates the file only if the muxer left none.
                MediaHost.video(new File(path), width, height, endUs, 0);
            } catch (IOException e) {
                // Wrapped because stop declares no IOException.
                throw new IllegalStateException(e);
            }
        }
    }
}
