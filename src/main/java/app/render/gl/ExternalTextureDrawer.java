package app.render.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.filter.GlUtil;

/**
 * Draws an OES texture (a decoded or canvas frame) through its SurfaceTexture transform matrix
 * into the bound target, after clearing it with clearColor.
 */
public class ExternalTextureDrawer {
    /**
     * The SurfaceTexture transform is applied per vertex, so the quad's 0..1 coordinates land on
     * the valid, correctly oriented part of the frame.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n"
            + "}\n";
    /**
     * An OES texture can only be sampled through samplerExternalOES, and that sampler needs this
     * extension line first.
     */
    public static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * The program the latest drawer built, -1 when none; the exports delete it when they finish.
     */
    public static int program = -1;

    public float[] clearColor = {0f, 0f, 0f, 1f};
    public int programId;
    public int positionLocation;
    public int textureCoordinateLocation;
    public int textureMatrixLocation;

    /**
     * Builds its program in the context current on the calling thread.
     */
    public ExternalTextureDrawer() {
        programId = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // Every new drawer overwrites this, so only the latest drawer's program is reachable
        // through it.
        program = programId;
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureMatrixLocation = GLES20.glGetUniformLocation(programId, "textureMatrix");
    }

    public void draw(float[] textureMatrix, int textureId) {
        // Each draw clears the whole bound target first, so nothing drawn earlier survives.
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Transpose must be false in GLES 2.0; the matrix is used column-major, as SurfaceTexture
        // returns it.
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0);
        GlUtil.drawQuad(positionLocation, textureCoordinateLocation,
                GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
