/*
 * Weights red, green and blue by 0.299, 0.587 and 0.114 over 255; #3F51B5 gives about 0.34, hence
 * white.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    /** White on a dark colour, black on a light one. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
