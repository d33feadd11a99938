package app.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import log.Log2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers shared by the drawers and the effect filters: the full-screen quad, the identity
 * matrix, OES textures and shader programs.
 */
public class GlUtil {
    /**
     * The full-screen quad as a triangle strip, x and y per vertex.
     */
    public static final FloatBuffer VERTEX_BUFFER = createFloatBuffer(new float[]{
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Texture coordinates that match VERTEX_BUFFER.
     */
    public static final FloatBuffer TEXTURE_BUFFER = createFloatBuffer(new float[]{
            0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    /**
     * Used where no transform is wanted.
     */
    public static final float[] DEFAULT_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(DEFAULT_MATRIX, 0);
    }

    /**
     * GL reads vertex data straight from the buffer, so it must be direct and in native byte
     * order, at 4 bytes per float. The position is reset so reads start at the first value.
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * An external texture, the kind a SurfaceTexture streams decoded or canvas frames into.
     */
    public static int createOesTexture() {
        // The texture is created unbound, so its setup does not change the caller's binding.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // External textures take no mipmaps and only clamp-to-edge wrapping, which this setup
        // meets.
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures[0];
    }

    public static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Compiles and links the two shaders; 0 when either fails, with the GL log written out.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // 0 is never a valid GL name, so callers treat it as failure.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        // The status is read before the shaders are deleted. A program that failed to link is
        // deleted, so no half-built program is ever returned.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are no longer needed once the program is linked.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log2.error("link program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On failure the shader is deleted and 0 is returned, with the GL log written out.
        if (status[0] == 0) {
            Log2.error("compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Draws the quad with the program in use, feeding the two attributes from the buffers.
     */
    public static void drawQuad(int positionLocation, int textureCoordinateLocation,
                                FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // glVertexAttribPointer reads from the buffer's current position, which earlier reads may
        // have moved, so both positions are set back to 0.
        vertexBuffer.position(0);
        // Two floats per vertex, tightly packed. The strip of four vertices covers the whole quad.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays are turned off again so a later draw with another program does not read them.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
    }
}
