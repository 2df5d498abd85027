/*
 * Decodes bitmaps from a resource or a file path in two passes: the first reads only the image
 * size, calculateInSampleSize picks a power-of-two reduction from it, and the second decodes at
 * that reduced size.
 */
package com.zallalin.aplication.template.Helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageHelper {

    /**
     * Halves the size while both sides stay at least the requested size. Example: 4000x3000 for
     * 750x750 gives 4 (1000x750).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // The result can still be larger than requested, as inSampleSize shrinks only by whole
        // powers of two.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // The decoded bitmap is not turned by EXIF orientation; ExifUtil.rotateBitmap does that
        // separately.
        return BitmapFactory.decodeFile(path, options);
    }
}
