package app.effect.core.shader;

import android.opengl.GLES20;

import app.shader.filter.KernelBaseFilter;

/**
 * Uploads a 3x3 kernel to a KernelBaseFilter's convolution uniform; queued with runOnDraw so it
 * runs on the GL thread.
 */
public class SetKernelTask implements Runnable {
    /**
     * Held but not read by run.
     */
    public final KernelBaseFilter filter;
    public final int location;
    public final float[] kernel;

    public SetKernelTask(KernelBaseFilter filter, int location, float[] kernel) {
        this.filter = filter;
        this.location = location;
        this.kernel = kernel;
    }

    @Override
    public void run() {
        // One 3x3 matrix, not transposed, so kernel needs nine values from index 0, column after
        // column.
        GLES20.glUniformMatrix3fv(location, 1, false, kernel, 0);
    }
}
