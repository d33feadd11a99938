package app.effect.core.shader.filter;

/**
 * VHS streaks: a few rows, picked anew twelve times a second, flare into bright streaks that fade
 * to the right, and bright parts smear a short trail to the right.
 */
public class VhsStreakFilter extends ShaderSourceFilter {

    /**
     * There are 120 rows, drawn anew 12 times a second, and about one in twenty-five flares each
     * time. A streak falls to 1/e of its strength one sixth of the width past its start. The trail
     * samples 0.012 to the left and keeps the brighter of the two.
     */
    public VhsStreakFilter() {
        super("varying highp vec2 textureCoordinate;\n#define iChannel0 inputImageTexture\n uniform sampler2D inputImageTexture;\n\n uniform highp float iTime;\n\n highp float rand(highp vec2 co) {\n     return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n }\n\n void main() {\n     highp vec2 uv = textureCoordinate;\n     highp vec4 color = texture2D(iChannel0, uv);\n\n     // trail: the picture a little to the left, dimmed\n     highp vec3 trail = texture2D(iChannel0, uv - vec2(0.012, 0.0)).rgb * 0.8;\n     color.rgb = max(color.rgb, trail);\n\n     highp float t = floor(iTime * 12.0);\n     highp float row = floor(uv.y * 120.0);\n     if (rand(vec2(row, t)) > 0.96) {\n         highp float start = rand(vec2(t, row + 1.0));\n         highp float streak = step(start, uv.x) * exp(-(uv.x - start) * 6.0);\n         color.rgb += vec3(0.7, 0.7, 0.6) * streak;\n     }\n     gl_FragColor = color;\n }");
    }
}
