package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

public class BitmapUtils {

    /** Draws the text into a bitmap just big enough for it. */
    public static Bitmap renderText(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /** A Base64 PNG back into a bitmap. */
    public static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Scales the bitmap down n times so the RemoteViews stays small. */
    public static Bitmap adjust(Bitmap bitmap, int n) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / n), Math.max(1, bitmap.getHeight() / n), true);
    }
}
