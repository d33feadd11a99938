package app.effect.core.shader.filter;

/**
 * A worn VCR tape: every line wobbles sideways, a band of bad tracking rolls up the picture every
 * five seconds and tears the lines it crosses, red and blue bleed apart, with snow and scan lines.
 */
public class VcrDistortionFilter extends ShaderSourceFilter {

    /**
     * Tracking band: fract(iTime × 0.2) runs from 0 to 1 every 5 s, and the band fades out 0.06
     * either side of it. The tears change 30 times a second in 200 rows. Red and blue are taken
     * 0.004 to either side. Snow is 0.08 strong, plus 0.3 inside the band. Scan lines dim the
     * picture to between 0.92 and 1.0.
     */
    public VcrDistortionFilter() {
        super("varying highp vec2 textureCoordinate;\n#define iChannel0 inputImageTexture\n uniform sampler2D inputImageTexture;\n\n uniform highp float iTime;\n\n highp float rand(highp vec2 co) {\n     return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n }\n\n void main() {\n     highp vec2 uv = textureCoordinate;\n\n     // the tracking band climbs from the bottom to the top every 5 s\n     highp float band = 1.0 - smoothstep(0.0, 0.06, abs(uv.y - fract(iTime * 0.2)));\n     uv.x += sin(uv.y * 90.0 + iTime * 12.0) * 0.002;\n     uv.x += band * (rand(vec2(floor(iTime * 30.0), floor(uv.y * 200.0))) - 0.5) * 0.08;\n\n     highp vec3 color;\n     color.r = texture2D(iChannel0, uv + vec2(0.004, 0.0)).r;\n     color.g = texture2D(iChannel0, uv).g;\n     color.b = texture2D(iChannel0, uv - vec2(0.004, 0.0)).b;\n\n     color += (rand(uv + fract(iTime)) - 0.5) * (0.08 + band * 0.3);\n     color *= 0.92 + 0.08 * sin(uv.y * 900.0);\n     gl_FragColor = vec4(color, 1.0);\n }");
    }
}
