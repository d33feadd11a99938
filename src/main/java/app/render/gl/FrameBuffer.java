package app.render.gl;

import android.opengl.GLES20;

import app.filter.GlUtil;

/**
 * An offscreen framebuffer with a 2D colour texture, made on the first bind and remade when the
 * size changes.
 */
public class FrameBuffer {
    public int frameBufferId = -1;
    public int textureId = -1;
    public int width;
    public int height;

    public void bind(int width, int height) {
        // The same size reuses the existing objects. Any size change deletes and rebuilds both, so
        // earlier texture ids become invalid.
        if (frameBufferId == -1 || width != this.width || height != this.height) {
            release();
            this.width = width;
            this.height = height;
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Null data only allocates storage, and the contents stay undefined until something is
            // drawn.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GlUtil.setTextureParameters(GLES20.GL_TEXTURE_2D);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        // textureId is valid only while frameBufferId is not -1, so both are freed and reset
        // together.
        if (frameBufferId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            frameBufferId = -1;
            textureId = -1;
        }
    }
}
