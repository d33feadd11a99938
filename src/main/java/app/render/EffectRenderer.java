/*
 * Renders the frames of an export range into an encoder's input surface. onFrameDecoded lets the
 * decoder release only frames inside the range and queues each one's range-relative time. When the
 * decoder's SurfaceTexture then reports a frame, onFrameAvailable posts a task to the preview
 * view's handler, and that task runs renderFrame under a one-permit semaphore. renderFrame passes
 * the frame through framebuffer stages (video copy, placement in the viewport, an optional timed
 * effect from findEffectAt, a copy for the overlay), blends the overlay views over it and presents
 * it stamped with the frame's time. The GL objects, surfaces and encoder that renderFrame reads
 * must be in place before the first frame arrives.
 */
package app.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.view.Surface;
import android.widget.RelativeLayout;

import app.effect.manager.EffectProgressTracker;
import app.effect.manager.FilterFactory;
import app.effect.core.shader.EffectFilter;
import app.filter.GlUtil;
import app.render.decode.VideoDecoder;
import app.render.encode.Mp4Encoder;
import app.render.gl.EglWindowSurface;
import app.render.gl.ExternalTextureDrawer;
import app.render.gl.FilterDrawer;
import app.render.gl.FrameBuffer;
import app.render.gl.OverlayBlender;
import app.render.gl.RenderTarget;
import video.render.RenderSurfaceView;
import video.render.VideoPlayer;
import app.sticker.StickerView;
import app.render.util.Rect4f;

import app.util.ScreenUtils;

