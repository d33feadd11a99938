/*
 * Kernel effect that switches the 3x3 convolution kernel every 0.2 seconds of time. It alternates
 * between an identity kernel, where only the centre weight is 1, and an edge kernel.
 */
package app.shader.filter;

import android.opengl.GLES20;

import app.effect.core.shader.SetKernelTask;

public class WeirdFilter extends KernelBaseFilter {

    @Override
    public void onInit() {
        super.onInit();
        GLES20.glGetUniformLocation(programId, "iTime");
    }

    @Override
    public void resetTime() {
        setTime(0.f);
    }

    @Override
    public void setTime(float time) {

        // A new array is built on every call, so a SetKernelTask queued earlier keeps its own
        // values.
        float[] kernel = new float[9];

        // Time 0.5 gives 0.5 % 0.4 = 0.1, below 0.2, so the identity kernel is used. Time 0.3
        // gives the edge kernel, with -1, -2, -1 at indices 0, 3, 6 and 1, 2, 1 at indices 2, 5,
        // 8.
        if(time%0.4 < 0.2){
            kernel[0] = 0f;
            kernel[1] = 0f;
            kernel[2] = 0f;
            kernel[3] = 0f;
            kernel[4] = 1f;
            kernel[5] = 0f;
            kernel[6] = 0f;
            kernel[7] = 0f;
            kernel[8] = 0f;
            this.kernel = kernel;

            // Both this.kernel and the queued task get the new array; the upload is deferred
            // through runOnDraw instead of being done here.
            SetKernelTask task = new SetKernelTask(this, kernelLocation, kernel);
            runOnDraw(task);
        }else {
            kernel[0] = -1f;
            kernel[1] = 0f;
            kernel[2] = 1f;
            kernel[3] = -2f;
            kernel[4] = 0f;
            kernel[5] = 2f;
            kernel[6] = -1f;
            kernel[7] = 0f;
            kernel[8] = 1f;
            this.kernel = kernel;

            SetKernelTask task = new SetKernelTask(this, kernelLocation, kernel);
            runOnDraw(task);
        }
    }

}
