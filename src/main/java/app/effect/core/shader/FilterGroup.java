/*
 * Chains EffectFilters into one filter. The group compiles no program and uses no framebuffer of
 * its own, so it only passes init, size, time, draw and release to its list, in list order.
 */
package app.effect.core.shader;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters in order, each drawing the previous one's output; the last output is the
 * group's. Size, time and release go to every filter.
 */
public class FilterGroup extends EffectFilter {
    public List<EffectFilter> filters;

    public FilterGroup(List<EffectFilter> filters) {
        // A null list becomes an empty one, so the group then hands its input texture straight
        // back from onDraw.
        this.filters = filters != null ? filters : new ArrayList<EffectFilter>();
    }

    public void addFilter(EffectFilter filter) {
        filters.add(filter);
    }

    @Override
    public void onInit() {
        // super.onInit is not called, so the group's own programId stays 0.
        for (EffectFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (EffectFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void setTime(float time) {
        for (EffectFilter filter : filters) {
            filter.setTime(time);
        }
    }

    @Override
    public void resetTime() {
        for (EffectFilter filter : filters) {
            filter.resetTime();
        }
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        for (EffectFilter filter : filters) {
            // Each child returns its own framebuffer texture, or its input unchanged while not yet
            // initialized.
            textureId = filter.onDraw(textureId, cubeBuffer, textureBuffer);
        }
        return textureId;
    }

    @Override
    public void release() {
        // Only the children hold GL objects, so this clears the flag without calling
        // super.release.
        initialized = false;
        for (EffectFilter filter : filters) {
            filter.release();
        }
    }
}
