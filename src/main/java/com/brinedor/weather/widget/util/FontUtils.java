/*
 * Returns the bold sans-serif typeface used for text drawn into bitmaps.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtils {

    public static Typeface getTypeface() {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }
}
