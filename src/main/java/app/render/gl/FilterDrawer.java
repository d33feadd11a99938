package app.render.gl;

import android.graphics.Color;
import android.opengl.GLES20;

import app.filter.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture through a model matrix into the bound target (a framebuffer or the window
 * surface).
 */
public class FilterDrawer {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 modelMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = modelMatrix * position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * -1 means "no program yet", and draw() checks it to build one lazily.
     */
    public int programId = -1;
    public int positionLocation;
    public int textureCoordinateLocation;
    public int modelMatrixLocation;
    public float[] clearColor = {0f, 0f, 0f, 1f};

    /**
     * Uses the given program, or builds the drawer's own when it is -1; draw() does that on first
     * use when nobody called init.
     */
    public void init(int program) {
        // A passed-in program is reused, not built. The locations are still looked up by name, so
        // it must declare position, inputTextureCoordinate and modelMatrix.
        programId = program != -1 ? program : GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        modelMatrixLocation = GLES20.glGetUniformLocation(programId, "modelMatrix");
    }

    public void setClearColor(int color) {
        // Channels map from 0..255 to 0..1. Example: 0x80FF0000 gives {1, 0, 0, 0.502}.
        clearColor = new float[]{Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f};
    }

    /**
     * Null buffers mean the full quad, a null matrix the identity; frameBuffer -1 draws into the
     * bound target, and clear first fills it with the clear colour.
     */
    public void draw(FloatBuffer vertexBuffer, FloatBuffer textureBuffer, float[] modelMatrix,
                     int textureId, int frameBuffer, boolean clear) {
        if (programId == -1) {
            init(-1);
        }
        // With -1 the current binding is kept. A framebuffer bound here is never unbound
        // afterwards, so later draws also go into it.
        if (frameBuffer != -1) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        }
        if (clear) {
            GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false,
                modelMatrix != null ? modelMatrix : GlUtil.DEFAULT_MATRIX, 0);
        // A caller buffer replaces only its own half; the other half still falls back to the
        // shared quad.
        GlUtil.drawQuad(positionLocation, textureCoordinateLocation,
                vertexBuffer != null ? vertexBuffer : GlUtil.VERTEX_BUFFER,
                textureBuffer != null ? textureBuffer : GlUtil.TEXTURE_BUFFER);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
