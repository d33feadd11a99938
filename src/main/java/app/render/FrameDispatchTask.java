package app.render;

/**
 * Pushes the renderer's current frame time to the sticker view off the GL thread.
 */
public class FrameDispatchTask implements Runnable {
    public final EffectRenderer renderer;

    public FrameDispatchTask(EffectRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The frame time runs from the range's start while the sticker paths hold the video's own
     * times, so the start is added back.
     */
    @Override
    public void run() {
        renderer.stickerView.updateAtTime(renderer.startTimeUs + renderer.frameTimeUs, true);
    }
}
