/*
 * Composites a 2D base texture and an external OES overlay texture into whatever framebuffer is
 * bound, doing premultiplied source-over blending in the fragment shader. The constructor compiles
 * the program and looks up its attribute and uniform locations, which needs a GL context current
 * on the calling thread. blend then binds the two textures to units 0 and 1 and draws a quad from
 * GlUtil's shared vertex and texture buffers.
 */
package app.render.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.effect.core.shader.EffectFilter;
import app.filter.GlUtil;

/**
 * Draws the base 2D texture with the canvas-drawn overlay (an OES texture, premultiplied alpha)
 * over it, into the current surface.
 */
public class OverlayBlender {
    /**
     * Source-over for premultiplied colour: an overlay of (0.5, 0, 0, 0.5) on an opaque blue base
     * (0, 0, 1, 1) gives (0.5, 0, 0.5, 1), and where the overlay alpha is 0 the base passes
     * through unchanged.
     */
    public static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform samplerExternalOES overlayTexture;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            // canvas rows run top-down, GL rows bottom-up
            + "    vec4 overlay = texture2D(overlayTexture,\n"
            + "            vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n"
            + "    gl_FragColor = overlay + base * (1.0 - overlay.a);\n"
            + "}\n";

    /**
     * The constructor sets the program and its locations once, and blend reuses them on every
     * call.
     */
    public int programId;
    public int positionLocation;
    public int textureCoordinateLocation;
    public int baseLocation;
    public int overlayLocation;

    public OverlayBlender() {
        programId = GlUtil.createProgram(EffectFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        baseLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        overlayLocation = GLES20.glGetUniformLocation(programId, "overlayTexture");
    }

    public void blend(int baseTextureId, int overlayTextureId) {
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTextureId);
        GLES20.glUniform1i(baseLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, overlayTextureId);
        GLES20.glUniform1i(overlayLocation, 1);
        GlUtil.drawQuad(positionLocation, textureCoordinateLocation,
                GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        // Unbinds the overlay from unit 1 and leaves unit 0 active, so later texture binds in
        // other code go to unit 0 and do not meet the overlay's binding.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
