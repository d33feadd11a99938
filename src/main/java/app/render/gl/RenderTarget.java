package app.render.gl;

/**
 * The export's render target; EffectRenderer only creates it and no member of it is used.
 */
public class RenderTarget {
}
