package app.render.util;

import android.graphics.Color;

/**
 * The bar colours given in turn to recorded sticker paths; index is the last one given.
 */
public class ColorPalette {

    /**
     * Index into colors. This class never advances it or keeps it in range.
     */
    public static int index;

    public static final int[] colors = {
            Color.rgb(0xFF, 0x52, 0x52), Color.rgb(0xFF, 0xD7, 0x40), Color.rgb(0x69, 0xF0, 0xAE),
            Color.rgb(0x40, 0xC4, 0xFF), Color.rgb(0xE0, 0x40, 0xFB), Color.rgb(0xFF, 0x6E, 0x40)};
}
