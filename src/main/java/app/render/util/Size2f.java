/*
 * Mutable pair of float width and height, with no position.
 */
package app.render.util;

public class Size2f {
    public float width, height;

    public Size2f(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
