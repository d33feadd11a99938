/*
 * Ghosting shader effect: each pixel samples the texture shifted horizontally by iSet, then blends
 * in a second sample a further iDist to the side with weight iAlpha. setTime picks all three
 * values from parallel 25-entry tables by frame, so the effect repeats every half second. The
 * uniform locations are looked up in onInit and must exist before setTime runs.
 */
package app.shader.filter;

import android.opengl.GLES20;

import app.effect.core.shader.EffectFilter;

public class SpookyFilter extends EffectFilter {
    public int timeLocation;
    public int distLocation;
    public int setLocation;
    public int alphaLocation;
    /**
     * Extra horizontal offset of the blended second sample, per frame.
     */
    public static float[] distTable = new float[] {
            0.2f,
            0.14f,
            0.05f,
            0.0f,
            0.03f,
            0.08f,
            0.18f,
            0.2f,
            0.18f,
            0.08f,
            -0.05f,
            -0.18f,
            -0.2f,
            -0.18f,
            -0.08f,
            -0.03f,
            0.0f,
            -0.04f,
            -0.1f,
            -0.19f,
            -0.2f,
            -0.1f,
            -0.02f,
            0.1f,
            0.18f
    };
    /**
     * Horizontal offset applied to the base sample, per frame.
     */
    public static float[] setTable = new float[] {
            0.015f,
            0.01f,
            0.005f,
            0.0f,
            0.005f,
            0.08f,
            0.012f,
            0.012f,
            0.012f,
            0.08f,
            0f,
            -0.08f,
            -0.08f,
            -0.08f,
            -0.05f,
            -0.05f,
            0.0f,
            0.0f,
            -0.05f,
            -0.1f,
            -0.1f,
            -0.05f,
            0.0f,
            0.05f,
            0.12f
    };
    /**
     * Mix weight of the second sample, per frame; 0 shows only the base sample.
     */
    public static float[] alphaTable = new float[] {
            0.1f,
            0.35f,
            0.6f,
            0.0f,
            0.8f,
            0.5f,
            0.1f,
            0.05f,
            0.1f,
            0.5f,
            0.5f,
            0.2f,
            0.1f,
            0.2f,
            0.5f,
            0.8f,
            0.0f,
            0.7f,
            0.5f,
            0.15f,
            0.05f,
            0.3f,
            0.9f,
            0.4f,
            0.1f
    };

    public SpookyFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                "#define iChannel0 inputImageTexture\n#define texture(a,b) texture2D(a,fract(b))\n#define fragColor gl_FragColor\n varying highp vec2 textureCoordinate;\n\n uniform sampler2D inputImageTexture;\n\n uniform highp float iTime;\n uniform highp float iDist;\n uniform highp float iSet;\n uniform highp float iAlpha;\n\n void main() {\n\n     highp vec2 uv = textureCoordinate;\n\n     uv.x += iSet;\n     gl_FragColor = texture2D(inputImageTexture,uv);\n     uv.x += iDist;\n     gl_FragColor = mix(gl_FragColor,texture2D(inputImageTexture,uv),iAlpha);\n }\n");
    }

    @Override
    public void onInit() {
        super.onInit();

        timeLocation = GLES20.glGetUniformLocation(programId, "iTime");
        distLocation = GLES20.glGetUniformLocation(programId, "iDist");
        setLocation = GLES20.glGetUniformLocation(programId, "iSet");
        alphaLocation = GLES20.glGetUniformLocation(programId, "iAlpha");
    }

    @Override
    public void resetTime() {
        // Resetting selects frame 0 of each table, not zeros.
        setTime(0);
    }

    @Override
    public void setTime(float time) {
        setFloat(timeLocation, time);

        // 25 table entries, cycled twice per second
        int frame = (int) (time * 25.0F * 2.0F % 25.0F);

        setFloat(distLocation, distTable[frame]);
        setFloat(setLocation, setTable[frame]);
        setFloat(alphaLocation, alphaTable[frame]);
    }
}
