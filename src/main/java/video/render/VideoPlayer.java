package video.render;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.Matrix;

import app.effect.core.shader.EffectFilter;
import app.filter.GlUtil;
import app.render.TrackType;
import app.render.decode.VideoDecoder;
import app.render.gl.ExternalTextureDrawer;
import app.render.gl.FilterDrawer;
import app.render.gl.FrameBuffer;

import com.prilaren.nineties.jni.AudioMixer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a video into its RenderSurfaceView: the decoder renders into the view's OES texture,
 * which the view draws through the current effect. Playing, seeking and releasing run in order
 * on one worker thread; progress and the end go to callback from there. The player also carries
 * the AudioMixer that the music and sound players add their tracks to for the export.
 */
public class VideoPlayer implements RenderSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener, VideoDecoder.FrameListener {

    /**
     * Both calls come from the worker thread, not the UI thread.
     */
    public interface VideoPlayerListener {
        void onPlaybackProgress(long timeUs);

        void onPlaybackEnded();
    }

    public VideoDecoder decoder;
    public RenderSurfaceView previewView;
    public AudioMixer soundMixer;
    public VideoPlayerListener callback;

    /**
     * Size of the coded frames, before rotation.
     */
    public int videoWidth;
    public int videoHeight;

    // GL objects, made and used on the view's render thread
    public int oesTextureId;
    public ExternalTextureDrawer oesDrawer;
    public FilterDrawer filterDrawer;
    public FrameBuffer oesFrameBuffer;
    public FrameBuffer outputFrameBuffer;
    public float[] transformMatrix = new float[16];
    /**
     * Rotates the frame upright when it is drawn to the view.
     */
    public float[] rotationMatrix = new float[16];
    public FloatBuffer textureBuffer = GlUtil.TEXTURE_BUFFER;

    public boolean effectEnabled;
    public volatile EffectFilter currentEffect;
    public EffectFilter defaultEffect = new EffectFilter();
    public boolean defaultEffectReady;

    /**
     * When the player was ready; the view waits for it before it starts the decoder.
     */
    public long preparedTime;
    public volatile boolean playing;
    public volatile boolean seekPending;
    public volatile long playTime;

    /**
     * One thread, so play loops, seeks and the release run strictly in the order they were queued.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by every playRange, so that a loop left from an earlier call stops.
     */
    public volatile int session;
    public volatile long seekTimeUs;
    // frames before this are decoded but not shown, so a seek lands on the frame asked for
    public volatile long skipUntilUs;
    // the frame time that is due at clockStartNs
    public long clockStartUs;
    public long clockStartNs;

    /**
     * Opens the video's track; throws when the file has none or cannot be read.
     *
     * @param fineSampling  samples the sync frames every second instead of every 100 s
     * @param angle         initial rotation, in degrees
     * @param startUs       where the clip starts, the first frame shown
     * @param endUs         where the clip ends; each playRange names its own end
     * @param effectEnabled whether the view draws the frames through an effect
     */
    public VideoPlayer(String path, RenderSurfaceView view, boolean fineSampling, int angle,
                       long startUs, long endUs, boolean effectEnabled) throws Exception {
        decoder = new VideoDecoder(TrackType.VIDEO, path, fineSampling);
        decoder.frameListener = this;
        videoWidth = decoder.format.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = decoder.format.getInteger(MediaFormat.KEY_HEIGHT);
        // Rotation about the z axis, for the angle in degrees.
        Matrix.setRotateM(rotationMatrix, 0, angle, 0, 0, 1.0f);
        this.effectEnabled = effectEnabled;
        playTime = startUs;
        soundMixer = new AudioMixer();
        previewView = view;
        view.setRenderer(this);
        prepare();
    }

    /**
     * Stops playback and marks the player ready; an export calls it before it takes the decoder
     * over.
     */
    public void prepare() {
        playing = false;
        // Wall-clock milliseconds.
        preparedTime = System.currentTimeMillis();
    }

    /**
     * Called on the render thread once the decoder renders into oesTextureId: shows the frame at
     * the play time.
     */
    public void onDecoderReady() {
        seekTo(playTime, 0);
    }

