/*
 * Runs a 3x3 convolution over the input texture as an EffectFilter. The vertex shader computes the
 * eight neighbour coordinates one texel apart, and the fragment shader weights the nine samples by
 * the kernel matrix and keeps the centre pixel's alpha. onInit looks up the uniform locations and
 * queues the kernel upload through runOnDraw. onOutputSizeChanged sets the texel step from the
 * output size, so both must have run before the filter samples the right neighbours.
 */
package app.shader.filter;

import android.opengl.GLES20;

import app.effect.core.shader.EffectFilter;
import app.effect.core.shader.SetKernelTask;

/**
 * 3x3 convolution: each pixel becomes its neighbourhood weighted by kernel, a row-major 3x3
 * matrix whose uniform location is kept in kernelLocation. Starts as the identity kernel.
 */
public class KernelBaseFilter extends EffectFilter {
    /**
     * Neighbours are computed per vertex, not per pixel. "top" adds texelHeight, so it is the
     * sample with the larger t coordinate, one texel row away.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform highp float texelWidth;\n"
            + "uniform highp float texelHeight;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 leftTextureCoordinate;\n"
            + "varying vec2 rightTextureCoordinate;\n"
            + "varying vec2 topTextureCoordinate;\n"
            + "varying vec2 topLeftTextureCoordinate;\n"
            + "varying vec2 topRightTextureCoordinate;\n"
            + "varying vec2 bottomTextureCoordinate;\n"
            + "varying vec2 bottomLeftTextureCoordinate;\n"
            + "varying vec2 bottomRightTextureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    vec2 widthStep = vec2(texelWidth, 0.0);\n"
            + "    vec2 heightStep = vec2(0.0, texelHeight);\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    leftTextureCoordinate = textureCoordinate - widthStep;\n"
            + "    rightTextureCoordinate = textureCoordinate + widthStep;\n"
            + "    topTextureCoordinate = textureCoordinate + heightStep;\n"
            + "    topLeftTextureCoordinate = topTextureCoordinate - widthStep;\n"
            + "    topRightTextureCoordinate = topTextureCoordinate + widthStep;\n"
            + "    bottomTextureCoordinate = textureCoordinate - heightStep;\n"
            + "    bottomLeftTextureCoordinate = bottomTextureCoordinate - widthStep;\n"
            + "    bottomRightTextureCoordinate = bottomTextureCoordinate + widthStep;\n"
            + "}\n";
    /**
     * Only the rgb channels are convolved, and the weights are not normalised, so a kernel whose
     * weights sum to 2 doubles the brightness.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform mediump mat3 convolutionMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 leftTextureCoordinate;\n"
            + "varying vec2 rightTextureCoordinate;\n"
            + "varying vec2 topTextureCoordinate;\n"
            + "varying vec2 topLeftTextureCoordinate;\n"
            + "varying vec2 topRightTextureCoordinate;\n"
            + "varying vec2 bottomTextureCoordinate;\n"
            + "varying vec2 bottomLeftTextureCoordinate;\n"
            + "varying vec2 bottomRightTextureCoordinate;\n"
            + "void main() {\n"
            + "    vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n"
            // the matrix arrives row-major and untransposed, so [i] is row i of the kernel
            + "    vec3 result = texture2D(inputImageTexture, topLeftTextureCoordinate).rgb * convolutionMatrix[0][0]\n"
            + "        + texture2D(inputImageTexture, topTextureCoordinate).rgb * convolutionMatrix[0][1]\n"
            + "        + texture2D(inputImageTexture, topRightTextureCoordinate).rgb * convolutionMatrix[0][2]\n"
            + "        + texture2D(inputImageTexture, leftTextureCoordinate).rgb * convolutionMatrix[1][0]\n"
            + "        + centerColor.rgb * convolutionMatrix[1][1]\n"
            + "        + texture2D(inputImageTexture, rightTextureCoordinate).rgb * convolutionMatrix[1][2]\n"
            + "        + texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb * convolutionMatrix[2][0]\n"
            + "        + texture2D(inputImageTexture, bottomTextureCoordinate).rgb * convolutionMatrix[2][1]\n"
            + "        + texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb * convolutionMatrix[2][2];\n"
            + "    gl_FragColor = vec4(result, centerColor.a);\n"
            + "}\n";

    /**
     * A row-major 3x3 matrix in which index 4 is the centre, so this identity kernel copies the
     * input. Index 0 weights the top-left sample and index 8 the bottom-right one.
     */
    public float[] kernel = {0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f};
    /**
     * These uniform locations are valid only after onInit has run.
     */
    public int kernelLocation;
    public int texelWidthLocation;
    public int texelHeightLocation;

    public KernelBaseFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        kernelLocation = GLES20.glGetUniformLocation(programId, "convolutionMatrix");
        texelWidthLocation = GLES20.glGetUniformLocation(programId, "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(programId, "texelHeight");
        // Queued with runOnDraw instead of uploaded here. The task is given the kernel array and
        // the kernelLocation just looked up.
        runOnDraw(new SetKernelTask(this, kernelLocation, kernel));
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The step is one texel in normalised coordinates: a 720 px wide output gives 1/720, about
        // 0.00139. A width or height of 0 gives Infinity, since float division does not throw.
        setFloat(texelWidthLocation, 1f / width);
        setFloat(texelHeightLocation, 1f / height);
    }
}
