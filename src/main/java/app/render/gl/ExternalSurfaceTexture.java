package app.render.gl;

import android.graphics.SurfaceTexture;

/**
 * A SurfaceTexture that keeps the OES texture it streams into.
 */
public class ExternalSurfaceTexture extends SurfaceTexture {
    public int textureId;

    public ExternalSurfaceTexture(int textureId) {
        super(textureId);
        // Kept so the drawer can bind the same texture these frames stream into.
        this.textureId = textureId;
    }
}