import com.prilaren.nineties.jni.AudioMixer;
import com.prilaren.nineties.model.EffectProgressInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class EffectRenderer implements SurfaceTexture.OnFrameAvailableListener,
        VideoDecoder.FrameListener {

    /**
     * Declares no methods; the renderer only stores the instance passed to the constructor.
     */
    public interface RenderListener {
    }

    /**
     * 视频播放对象
     */
    public VideoPlayer videoPlayer;

    /**
     * 视频编码器
     */
    public Mp4Encoder muxer;
    /**
     * 混音器
     */
    public AudioMixer audioMixer = null;

    public int frameCount = 0;
    /**
     * 当前帧对应的时间
     */
    public long frameTimeUs = 0;

    public long presentationTimeUs = 0;

    /**
     * Times of the frames rendered to the input texture, in the order the texture takes them.
     */
    public final Queue<Long> renderedTimesUs = new ConcurrentLinkedQueue<>();

    /**
     * The export clock, run by the export loop from 0 to duration (the range's length).
     */
    public long currentTime;
    public long duration;

    /**
     * Held while the export's GL objects are released.
     */
    public final Object releaseLock = new Object();

    /**
     * 特效缓存
     */
    public Map<String, EffectFilter> filterCache = new HashMap<>();

    /**
     * 上一次展示时间
     */
    public long lastPresentedTimeUs = 0;

    /**
     * 帧渲染的信号量
     */
    public Semaphore frameSemaphore;

    public RenderTarget renderTarget;


    public long timeOffsetUs;
    /**
     * Views drawn onto outputSurface's canvas for every frame, scaled from their laid-out size to
     * the output size.
     */
    public RelativeLayout overlayView;
    /**
     * Canvas surface backed by inputTexture; whatever is posted to it reaches inputTextureId once
     * inputTexture.updateTexImage() runs.
     */
    public Surface outputSurface;

    /**
     * 贴纸视图
     */
    public StickerView stickerView;

    /**
     * The overlay's SurfaceTexture on inputTextureId, not the decoder's texture, which renderFrame
     * receives as its parameter.
     */
    public SurfaceTexture inputTexture;
    /**
     * 编码器锁
     */
    public final Object encoderLock = new Object();

    /**
     * 视频的片段过滤器
     */
    public ExternalTextureDrawer externalTextureDrawer;
    public FilterDrawer filterDrawer;
    /**
     * 混合的过滤器
     */
    public OverlayBlender overlayBlender;
    /**
     * 文件生成的渲染器
     */
    public EglWindowSurface glRenderer;

    /**
     * OES texture that holds the overlay views and is blended over the video in the last pass; -1
     * until it is created.
     */
    public int inputTextureId = -1;
    /**
     * OES texture the decoder renders into; the first pass samples it.
     */
    public int outputTextureId;

    /**
     * 导出视频的宽度
     */
    public int outputWidth;
    /**
     * 导出视频的高度
     */
    public int outputHeight;

    /**
     * Held for a frame's whole draw-and-present sequence, so the GL passes of two frames never
     * interleave.
     */
    public final Object frameLock = new Object();

    /**
     * 视频对应的帧缓冲
     */
    public FrameBuffer videoBuffer;
    /**
     * Output-size target of the pass that places the video inside viewport.
     */
    public FrameBuffer filterBuffer;
    /**
     * Output-size target that takes an effect's result back to the full frame; it is drawn only
     * while an effect is active.
     */
    public FrameBuffer stickerBuffer;

    /**
     * Output-size copy of the frame, taken just before the overlay is blended over it.
     */
    public FrameBuffer overlayBuffer;

    /**
     * 纹理变换矩阵
     */
    public float[] transformMatrix = new float[16];
    /**
     * 开始时间
     */
    public long startTimeUs;
    /**
     * Range length counted from startTimeUs; onFrameDecoded compares it against the decoder's
     * presentation times.
     */
    public long durationUs;

    public RenderListener renderListener;

    public Rect4f viewport;//视频在输出画面中的绘制范围

    /**
     * Stores the range and output size, takes the player's sound mixer and computes viewport: the
     * video's aspect ratio, inverted when the rotation is not a multiple of 180 degrees, is fitted
     * into the size that ScreenUtils.fitSize derives from the output size and targetResolution. No
     * GL object is created here.
     */
    public EffectRenderer(VideoPlayer videoPlayer, String resDir,
                          int outputWidth, int outputHeight,
                          float targetResolution, int videoDegree,
                          long startTimeUs, long durationUs, RenderListener listener) {
        this.videoPlayer = videoPlayer;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.renderListener = listener;
        //混音
        audioMixer = videoPlayer.soundMixer;

        renderTarget = new RenderTarget();

        // One permit, so posted render tasks run renderFrame one at a time.
        frameSemaphore = new Semaphore(1);

        if (viewport == null) {
            float w = outputWidth;
            float h = outputHeight;
            // Width over height of the decoded video; for example, 1920x1080 gives 1.778.
            double r = videoPlayer.videoWidth * 1.0 / videoPlayer.videoHeight;
            // A quarter-turn shows the video with its sides swapped, so 1.778 becomes 0.5625.
            if (videoDegree % 180 != 0) {
                r = 1.0 / r;
            }
            //适应大小
            viewport = ScreenUtils.toRect(ScreenUtils.fitSize(w, h, targetResolution), (float) r);
        }
    }

    /**
     * 渲染每一帧边的视频数据
     */
    public static void renderFrame(EffectRenderer renderer, SurfaceTexture inputTexture) {
        // Latches the decoder's newest frame into outputTextureId, the texture that SurfaceTexture
        // was built on, so it becomes the frame sampled below.
        inputTexture.updateTexImage();
        // The frame's own time: the export loop may have decoded the next frame meanwhile.
        long frameTimeUs = renderer.renderedTimesUs.poll();
        synchronized (renderer.frameLock) {
            if (renderer.stickerView != null) {
                // Sticker update runs in parallel with the GL passes below.
                // It is posted to the view's own thread: only that one may change views on screen.
                renderer.stickerView.post(new FrameDispatchTask(renderer));
            }
            // Makes the encoder's EGL window surface and its context current on this thread before
            // any GL call.
            renderer.glRenderer.makeCurrent();
            inputTexture.getTransformMatrix(renderer.transformMatrix);
            // video
            {
                // Pass 1 draws the external texture with the SurfaceTexture's transform into a
                // buffer of the decoded size; that buffer's texture feeds the next pass.
                renderer.videoBuffer.bind(
                        renderer.videoPlayer.videoWidth, renderer.videoPlayer.videoHeight);
                GLES20.glViewport(0, 0, renderer.videoPlayer.videoWidth,
                        renderer.videoPlayer.videoHeight);

                renderer.externalTextureDrawer.draw(renderer.transformMatrix,
                        renderer.outputTextureId);
                renderer.videoBuffer.unbind();
            }

            int sourceTextureId = renderer.videoBuffer.getTextureId();

            // filter
            {
                // Pass 2 draws the video, rotated by the player's rotationMatrix, into the
                // viewport area of an output-size buffer.
                renderer.filterBuffer.bind(renderer.outputWidth, renderer.outputHeight);
                // viewport.y counts from the top, but GL's viewport origin is at the bottom-left,
                // so y is flipped. For example, with output height 1920, viewport y 420 and height
                // 1080, the result is 1920 - 420 - 1080 = 420.
                GLES20.glViewport(
                        (int) renderer.viewport.x, (int) (renderer.outputHeight - renderer.viewport.y - renderer.viewport.height),
                        (int) renderer.viewport.width, (int) renderer.viewport.height);
                //这里就是我们所说的视频大小可能跟目标的输出尺寸不同，视频最终的位置
                renderer.filterDrawer.draw(null, null, renderer.videoPlayer.rotationMatrix,
                        sourceTextureId, -1, true);
                renderer.filterBuffer.unbind();
                //有过滤的图片
                sourceTextureId = renderer.filterBuffer.getTextureId();
            }

            // effect
            {
                // Pass 3 runs only while an effect range covers this frame's time.
                EffectFilter filter = renderer.findEffectAt(frameTimeUs);
                if (filter != null) {
                    // The filter was sized to viewport in findEffectAt, so it draws at viewport
                    // size from the origin.
                    GLES20.glViewport(0, 0, (int) renderer.viewport.width, (int) renderer.viewport.height);
                    // Effects take time in seconds, so 1,500,000 us becomes 1.5.
                    filter.setTime(frameTimeUs / 1000f / 1000f);
                    sourceTextureId =
                            filter.onDraw(sourceTextureId, GlUtil.VERTEX_BUFFER,
                                    renderer.videoPlayer.textureBuffer);

                    // The effect output is redrawn over the full output size, so the next passes
                    // get an output-size texture either way.
                    renderer.stickerBuffer.bind(renderer.outputWidth, renderer.outputHeight);
                    GLES20.glViewport(0, 0, renderer.outputWidth, renderer.outputHeight);

                    renderer.filterDrawer.draw(null, null, null, sourceTextureId,
                            -1, true);
                    renderer.stickerBuffer.unbind();
                    //有着特效的图片
                    sourceTextureId = renderer.stickerBuffer.getTextureId();

                }
            }

            // overlay,最上层的界面
            {
                //锁定画布
                Canvas canvas = renderer.outputSurface.lockCanvas(null);
                // Clears the previous overlay to transparent before the views draw again.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // Maps the overlay's laid-out size to output pixels; a 540x960 layout drawn into a
                // 1080x1920 output scales by 2 on each axis.
                canvas.scale(renderer.outputWidth * 1f / renderer.overlayView.getWidth(),
                        renderer.outputHeight * 1f / renderer.overlayView.getHeight());
                ///把RelativeLayout 上的view 绘制到canvas 上
                renderer.overlayView.draw(canvas);
                //重新渲染
                renderer.outputSurface.unlockCanvasAndPost(canvas);

                // Latches the canvas just posted into inputTextureId, so the blend below uses this
                // frame's overlay.
                renderer.inputTexture.updateTexImage();

                // Pass 4 copies the current result with the default matrix into an output-size
                // buffer for the blend.
                renderer.overlayBuffer.bind(renderer.outputWidth, renderer.outputHeight);
                GLES20.glViewport(0, 0, renderer.outputWidth, renderer.outputHeight);

                renderer.filterDrawer.setClearColor(Color.WHITE);
                renderer.filterDrawer.draw(null, null,
                        GlUtil.DEFAULT_MATRIX,
                        sourceTextureId, -1, true);
                renderer.overlayBuffer.unbind();

                sourceTextureId = renderer.overlayBuffer.getTextureId();
            }

            // output
            {
                GLES20.glViewport(0, 0, renderer.outputWidth, renderer.outputHeight);
                // Blends the overlay texture over the video result at output size; swapBuffers
                // below hands what was drawn to the window surface.
                renderer.overlayBlender.blend(sourceTextureId, renderer.inputTextureId);
            }

            // A frame older than the last presented one is drawn but not swapped, so presented
            // timestamps never go backwards. eglPresentationTimeANDROID takes nanoseconds, so
            // 33,333 us is sent as 33,333,000.
            if (frameTimeUs >= renderer.lastPresentedTimeUs) {
                EGLExt.eglPresentationTimeANDROID(renderer.glRenderer.eglCore.eglDisplay,
                        renderer.glRenderer.eglSurface, frameTimeUs * 1000);
                renderer.lastPresentedTimeUs = frameTimeUs;
                // muxer is read under encoderLock; when it is null the frame is still swapped
                // without a signal.
                synchronized (renderer.encoderLock) {
                    if (renderer.muxer != null) {
                        renderer.muxer.videoEncoder.signalFrame();
                    }
                }
                renderer.glRenderer.swapBuffers();
            }
        }
    }

    /**
     * 寻找当前时间对应的特效
     */
    public final EffectFilter findEffectAt(long timeUs) {
        // Returns the filter of the first active entry whose half-open range [startTime, endTime)
        // holds timeUs, or null. With a range of 2,000,000 to 5,000,000 us, 4,999,999 matches and
        // 5,000,000 does not. Each filter name is created, initialised and sized to viewport once,
        // then reused from filterCache.
        for (EffectProgressInfo info : EffectProgressTracker.instance.getActiveProgress()) {
            if (info.startTime <= timeUs && timeUs < info.endTime) {
                if (!filterCache.containsKey(info.filterName)) {
                    EffectFilter newFilter = FilterFactory.createFilter(info.filterName);
                    newFilter.init();
                    newFilter.onOutputSizeChanged((int) viewport.width, (int) viewport.height);
                    filterCache.put(info.filterName, newFilter);
                }
                return filterCache.get(info.filterName);
            }
        }
        return null;
    }

    /**
     * 当视频渲染发现变化的时候
     */
    @Override
    public void onFrameAvailable(final SurfaceTexture texture) {
        // This callback does no GL work itself; the render is posted to the preview view's
        // handler.
        RenderSurfaceView videoGLView = videoPlayer.previewView;
        Runnable drawFormFrameTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits until the previous frame's render has finished.
                    frameSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An exception from a frame is logged, and the permit is released below in that
                // case too.
                try {
                    renderFrame(EffectRenderer.this, texture);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                frameSemaphore.release();
            }
        };
        // With no handler, nothing is posted and this frame is not drawn.
        if (videoGLView.handler != null) {
            videoGLView.handler.post(drawFormFrameTask);
        }
    }

    /**
     * Lets the decoder render only the frames inside the range, each stamped with its own time
     * from the range start; frames before the range (negative times) or past its end are skipped.
     */
    @Override
    public boolean onFrameDecoded(VideoDecoder decoder, ByteBuffer buffer,
                                  MediaCodec.BufferInfo bufferInfo) {
        // The time is taken relative to the range start. With startTimeUs at 2,000,000, a frame at
        // 2,040,000 us gets 40,000 and one at 1,960,000 gets -40,000.
        frameTimeUs = bufferInfo.presentationTimeUs - startTimeUs;
        boolean inRange = frameTimeUs >= 0 && bufferInfo.presentationTimeUs <= durationUs;
        if (inRange) {
            // Only frames that will reach the surface are queued, so renderFrame's poll pairs each
            // rendered frame with its own time.
            renderedTimesUs.add(frameTimeUs);
        }
        // The result becomes the render flag that the decoder passes to releaseOutputBuffer.
        return inRange;
    }

}
