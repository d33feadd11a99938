/*
 * Fragment shader effect that zooms the image 10% toward its centre and shifts the red and green
 * channels apart horizontally. This happens for the first 0.2 seconds of every 0.7 second cycle of
 * iTime; otherwise the texture passes through. The iTime uniform location is looked up in onInit
 * and written by setTime and resetTime.
 */
package app.shader.filter;

import android.opengl.GLES20;

import app.effect.core.shader.EffectFilter;

public class DazzlingFilter extends EffectFilter {
    public int timeLocation;

    public DazzlingFilter() {
        // Red is sampled t*0.15 to the right and green t*0.15 to the left of blue, so at t=0.1
        // each is 0.015 texture units off.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                "varying highp vec2 textureCoordinate;\n#define iChannel0 inputImageTexture\n#define texture(a,b) texture2D(a,fract(b))\n#define fragColor gl_FragColor\n uniform sampler2D inputImageTexture;\n\n uniform highp float iTime;\n\n highp float rand(highp vec2 co) {\n     return fract(sin(dot(co.xy ,vec2(12.9898,78.233)*3.141)) * 43758.5453);\n }\n\n void main() {\n     highp vec2 uv = textureCoordinate;\n\n     //0.5\u95f4\u9694\u6296\u52a8\n     highp float t = mod(iTime,0.7);\n     if (t < 0.2) {\n         uv.x += (0.5-uv.x)*0.1;\n         uv.y += (0.5-uv.y)*0.1;\n\n         highp vec2 uv_r = uv;\n         highp vec2 uv_g = uv;\n         highp vec2 uv_b = uv;\n\n         uv_r.x += t * 5.0 * 0.03;\n         uv_g.x -= t * 5.0 * 0.03;\n\n         fragColor.r = texture2D(iChannel0, uv_r).r;\n         fragColor.g = texture2D(iChannel0, uv_g).g;\n         fragColor.b = texture2D(iChannel0,uv_b).b;\n\n         //fragColor = mix(fragColor,texture2D(iChannel0, uv),0.3);\n     } else {\n         fragColor = texture2D(iChannel0,uv);\n     }\n\n }");
    }

    @Override
    public void onInit() {
        super.onInit();

        // Looked up after super.onInit so that programId is set.
        timeLocation = GLES20.glGetUniformLocation(programId, "iTime");
    }

    /**
     * At time 0 the zoom still applies, but the channel shift is zero.
     */
    @Override
    public void resetTime() {
        setFloat(timeLocation, 0.f);
    }

    @Override
    public void setTime(float time) {
        setFloat(timeLocation, time);
    }
}
