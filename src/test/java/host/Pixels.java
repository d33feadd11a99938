package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Test host, the device's graphics: Robolectric's bitmaps keep their pixels, but one made through
 * a matrix comes back blank. This one draws the source through the matrix, moved to the new
 * bitmap's origin as Android does, so that turned and mirrored pictures can be told apart.
 */
@Implements(Bitmap.class)
public class Pixels extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix,
                                         boolean filter) {
        Bitmap made = ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        if (made == src || matrix == null) {
            return made;
        }
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] m = new float[9];
        inverse.getValues(m);
        int[] from = new int[width * height];
        src.getPixels(from, 0, width, x, y, width, height);
        int w = made.getWidth();
        int[] pixels = new int[w * made.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            float dx = i % w + 0.5f + bounds.left;
            float dy = i / w + 0.5f + bounds.top;
            int sx = (int) Math.floor(m[0] * dx + m[1] * dy + m[2]);
            int sy = (int) Math.floor(m[3] * dx + m[4] * dy + m[5]);
            if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                pixels[i] = from[sy * width + sx];
            }
        }
        ((Pixels) Shadow.extract(made)).setPixels(pixels, 0, w, 0, 0, w, made.getHeight());
        return made;
    }
}
