/*
 * Decodes a picture file in two passes. The first, bounds-only pass reads its size. The second
 * decodes with a power-of-two subsample that keeps the result at or above maxSize. A final exact
 * rescale then brings the long side down to maxSize if it is still larger.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes picture files at a bounded size.
 */
public class BitmapLoader {

    /**
     * Decodes the file scaled down so that neither side exceeds maxSize (0 means no limit).
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills only outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);

        // Subsamples by powers of two only while the long side stays at least maxSize, so the
        // exact scaling below only ever shrinks.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: a 4000-pixel long side with maxSize 1280 gives sample 2 (2000 pixels), because
        // 4000 / 4 = 1000 would fall below 1280; the rescale below then takes 2000 down to 1280.
        while (maxSize > 0 && longSide / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || maxSize <= 0) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        longSide = Math.max(width, height);
        if (longSide <= maxSize) {
            return bitmap;
        }
        // Both sides scale by maxSize / longSide in integer arithmetic, floored at 1 so a very
        // thin picture never gets a zero side.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, width * maxSize / longSide),
                Math.max(1, height * maxSize / longSide), true);
        // Only the scaled copy is returned, so the larger decode is freed here.
        bitmap.recycle();
        return scaled;
    }
}