    /**
     * The effect the view draws the frames through, null for none; it is set up on the render
     * thread.
     */
    public void setFilter(final EffectFilter filter) {
        // GL setup must run on the render thread; with no render handler yet the filter is only
        // stored. The check is repeated there because an earlier post may have initialised it
        // first.
        if (filter != null && !filter.initialized && previewView.handler != null) {
            previewView.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!filter.initialized) {
                        filter.init();
                        filter.onOutputSizeChanged(previewView.getWidth(), previewView.getHeight());
                    }
                }
            });
        }
        currentEffect = filter;
    }

    /**
     * The view's new size, given to the effects on the render thread.
     */
    public void setSize(final int width, final int height) {
        if (previewView.handler != null) {
            previewView.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Read once, since currentEffect can change between the null check and the
                    // call.
                    EffectFilter effect = currentEffect;
                    if (effect != null) {
                        effect.onOutputSizeChanged(width, height);
                    }
                    defaultEffect.onOutputSizeChanged(width, height);
                }
            });
        }
    }

    /**
     * Plays from startUs until the frame at endUs or the end of the video, reporting each frame's
     * time; clearing playing pauses it.
     */
    public void playRange(final long startUs, final long endUs) {
        // The increment ends any running loop (its id no longer matches). The new task is queued
        // behind that loop, so it starts only after the old one returns.
        final int id = ++session;
        // Set before queueing, so seek tasks already queued see playing and leave the seek to the
        // play loop.
        playing = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                play(id, startUs, endUs);
            }
        });
    }

    /**
     * Shows the frame at timeUs; while playing, playback goes on from there.
     *
     * @param mode the extractor's seek mode; 0, to the sync frame before, is what the decoder does
     */
    public void seekTo(long timeUs, int mode) {
        // Written before seekPending, so whoever sees the flag set also sees this time.
        seekTimeUs = timeUs;
        seekPending = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // while playing, the play loop takes the seek; clearing seekPending cancels it
                if (seekPending && !playing) {
                    seekPending = false;
                    seekFrame(seekTimeUs);
                }
            }
        });
    }

    /**
     * Stops playback and hands the decoder back to the player after an export.
     */
    public void reset() {
        // An export swaps the frame listener; restoring it brings back seek skipping and frame
        // pacing.
        decoder.frameListener = this;
        playing = false;
        seekPending = false;
    }

    /**
     * Stops playback and frees the decoder and the mixer, after any work still queued.
     */
    public void release() {
        playing = false;
        // Stops a running play loop so the release task behind it can run.
        session++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The codec is null when the view never started the decoder.
                if (decoder.codec != null) {
                    decoder.codec.stop();
                    decoder.codec.release();
                    decoder.codec = null;
                    decoder.surface.release();
                    decoder.surfaceTexture.release();
                }
                decoder.extractor.release();
                soundMixer.destroy();
            }
        });
        // Queued tasks still run, but any later playRange, seekTo or release throws
        // RejectedExecutionException.
        worker.shutdown();
    }

    public void play(int id, long startUs, long endUs) {
        // Resets the clock so startUs is due now.
        seekFrame(startUs);
        while (playing && id == session) {
            // A seek made while playing is taken here and restarts the clock at the new time.
            if (seekPending) {
                seekPending = false;
                seekFrame(seekTimeUs);
            }
            if (decoder.codec == null) {
                // the view has not started the decoder yet
                sleep(10);
                continue;
            }
            // No frame came out this pass; try again.
            if (!decoder.decodeNextFrame()) {
                continue;
            }
            if (!playing || id != session) {
                // paused or replaced while the frame was held back: it is not reported
                return;
            }
            // endUs is exclusive: with endUs 3,000,000 at 30 fps, the last frame reported is near
            // 2,966,667 µs.
            if (decoder.endOfStream || decoder.presentationTimeUs >= endUs) {
                playing = false;
                if (callback != null) {
                    callback.onPlaybackEnded();
                }
                return;
            }
            // Kept so that a later onDecoderReady, or a pause, shows this frame again.
            playTime = decoder.presentationTimeUs;
            if (callback != null) {
                callback.onPlaybackProgress(playTime);
            }
        }
    }

    /**
     * Decodes from the sync frame before timeUs up to the frame at timeUs, and shows that one.
     */
    public void seekFrame(long timeUs) {
        // The frame at timeUs is due now; later frames are paced from this pair.
        clockStartUs = timeUs;
        clockStartNs = System.nanoTime();
        skipUntilUs = timeUs;
        playTime = timeUs;
        if (decoder.codec == null) {
            return;
        }
        decoder.seekTo(timeUs);
        // seekTo sets presentationTimeUs to timeUs, so the loop first waits for an output
        while (!decoder.decodeNextFrame()
                || !decoder.endOfStream && decoder.presentationTimeUs < timeUs) {
            // Without this exit the loop would never end once the codec is gone.
            if (decoder.codec == null) {
                return;
            }
        }
    }

    /**
     * Hides the frames before a seek target and, while playing, holds each frame back until the
     * clock reaches its time.
     */
    @Override
    public boolean onFrameDecoded(VideoDecoder videoDecoder, ByteBuffer buffer,
                                  MediaCodec.BufferInfo bufferInfo) {
        // Frames decoded on the way to a seek target are not shown.
        if (bufferInfo.presentationTimeUs < skipUntilUs) {
            return false;
        }
        if (playing) {
            // For example, clockStartUs 1,000,000, a frame at 1,040,000 and 25 ms elapsed give
            // 40,000 − 25,000 = 15,000 µs ahead, so a 15 ms wait.
            long aheadUs = bufferInfo.presentationTimeUs - clockStartUs
                    - (System.nanoTime() - clockStartNs) / 1000;
            // Integer division drops the sub-millisecond part; a late frame gives a negative wait
            // and goes out at once.
            sleep(aheadUs / 1000);
        }
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        previewView.onFrameAvailable(surfaceTexture);
    }

    public static void sleep(long ms) {
        // Zero and negative waits return at once.
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt only ends the wait early.
            e.printStackTrace();
        }
    }
}
