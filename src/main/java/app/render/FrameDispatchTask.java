package app.render;

/**
 * Pushes the renderer's current frame time to the sticker view off the GL thread.
 */
public class FrameDispatchTask implements Runnable {
    public final EffectRenderer renderer;

    public FrameDispatchTask(EffectRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.stickerView.updateAtTime(renderer.frameTimeUs, true);
    }
}
