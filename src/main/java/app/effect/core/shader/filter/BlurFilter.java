/*
 * Gives DualPassFilter the same nine-tap shader pair for both passes, and supplies the step
 * between neighbouring taps through computeOffsetX and computeOffsetY. The vertex shader works out
 * all nine sample coordinates, so the fragment shader only samples and weights them.
 */
package app.effect.core.shader.filter;

import app.shader.filter.DualPassFilter;

/**
 * Gaussian blur in two passes, across then down, nine taps each. The taps are spaced so that
 * they reach blurSize pixels to either side.
 */
public class BlurFilter extends DualPassFilter {
    /**
     * Tap i lies (i - 4) steps along stepOffset, so taps 0 to 8 span -4 to +4 steps around the
     * pixel, with tap 4 on the pixel itself.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform float texelWidthOffset;\n"
            + "uniform float texelHeightOffset;\n"
            + "varying vec2 blurCoordinates[9];\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    vec2 stepOffset = vec2(texelWidthOffset, texelHeightOffset);\n"
            + "    for (int i = 0; i < 9; i++) {\n"
            + "        blurCoordinates[i] = inputTextureCoordinate.xy + stepOffset * float(i - 4);\n"
            + "    }\n"
            + "}\n";
    /**
     * The weights are symmetric and sum to one: 0.18 + 2 × (0.15 + 0.12 + 0.09 + 0.05) = 1.00, so
     * flat areas keep their brightness.
     */
    public static final String FRAGMENT_SHADER = "uniform sampler2D inputImageTexture;\n"
            + "varying highp vec2 blurCoordinates[9];\n"
            + "void main() {\n"
            + "    lowp vec4 sum = texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[3])\n"
            + "            + texture2D(inputImageTexture, blurCoordinates[5])) * 0.15;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[2])\n"
            + "            + texture2D(inputImageTexture, blurCoordinates[6])) * 0.12;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[1])\n"
            + "            + texture2D(inputImageTexture, blurCoordinates[7])) * 0.09;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[0])\n"
            + "            + texture2D(inputImageTexture, blurCoordinates[8])) * 0.05;\n"
            + "    gl_FragColor = sum;\n"
            + "}\n";

    public float blurSize;

    public BlurFilter(float blurSize) {
        super(VERTEX_SHADER, FRAGMENT_SHADER, VERTEX_SHADER, FRAGMENT_SHADER);
        this.blurSize = blurSize;
    }

    /**
     * Four steps of blurSize / 4 put the outer taps at blurSize. For blurSize 8 the step is 2 and
     * the taps sit at -8, -6, …, 6, 8.
     */
    @Override
    public float computeOffsetX() {
        return blurSize / 4f;
    }

    /**
     * This is the same step as across, so the blur reaches equally far in both directions.
     */
    @Override
    public float computeOffsetY() {
        return blurSize / 4f;
    }
}
