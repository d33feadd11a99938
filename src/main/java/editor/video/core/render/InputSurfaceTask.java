/*
 * Builds the export's GL state on the thread that runs it and connects the decoder to the
 * renderer. It makes an EGL window surface on the encoder's input surface, then creates drawers,
 * four framebuffers, the overlay texture with its canvas surface, and the decoder's texture. It
 * then prepares the player, starts the decoder on that texture with the renderer as its listener
 * and seeks to the range start. Each return path counts down the latch, so a waiting caller is
 * released even when setup stops early.
 */
package editor.video.core.render;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.filter.GlUtil;
import app.render.EffectRenderer;
import app.render.gl.EglCore;
import app.render.gl.EglWindowSurface;
import app.render.gl.ExternalTextureDrawer;
import app.render.gl.FilterDrawer;
import app.render.gl.FrameBuffer;
import app.render.gl.OverlayBlender;

import java.util.concurrent.CountDownLatch;

public class InputSurfaceTask implements Runnable {

    public final EffectRenderer renderer;
    public final CountDownLatch latch;

    public InputSurfaceTask(EffectRenderer renderer, CountDownLatch latch) {
        this.renderer = renderer;
        this.latch = latch;
    }

    @Override
    public void run() {
        //输出surface
        try {
            renderer.glRenderer =
                    new EglWindowSurface(new EglCore(null, EglCore.FLAG_RECORDABLE),
                            renderer.muxer.videoEncoder.inputSurface,
                            false);
        } catch (Exception e) {
            e.printStackTrace();
            // Without the surface glRenderer stays null, which the waiting caller checks.
            latch.countDown();
            return;
        }
        renderer.glRenderer.makeCurrent();
        renderer.filterDrawer = new FilterDrawer();
        renderer.filterDrawer.setClearColor(Color.BLACK);
        renderer.externalTextureDrawer = new ExternalTextureDrawer();

        renderer.inputTextureId = GlUtil.createOesTexture();
        renderer.inputTexture = new SurfaceTexture(renderer.inputTextureId);
        // Sized to the output so that the overlay canvas matches the output pixels.
        renderer.inputTexture.setDefaultBufferSize(renderer.outputWidth, renderer.outputHeight);

        renderer.outputSurface = new Surface(renderer.inputTexture);

        renderer.videoBuffer = new FrameBuffer();
        renderer.filterBuffer = new FrameBuffer();
        renderer.stickerBuffer = new FrameBuffer();
        renderer.overlayBuffer = new FrameBuffer();
        renderer.overlayBlender = new OverlayBlender();

        renderer.outputTextureId = GlUtil.createOesTexture();
        try {
            if (renderer.videoPlayer!=null)
                renderer.videoPlayer.prepare();
        } catch (NullPointerException e) {
            // A NullPointerException from prepare ends setup with the decoder not started.
            latch.countDown();
            return;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (renderer.videoPlayer != null && renderer.videoPlayer.decoder != null) {
            // The renderer filters decoded frames and also receives the frame-available callbacks
            // that post renderFrame.
            renderer.videoPlayer.decoder.frameListener = renderer;
            renderer.videoPlayer.decoder.startDecoder(renderer.outputTextureId, renderer);

            // Decoding resumes at the sync frame before startTimeUs; earlier frames get negative
            // times and are not rendered.
            renderer.videoPlayer.decoder.seekTo(renderer.startTimeUs);
        }
        latch.countDown();
    }
}
