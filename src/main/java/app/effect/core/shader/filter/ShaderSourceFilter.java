package app.effect.core.shader.filter;

import android.opengl.GLES20;

import app.effect.core.shader.EffectFilter;

/**
 * A filter made from fragment shader source (the effects' shader files, and the built-in shader
 * effects): the GPUImage vertex shader, the frame as inputImageTexture, and the effect clock in
 * seconds as the iTime uniform.
 */
public class ShaderSourceFilter extends EffectFilter {
    /**
     * Filled by onInit. Until then setTime queues its write for whatever location this holds.
     */
    public int timeLocation;

    public ShaderSourceFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        timeLocation = GLES20.glGetUniformLocation(programId, "iTime");
    }

    /**
     * A time of 0 puts animated shaders back at their first frame.
     */
    @Override
    public void resetTime() {
        setTime(0f);
    }

    @Override
    public void setTime(float time) {
        setFloat(timeLocation, time);
    }
}
