package app.effect.core.shader.filter;

/**
 * The pass before the blur: it lifts the highlights by an amount that swells and fades once every
 * two seconds, so the blur after it spreads them into a pulsing glow.
 */
public class PreBlurFilter extends ShaderSourceFilter {

    /**
     * Luma uses the Rec. 601 weights. A luminance of 0.75 gets half the glow, and anything at 0.5
     * or below gets none. At iTime 1 the glow peaks at 0.6.
     */
    public PreBlurFilter() {
        super("varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n\n uniform highp float iTime;\n\n void main() {\n     highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n     highp float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n\n     // 0.0 to 0.6 and back every 2 s, only above mid grey\n     highp float glow = smoothstep(0.5, 1.0, luminance) * (0.3 - 0.3 * cos(iTime * 3.14159));\n     gl_FragColor = vec4(color.rgb + glow, color.a);\n }");
    }
}
