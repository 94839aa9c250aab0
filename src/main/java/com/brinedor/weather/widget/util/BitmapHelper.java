/*
 * Makes the widget's bitmaps: renders text into an image sized to the font, shrinks a bitmap by an
 * integer factor and decodes one from a file path.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapHelper {

    /**
     * 把文字画成图片，width 为 -1 时取文字本身的宽度
     */
    public static Bitmap drawText(Context context, String text, int color, int textSizePx, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSizePx);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        if (width == -1)
            width = (int) Math.ceil(paint.measureText(text));
        // The height spans the font's top to its bottom, where top is negative; for example, top
        // −30 and bottom 8 give 38 px.
        Bitmap bitmap = Bitmap.createBitmap(width, metrics.bottom - metrics.top, Bitmap.Config.ARGB_8888);
        // Drawing the baseline at −top puts the tallest glyph at the bitmap's upper edge.
        new Canvas(bitmap).drawText(text, 0, -metrics.top, paint);
        return bitmap;
    }

    /**
     * 按 factor 缩小
     */
    public static Bitmap transform(Bitmap bitmap, int factor) {
        // Integer division: a 100 px side with factor 3 becomes 33. A factor of 0 throws
        // ArithmeticException, and a side smaller than the factor becomes 0, which Bitmap creation
        // rejects.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true);
    }

    public static Bitmap loadBitmap(String path) {
        // Returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }
}
