package app.effect.core.shader;

import android.opengl.GLES20;

import app.filter.GlUtil;
import app.render.gl.FrameBuffer;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A GL effect in the GPUImage manner: one shader program drawn over the input texture into the
 * filter's own framebuffer, whose texture onDraw returns. Uniform changes are queued with
 * runOnDraw and applied on the GL thread at the next draw. Without shaders it passes the image
 * through. Subclasses that animate override setTime (seconds).
 */
public class EffectFilter {
    /**
     * The GPUImage attribute and uniform names; onInit looks up exactly these, so shaders passed
     * in must declare them.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * Filled from any thread by runOnDraw and drained on the GL thread by onDraw, always under its
     * own lock.
     */
    public final LinkedList<Runnable> pendingDraws = new LinkedList<>();
    public final String vertexShader;
    public final String fragmentShader;
    /**
     * The filter's own target; the texture onDraw returns belongs to it and is overwritten by the
     * next draw.
     */
    public final FrameBuffer frameBuffer = new FrameBuffer();
    public int programId;
    public int positionLocation;
    public int textureCoordinateLocation;
    public int inputImageTextureLocation;
    public int outputWidth;
    public int outputHeight;
    /**
     * Set only after onInit completes and cleared by release; while false, onDraw passes the input
     * through.
     */
    public boolean initialized;

    public EffectFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public EffectFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the GL objects; runs on the GL thread with a context current.
     */
    public void init() {
        onInit();
        initialized = true;
    }

    /**
     * Subclasses that add uniforms call this first, so programId is set before they look them up.
     */
    public void onInit() {
        programId = GlUtil.createProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Sets the effect's clock in seconds; a still filter ignores it.
     */
    public void setTime(float time) {
    }

    public void resetTime() {
    }

    /**
     * Draws the texture through the program at the output size and returns the result texture;
     * before init it returns the input unchanged.
     */
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!initialized) {
            return textureId;
        }
        // Binding first makes the viewport and the draw apply to this filter's target at the
        // current output size.
        frameBuffer.bind(outputWidth, outputHeight);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        // Queued uniform writes go to the program in use, so it must be this one before they run.
        GLES20.glUseProgram(programId);
        runPendingOnDrawTasks();
        // Unit 0 is bound here and given to the sampler below; both must name the same unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputImageTextureLocation, 0);
        GlUtil.drawQuad(positionLocation, textureCoordinateLocation, cubeBuffer, textureBuffer);
        // Unbinding leaves no texture bound on unit 0 for the next filter or drawer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        frameBuffer.unbind();
        return frameBuffer.getTextureId();
    }

    public void release() {
        // Cleared first so any later onDraw passes the input through instead of using the deleted
        // program.
        initialized = false;
        GLES20.glDeleteProgram(programId);
        frameBuffer.release();
    }

    public void runOnDraw(Runnable runnable) {
        synchronized (pendingDraws) {
            pendingDraws.addLast(runnable);
        }
    }

    public void runPendingOnDrawTasks() {
        // Tasks run in the order queued; one queued from another thread waits until the drain
        // ends.
        synchronized (pendingDraws) {
            while (!pendingDraws.isEmpty()) {
                pendingDraws.removeFirst().run();
            }
        }
    }

    /**
     * The location and value are fixed when queued. The write happens at the next onDraw, after
     * its program is in use.
     */
    public void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }
}
