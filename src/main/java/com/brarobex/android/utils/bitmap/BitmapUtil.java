package com.brarobex.android.utils.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

  /**
   * Returns the scaled bitmap maintaining the bitmap aspect ratio.
   * 
   * @param source
   * @param maxWidth
   * @param maxHeight
   */
  public static Bitmap scale(final Bitmap source, final int maxWidth, final int maxHeight) {
    int scaled_width, scaled_height;
    float width_ratio = (float) source.getWidth() / maxWidth;
    float height_ratio = (float) source.getHeight() / maxHeight;
    float width_to_height = (float) source.getWidth() / source.getHeight();

    // The larger ratio is the side that must shrink more. For example, 400x200 into 100x100 gives
    // ratios 4 and 2, so the width is fixed at 100 and the height becomes 50.
    if (width_ratio < height_ratio) {
      scaled_width = Math.round(maxHeight * width_to_height);
      scaled_height = maxHeight;
    } else {
      scaled_width = maxWidth;
      scaled_height = Math.round(maxWidth / width_to_height);
    }

    // The source is recycled whenever a new bitmap comes back, so callers must not use the source
    // after this call.
    Bitmap result = Bitmap.createScaledBitmap(source, scaled_width, scaled_height, true);
    if (result != source) {
      source.recycle();
    }

    return result;
  }

  /**
   * Decodes the image presented in an input stream and resacle it maintaining the bitmap aspect ratio.
   * 
   * @param source
   *          the source input stream, usually HTTP stream
   * @param maxWidth
   * @param maxHeight
   * @return the prescaled bitmap
   */
  public static Bitmap scale(final InputStream source, final int maxWidth, final int maxHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // This first pass reads only the dimensions and returns no bitmap. The stream is then decoded a
    // second time, so it is buffered and rewound to its start, as an HTTP stream cannot rewind.
    final InputStream input = new BufferedInputStream(source);
    input.mark(Integer.MAX_VALUE);
    BitmapFactory.decodeStream(input, null, options);
    try {
      input.reset();
    } catch (IOException e) {
      return null;
    }

    int width_tmp = options.outWidth;
    int height_tmp = options.outHeight;
    options = new BitmapFactory.Options();

    int scale_factor = 1;
    // Integer division uses the smaller of the two shrink factors, so the sampled image stays at
    // least as large as the bounds. For example, 1000x600 into 200x200 gives min(5, 3) = 3.
    scale_factor = Math.min(width_tmp / maxWidth, height_tmp / maxHeight);
    scale_factor = Math.max(1, scale_factor);
    Bitmap prescaled_bmp;
    if (width_tmp > maxWidth || height_tmp > maxHeight) {
      options.inSampleSize = scale_factor;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      prescaled_bmp = BitmapFactory.decodeStream(input, null, options);
    } else {
      // An image already within the bounds is returned as decoded and is not scaled up.
      return BitmapFactory.decodeStream(input);
    }

    // Sampling only reduces the size by a whole factor, if at all, so the exact fit is finished by
    // the bitmap overload.
    return scale(prescaled_bmp, maxWidth, maxHeight);
  }

  /**
   * Returns a new bitmap with the same banckground with round corners.
   * 
   * @param bitmap
   * @param cornerRadius
   */
  public static Bitmap roundCorners(final Bitmap bitmap, final int cornerRadius) {
    final Bitmap output =
        Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(output);

    final int color = 0xff424242;
    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    final RectF rectF = new RectF(rect);
    final float roundPx = cornerRadius;

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    // The rounded rectangle acts as an opaque mask. Its colour never shows in the result.
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    // SRC_IN keeps the source pixels only where the mask is opaque, so the corners come out
    // transparent.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);

    return output;
  }


}
