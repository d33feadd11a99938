/*
 * Mutable rectangle given by the position of its corner and its size, all as floats.
 */
package app.render.util;

public class Rect4f {
    public float x, y, width, height;

    public Rect4f(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
