/*
 * Shrinks an image file using two decodes. The first reads only the image size, which picks a
 * power-of-two sampling step. The second decodes at that step, and the result is written out again
 * as JPEG at quality 70.
 */
package com.mimemex.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {

    private static final int MAX_SIDE = 800;
    private static final int QUALITY = 70;

    // Writes a smaller JPEG of the image at path to the temp folder and returns its path;
    // the original path when it can't be read or written.
    public static String compress(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the step until the longer side divided by it is 800 or less, using integer
        // division. Example: for 1600×1200, 1600/1 > 800 gives 2, then 1600/2 = 800 stops, giving
        // 800×600. For 1700 wide, 850 > 800 gives 4, so 425. An unreadable file reports negative
        // sizes, so the loop ends at once and the decode below returns null.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        try {
            File out = File.createTempFile("IMG_", ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            return path;
        }
    }
}
