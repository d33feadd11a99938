/*
 * Shows decoded video on a SurfaceView and does all GL work on one thread of its own, started by
 * the constructor, whose looper runs the RenderHandler. Surface callbacks and the public methods
 * only post messages. MSG_INIT makes the EGL context and window surface and, the first time, the
 * drawers, frame buffers and OES texture, and starts the decoder; MSG_RENDER_WITH_OES draws a new
 * frame; MSG_RENDER redraws or rebuilds the window surface; MSG_SURFACE_DESTROY and MSG_RELEASE
 * tear things down. Each frame is drawn from the OES texture into a video-sized buffer, then into
 * a view-sized one with the rotation matrix, optionally through an effect, and then to the window.
 * The renderer must be a VideoPlayer, which holds the GL objects the handler builds and uses.
 */
package video.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.effect.core.shader.EffectFilter;
import app.filter.GlUtil;
import app.render.gl.EglCore;
import app.render.gl.EglWindowSurface;
import app.render.gl.ExternalTextureDrawer;
import app.render.gl.FilterDrawer;
import app.render.gl.FrameBuffer;

import log.Log2;

import java.lang.ref.WeakReference;

public class RenderSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Created on the render thread in run and set back to null when its looper quits. Every poster
     * checks it, so messages sent before the thread is ready or after release are dropped.
     */
    public RenderHandler handler;
    public Renderer renderer;
    public RenderSurfaceView(Context context) {
        super(context, null, 0);
        getHolder().addCallback(this);
        // The thread runs run below, which owns the looper for the whole life of the GL work.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * The context exists only after MSG_INIT has been handled on the render thread.
     */
    public EglCore getGLCore(){
        return handler.eglCore;
    }

    /**
     * Posts the init; the EGL objects are built later on the render thread, not during this call.
     */
    public void prepare(){
        if (handler != null){
            handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_INIT));
        }
    }

    public void releaseGl(){
        if (handler != null){
            handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_RELEASE));
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Every size or format change posts MSG_RENDER, which rebuilds the EGL window surface if the
     * holder now gives a different Surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_RENDER));
        }
    }

    /**
     * Only the window surface is released. The EGL context and the GL objects stay, so a new
     * surface can be used again through MSG_RENDER.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_SURFACE_DESTROY));
        }
    }


    /**
     * The SurfaceTexture travels in msg.obj, so the render thread updates it there.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_RENDER_WITH_OES, surfaceTexture));
        }
    }

    /**
     * All its fields are used only on the render thread, so the GL context stays current on one
     * thread.
     */
    public class RenderHandler extends Handler{
        public static final int MSG_INIT = 0;
        public static final int MSG_SURFACE_DESTROY = 1;
        public static final int MSG_RELEASE = 2;
        public static final int MSG_RENDER = 3;
        public static final int MSG_RENDER_WITH_OES = 4;
        public EglCore eglCore;
        public EglWindowSurface eglSurface;
        public SurfaceTexture surfaceTexture;
        /**
         * Weak, so the handler does not keep the view alive; each message that needs the view
         * checks it for null.
         */
        public WeakReference<RenderSurfaceView> viewRef;

        public RenderHandler(RenderSurfaceView view) {
            this.viewRef = new WeakReference<>(view);
        }



        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    RenderSurfaceView surfaceView = viewRef.get();
                    if (surfaceView == null) {
                        Log2.error("create gl context fail because surfaceView weak ref is null");
                    } else {
                        if (eglCore == null) {
                            // The context is made once and kept across surface changes; only the
                            // window surface is rebuilt.
                            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                        }
                        // 创建EGLSurface
                        try {
                            eglSurface = new EglWindowSurface(eglCore, surfaceView.getHolder().getSurface(), false);
                        } catch (Exception e) {
                            // Without a window surface there is nothing to make current, so
                            // initialisation stops here and a later MSG_RENDER runs it again.
                            break;
                        }
                        // The context must be current on this thread before any GL object below is
                        // created.
                        eglSurface.makeCurrent();
                        // 首次初始化绘制对象、创建OES纹理并启动视频解码
                        VideoPlayer renderer = (VideoPlayer) surfaceView.renderer;
                        // filterDrawer doubles as the first-time marker, so a later init after a
                        // surface change reuses the texture and drawers and does not start a
                        // second decoder.
                        if (renderer.filterDrawer == null) {
                            renderer.filterDrawer = new FilterDrawer();
                            renderer.filterDrawer.init(-1);
                            renderer.oesDrawer = new ExternalTextureDrawer();
                            renderer.oesFrameBuffer = new FrameBuffer();
                            renderer.outputFrameBuffer = new FrameBuffer();
                            renderer.oesTextureId = GlUtil.createOesTexture();
                            try {
                                // 等待播放器准备完成
                                while (renderer.preparedTime == 0L) {
                                    Thread.sleep(10L);
                                }
                                // The decoder writes frames into the OES texture created above;
                                // setVideoInfo then passes its format to the preview view.
                                renderer.decoder.startDecoder(renderer.oesTextureId, renderer);
                                renderer.previewView.setVideoInfo(renderer.decoder.format);
                                renderer.onDecoderReady();
                            } catch (Exception e) {
                                Log2.error("Can't find a decoder for this video");
                            }
                        }
                    }
                    break;

                case MSG_RENDER_WITH_OES:
                    // 视频每一帧处理
                    drawFrame((SurfaceTexture) msg.obj);
                    break;
                case MSG_RENDER:
                    RenderSurfaceView view = viewRef.get();
                    if (view == null) {
                        Log2.error("create gl context fail because surfaceView weak ref is null");
                    } else {
                        // With the same Surface as before, the last frame is drawn again with the
                        // stored SurfaceTexture.
                        if (eglSurface != null && eglSurface.surface == view.getHolder().getSurface()) {
                            drawFrame(null);
                        } else {
                            // Surface不一致时重新生成对应的EGLSurface
                            if (eglSurface != null) {
                                // An EGL surface bound to an old Surface is released before a new
                                // one is made.
                                eglSurface.release();
                                eglSurface = null;
                            }
                            // An init that stopped for want of a surface runs again with this one.
                            if (eglCore != null && ((VideoPlayer) view.renderer).filterDrawer == null) {
                                sendMessage(obtainMessage(MSG_INIT));
                                break;
                            }
                            // 创建EGLSurface
                            try {
                                eglSurface = new EglWindowSurface(eglCore, view.getHolder().getSurface(), false);
                            } catch (Exception e) {
                                releaseSurface();
                                break;
                            }
                        }
                        drawFrame(null);
                    }

                    break;
                case MSG_SURFACE_DESTROY:
                    releaseSurface();
                    break;
                case MSG_RELEASE:
                    // Releases the window surface before the context, then quits the looper so run
                    // returns and clears the handler.
                    releaseSurface();
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
            }


        }


        /**
         * Draws with the given SurfaceTexture, or with the stored one when given null, as
         * MSG_RENDER does; the first non-null texture is kept for such redraws. It returns without
         * drawing while there is no window surface or no texture yet.
         */
        public final void drawFrame(SurfaceTexture surfaceTexture) {
            if (eglSurface == null || (this.surfaceTexture == null && surfaceTexture == null)) {
                return;
            }
            RenderSurfaceView view = viewRef.get();
            if (view == null || view.renderer == null) {
                return;
            }
            // 更新视频数据
            if (this.surfaceTexture == null) {
                this.surfaceTexture = surfaceTexture;
            }
            if (surfaceTexture == null) {
                surfaceTexture = this.surfaceTexture;
            }

            eglSurface.makeCurrent();
            // 设置视窗大小
            GLES20.glViewport(0, 0, view.getWidth(), view.getHeight());

            VideoPlayer renderer = (VideoPlayer) view.renderer;
            try {
                // Latches the latest decoded frame into the OES texture and gets its transform. An
                // error is printed and drawing goes on with the previous matrix.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(renderer.transformMatrix);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int textureId = renderer.oesTextureId;
            int width = renderer.previewView.getWidth();
            int height = renderer.previewView.getHeight();
            try {
                // OES纹理先绘制到视频尺寸的帧缓冲
                renderer.oesFrameBuffer.bind(renderer.videoWidth, renderer.videoHeight);
                GLES20.glViewport(0, 0, renderer.videoWidth, renderer.videoHeight);
                renderer.oesDrawer.draw(renderer.transformMatrix, textureId);
                renderer.oesFrameBuffer.unbind();
                // The colour texture the first pass drew into becomes the input of the second
                // pass.
                int frameTexture = renderer.oesFrameBuffer.getTextureId();
                // 再绘制到视窗尺寸的帧缓冲
                renderer.outputFrameBuffer.bind(width, height);
                GLES20.glViewport(0, 0, width, height);
                renderer.filterDrawer.draw(null, null, renderer.rotationMatrix, frameTexture, -1, true);
                renderer.outputFrameBuffer.unbind();
                int outputTexture = renderer.outputFrameBuffer.getTextureId();
                if (renderer.effectEnabled) {
                    EffectFilter effect;
                    if (renderer.currentEffect != null) {
                        // Effects get the decoder's presentation time in seconds: 2,500,000
                        // microseconds gives 2.5.
                        renderer.currentEffect.setTime(renderer.decoder.presentationTimeUs / 1000.0F / 1000.0F);
                        effect = renderer.currentEffect;
                    } else {
                        // The default effect is set up once, lazily, with the output size at that
                        // first frame.
                        if (!renderer.defaultEffectReady) {
                            renderer.defaultEffect.init();
                            renderer.defaultEffect.onOutputSizeChanged(width, height);
                            renderer.defaultEffectReady = true;
                        }
                        effect = renderer.defaultEffect;
                    }
                    outputTexture = effect.onDraw(outputTexture, GlUtil.VERTEX_BUFFER, renderer.textureBuffer);
                }
                // Final pass of the chosen texture after the output buffer is unbound, with no
                // rotation matrix, since the rotation was applied in the second pass.
                renderer.filterDrawer.draw(null, null, null, outputTexture, -1, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Swaps even when a pass threw, so the window still gets a frame.
            eglSurface.swapBuffers();
        }

        public final void releaseSurface() {

            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
        }
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The format of the video being shown, handed over once its decoder has started.
     */
    public MediaFormat videoInfo;

    public void setVideoInfo(MediaFormat videoInfo) {
        this.videoInfo = videoInfo;
    }

    public interface Renderer {
    }

    /**
     * Looper.prepare must come before the handler is made, so that the handler binds to this
     * thread. loop blocks until MSG_RELEASE quits it; the handler is then cleared so later posts
     * are dropped.
     */
    @Override
    public void run() {
        Looper.prepare();
        this.handler = new RenderHandler(this);
        Looper.loop();
        this.handler = null;
    }
}
