/*
 * Runs two shader programs in sequence as a FilterGroup, set up as a separable pass. The first
 * program gets a horizontal texel step and the second a vertical one, each as a fraction of the
 * output size. applyTexelOffsets writes those uniforms and is run again after init and after every
 * output size change.
 */
package app.shader.filter;

import android.opengl.GLES20;

import app.effect.core.shader.EffectFilter;
import app.effect.core.shader.FilterGroup;

public class DualPassFilter extends FilterGroup {
    public DualPassFilter(String firstPassVertexShader, String firstPassFragmentShader, String secondPassVertexShader, String secondPassFragmentShader) {
        super(null);
        EffectFilter first = new EffectFilter(firstPassVertexShader, firstPassFragmentShader);
        addFilter(first);
        EffectFilter second = new EffectFilter(secondPassVertexShader, secondPassFragmentShader);
        addFilter(second);
    }

    /**
     * Pixels between taps across; a subclass such as BlurFilter sets its own spread.
     */
    public float computeOffsetX() {
        return 1f;
    }

    /**
     * Vertical spread in pixels for the second pass; 1 by default.
     */
    public float computeOffsetY() {
        return 1f;
    }

    /**
     * Relies on the two filters added by the constructor sitting at index 0 and 1. With an offset
     * of 1 and an output width of 720, the first pass gets texelWidthOffset 1/720 ≈ 0.00139 and
     * texelHeightOffset 0.
     */
    public void applyTexelOffsets() {
        float offsetX = computeOffsetX();
        EffectFilter firstFilter = filters.get(0);
        int texelWidthOffsetLocation = GLES20.glGetUniformLocation(firstFilter.programId, "texelWidthOffset");
        int texelHeightOffsetLocation = GLES20.glGetUniformLocation(firstFilter.programId, "texelHeightOffset");
        firstFilter.setFloat(texelWidthOffsetLocation, offsetX / outputWidth);
        firstFilter.setFloat(texelHeightOffsetLocation, 0.f);

        float offsetY = computeOffsetY();
        EffectFilter secondFilter = filters.get(1);
        texelWidthOffsetLocation = GLES20.glGetUniformLocation(secondFilter.programId, "texelWidthOffset");
        texelHeightOffsetLocation = GLES20.glGetUniformLocation(secondFilter.programId, "texelHeightOffset");
        secondFilter.setFloat(texelWidthOffsetLocation, 0.f);
        secondFilter.setFloat(texelHeightOffsetLocation, offsetY / outputHeight);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Runs after super.onInit so both program ids are valid when their uniforms are looked up.
        applyTexelOffsets();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The offsets are divided by the output size, so they must be recomputed whenever it
        // changes.
        applyTexelOffsets();
    }

    @Override
    public void setTime(float time) {
        super.setTime(time);
    }
}
