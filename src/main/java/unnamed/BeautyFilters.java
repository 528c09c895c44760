/*
 * Gives the retouch tools their colour palettes and the pixel and canvas routines they combine.
 * Face features arrive as lists of FaceFeature points: createPath and box turn them into polygons
 * and bounding boxes, and getPaddedBounds and getEyeBounds into crop rectangles clamped to the
 * bitmap. The canvas routines build a layer from a crop and draw it back at that crop's rectangle.
 * The array routines (applyMask, applyBaseColor, colorize) rewrite a mask buffer in place from the
 * source pixels. Routines given a scratch canvas attach their own bitmap to it and detach it
 * before returning.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elvalia.beautylib.BeautyJNI;

import java.util.Arrays;
import java.util.List;

/**
 * Colour tables and image routines of the retouch tools. The routines keep no state of their
 * own and never change the paints they are given, so the tasks may call them at the same time.
 */
public class BeautyFilters {
    /** Lip colours. */
    public static final int[] lipColors = {0xFFE0115F, 0xFFC21E56, 0xFFFF4F6B, 0xFFD7385E, 0xFFB5122D,
            0xFFFF6F91, 0xFF9B1B30, 0xFFE75480, 0xFFCC3333, 0xFF8E3A59};
    /** Eye lens colours. */
    public static final int[] lensColors = {0xFF3B7DD8, 0xFF2E8B57, 0xFF8B5A2B, 0xFF708090, 0xFF6A5ACD,
            0xFF20B2AA, 0xFFB8860B, 0xFF1C1C1C};
    /** Blush colours. */
    public static final int[] blushColors = {0xFFFF8A8A, 0xFFFF6F91, 0xFFF4A6A6, 0xFFE97451, 0xFFFFB6C1,
            0xFFDB7093, 0xFFFFA07A, 0xFFC8707E};
    /** Base (foundation) colours. Entry 0 is the natural tone, which only lightens (mode 2 of applyBaseColor). */
    public static final int[] BASE_COLORS = {0xFFF6E3D7, 0xFFF3CFB3, 0xFFE8B796, 0xFFD9A07B, 0xFFC68863,
            0xFFF1C6A8, 0xFFE3A587, 0xFFB97A56};

    /** A new closed polygon through the points (WINDING fill). */
    public static Path createPath(List<FaceFeature> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            // The first point starts the contour and every later point adds a straight edge; an
            // empty list gives an empty path.
            if (i == 0) {
                path.moveTo(points.get(i).getPoint().x, points.get(i).getPoint().y);
            } else {
                path.lineTo(points.get(i).getPoint().x, points.get(i).getPoint().y);
            }
        }
        if (!points.isEmpty()) path.close();
        return path;
    }

    public static Rect getBounds(Path path, Bitmap bitmap) {
        return getPaddedBounds(path, bitmap, 0);
    }

    /** The path's bounds grown by pad on each side, clamped to the bitmap. */
    public static Rect getPaddedBounds(Path path, Bitmap bitmap, int pad) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Edges are rounded outwards with floor and ceil, so the rect covers every pixel the path
        // touches. Example: bounds 10.4 to 50.2 with pad 5 give left 5 and right 56, before
        // clamping to the width.
        return new Rect(Math.max(0, (int) Math.floor(bounds.left) - pad), Math.max(0, (int) Math.floor(bounds.top) - pad),
                Math.min(bitmap.getWidth(), (int) Math.ceil(bounds.right) + pad),
                Math.min(bitmap.getHeight(), (int) Math.ceil(bounds.bottom) + pad));
    }

    /** The mean colour (opaque) of the bitmap inside rect. */
    public static int getAverageColor(Bitmap bitmap, Rect rect) {
        // rect must lie inside the bitmap for getPixels. Alpha is ignored, so transparent pixels
        // count with their stored RGB.
        int[] pixels = new int[rect.width() * rect.height()];
        bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        long r = 0, g = 0, b = 0;
        for (int p : pixels) {
            r += p >> 16 & 0xFF;
            g += p >> 8 & 0xFF;
            b += p & 0xFF;
        }
        // For an empty array the sums stay 0, so the result is opaque black. Integer division
        // truncates: red values 200 and 101 average to 150.
        int n = Math.max(1, pixels.length);
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /**
     * Attaches dst to the canvas, copies src's rect into it and fills the path (image
     * coordinates; the caller's path is not moved) with the fill paint.
     */
    public static void drawPathRegion(Canvas canvas, Path path, Rect rect, Bitmap src, Bitmap dst, Paint fill) {
        canvas.setBitmap(dst);
        // The crop is copied to dst's origin, so dst should be rect's size; the path is then
        // shifted by the same offset to stay aligned with it.
        canvas.drawBitmap(src, rect, new Rect(0, 0, rect.width(), rect.height()), null);
        // Works on a copy so the caller's path keeps its image coordinates.
        Path local = new Path(path);
        local.offset(-rect.left, -rect.top);
        canvas.drawPath(local, fill);
        // Detaching lets the caller reuse the canvas without it still holding dst.
        canvas.setBitmap(null);
    }

    /**
     * A new bitmap of region's size: region's pixels kept only under the path (local to region),
     * with a soft edge and an opacity of strength / 25 (strength 0 gives a transparent bitmap).
     */
    public static Bitmap renderRegion(Canvas canvas, Bitmap region, Path path, Paint fill, Paint srcIn, int strength) {
        Bitmap result = Bitmap.createBitmap(region.getWidth(), region.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(result);
        Paint mask = new Paint(fill);
        // Integer steps: strength 10 gives alpha 102, and 25 or more is capped at 255.
        mask.setAlpha(Math.min(255, strength * 255 / 25));
        // The blur radius is a sixth of the region's shorter side, at least 1; a 120 × 90 region
        // gets 15.
        mask.setMaskFilter(new BlurMaskFilter(Math.max(1, Math.min(region.getWidth(), region.getHeight()) / 6f),
                BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(path, mask);
        Paint in = new Paint(srcIn);
        // SRC_IN keeps region's pixels only where the blurred mask has alpha, scaled by it, so the
        // soft edge and the opacity carry over. The mode is set on a copy, leaving srcIn
        // unchanged.
        in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(region, 0, 0, in);
        canvas.setBitmap(null);
        return result;
    }

    /**
     * Blends the source pixels with the colour of the mask (soft light, so the source shading
     * stays) and writes the result into mask, keeping each mask pixel's alpha.
     */
    public static void applyMask(int[] src, int[] mask) {
        for (int i = 0; i < mask.length; i++) {
            // The unsigned shift reads alpha as 0 to 255; with a signed shift, alphas of 128 and
            // above would come out negative. Pixels with alpha 0 become 0 entirely.
            int alpha = mask[i] >>> 24;
            mask[i] = alpha == 0 ? 0 : alpha << 24 | blend(src[i], mask[i], false);
        }
    }

    /**
     * Turns the base-colour layer in mask into the coloured skin to draw over the crop. The layer
     * is the base colour where it applies and white where it must not (eyes, mouth, corners), with
     * soft blends between: each pixel's share of the base colour becomes its opacity. Mode 1
     * tints the skin with the base colour (soft light); mode 2, the natural tone, only lightens it.
     */
    public static void applyBaseColor(int[] src, int[] mask, int width, int height, int mode) {
        int base = 0xFFFFFFFF;
        // The first pass takes the darkest fully opaque mask pixel (the greatest distance from
        // white) as the base colour. If no opaque pixel is darker than white, base stays white,
        // full is 0 and every pixel comes out transparent.
        for (int i = 0; i < width * height; i++) {
            if (mask[i] >>> 24 == 255 && distanceFromWhite(mask[i]) > distanceFromWhite(base)) base = mask[i];
        }
        float full = distanceFromWhite(base);
        for (int i = 0; i < width * height; i++) {
            // Example: base (246, 227, 215) is 77 from white; a pixel halfway to white, (250, 241,
            // 235), is 39 away, so share ≈ 0.51 and an opaque pixel gets alpha 129.
            float share = full == 0 ? 0 : Math.min(1, distanceFromWhite(mask[i]) / full);
            int alpha = Math.round((mask[i] >>> 24) * share);
            // Only mode 2 selects the lighten blend; any other mode, 1 included, tints with soft
            // light.
            mask[i] = alpha == 0 ? 0 : alpha << 24 | blend(src[i], base, mode == 2);
        }
    }

    /** Gives every pixel the colour, keeping its alpha (its shape); running it again gives the same pixels. */
    public static void colorize(int[] pixels, int color) {
        for (int i = 0; i < pixels.length; i++) {
            // Masking with 0xFFFFFF drops color's own alpha, so only the pixel's alpha is kept.
            pixels[i] = pixels[i] & 0xFF000000 | color & 0xFFFFFF;
        }
    }

    /**
     * Eye enlarge: draws src magnified about the eye's centre inside the largest circle around it
     * that fits in bounds, up to a quarter more at strength 25 and fading to none at the circle's
     * edge. Pixels outside the circle are left as they are.
     */
    public static void enlargeEye(Canvas dst, Bitmap src, List<FaceFeature> eye, Rect bounds, int strength, Paint paint) {
        float[] box = box(eye);
        // The centre is measured from bounds' corner, in the same coordinates as the pixels read
        // below.
        float cx = (box[0] + box[2]) / 2 - bounds.left, cy = (box[1] + box[3]) / 2 - bounds.top;
        int width = bounds.width(), height = bounds.height();
        float radius = Math.min(Math.min(cx, width - cx), Math.min(cy, height - cy));
        // A centre on or outside bounds' edge gives a radius of 0 or less, and then nothing is
        // drawn.
        if (radius <= 0) return;
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, bounds.left, bounds.top, width, height);
        int[] out = new int[pixels.length];
        // k reaches 0.2 at strength 25. At the centre scale is then 0.8, so reads come from 0.8 of
        // the distance, a magnification of 1.25; at the rim scale is 1. Example: radius 40, d =
        // 20, strength 25 gives scale = 1 − 0.2 · 0.75 = 0.85.
        float k = 0.2f * strength / 25;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float d = (float) Math.hypot(x - cx, y - cy);
                // Skipped pixels keep 0 in out, a fully transparent value.
                if (d >= radius) continue;
                float scale = 1 - k * (1 - d * d / (radius * radius));
                out[y * width + x] = sample(pixels, width, height, cx + (x - cx) * scale, cy + (y - cy) * scale);
            }
        }
        Bitmap layer = Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
        dst.drawBitmap(layer, bounds.left, bounds.top, paint);
        // The layer is only a temporary for this call, so it is recycled right after drawing.
        layer.recycle();
    }

    /**
     * The square around the eye's centre reaching one eye width each way, kept within the face
     * contour's left and right and within the bitmap. Empty for an empty eye.
     */
    public static Rect getEyeBounds(List<FaceFeature> eye, List<FaceFeature> contour, Bitmap bitmap) {
        if (eye.isEmpty()) return new Rect();
        float[] box = box(eye);
        // reach is the eye's width: a 40-pixel-wide eye centred at (200, 150) gives (160, 110) to
        // (240, 190) before clamping.
        float cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2, reach = box[2] - box[0];
        Rect rect = new Rect((int) (cx - reach), (int) (cy - reach), (int) (cx + reach), (int) (cy + reach));
        if (!contour.isEmpty()) {
            float[] face = box(contour);
            // Only left and right are limited by the face contour; top and bottom are limited by
            // the bitmap alone.
            rect.left = Math.max(rect.left, (int) face[0]);
            rect.right = Math.min(rect.right, (int) face[2]);
        }
        rect.left = Math.max(0, rect.left);
        rect.top = Math.max(0, rect.top);
        rect.right = Math.min(bitmap.getWidth(), rect.right);
        rect.bottom = Math.min(bitmap.getHeight(), rect.bottom);
        return rect;
    }

    /**
     * Brightens original inside the area path (local to bounds), with a feathered edge, and draws
     * the result at bounds. The scratch canvas gets its own bitmap here. Strength 0..50 lifts the
     * colours by up to half again plus 30 levels; 0 leaves dst as it is.
     */
    public static void drawPathArea(Canvas dst, Canvas scratch, Bitmap original, Path area, Rect bounds, Paint feather,
                                    Paint circle, Paint bitmapPaint, int strength) {
        // Nothing to lift; drawing the feathered copy would only add rounding.
        if (strength == 0) return;
        Bitmap layer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        scratch.setBitmap(layer);
        Paint mask = new Paint(feather);
        // The feather radius is an eighth of the shorter side, at least 1.
        mask.setMaskFilter(new BlurMaskFilter(Math.max(1, Math.min(bounds.width(), bounds.height()) / 8f),
                BlurMaskFilter.Blur.NORMAL));
        scratch.drawPath(area, mask);
        Paint lit = new Paint(circle);
        lit.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // At strength 50, gain is 1.5 and lift is 30, so a channel of 100 becomes 180; strength 20
        // gives gain 1.2 and lift 12.
        float gain = 1 + strength / 100f, lift = strength * 0.6f;
        lit.setColorFilter(new ColorMatrixColorFilter(new float[]{gain, 0, 0, 0, lift, 0, gain, 0, 0, lift,
                0, 0, gain, 0, lift, 0, 0, 0, 1, 0}));
        // SRC_IN keeps the brightened crop only where the feathered path was drawn.
        scratch.drawBitmap(original, bounds, new Rect(0, 0, bounds.width(), bounds.height()), lit);
        scratch.setBitmap(null);
        dst.drawBitmap(layer, bounds.left, bounds.top, bitmapPaint);
        layer.recycle();
    }

    /**
     * Draws the smoothed layer with the detail layer added back at rect, with an opacity of
     * intensity / 25 over what dst holds; intensity 0 leaves dst as it is.
     */
    public static void blendSmooth(Canvas dst, Bitmap smooth, Bitmap detail, Rect rect, int intensity, Paint paint) {
        // A missing or recycled layer draws nothing.
        if (smooth == null || smooth.isRecycled() || detail == null || detail.isRecycled()) return;
        // Works on a copy so the caller's smooth layer is not changed by adding the detail.
        Bitmap layer = smooth.copy(Bitmap.Config.ARGB_8888, true);
        Paint add = new Paint();
        add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        // ADD sums each channel, clipped at 255.
        new Canvas(layer).drawBitmap(detail, 0, 0, add);
        Paint blend = new Paint(paint);
        // Intensity 5 gives alpha 51; 25 or more is fully opaque.
        blend.setAlpha(Math.min(255, intensity * 255 / 25));
        dst.drawBitmap(layer, rect.left, rect.top, blend);
        layer.recycle();
    }

    /**
     * Puts original back at rect and adds the acne layer (the lift that evens out dark spots) at
     * intensity / 25 of its strength; intensity 0 leaves the original.
     */
    public static void blendDetail(Canvas dst, Bitmap original, Bitmap acne, Rect rect, int intensity, Paint paint) {
        if (acne == null || acne.isRecycled()) return;
        // Restoring the original rect first makes every call start from unedited pixels, so calls
        // at different intensities do not pile up.
        dst.drawBitmap(original, rect, rect, null);
        Paint add = new Paint(paint);
        add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        add.setAlpha(Math.min(255, intensity * 255 / 25));
        dst.drawBitmap(acne, rect.left, rect.top, add);
    }

    /**
     * Replaces the crop (whose pixels the caller passes in pixels) with a strongly smoothed,
     * blemish-free copy of itself, keeping the eyes (their contours grown by a third about their
     * centre, moved into crop space) untouched, so the later passes find no lift there.
     */
    public static void maskFaceRegions(Bitmap crop, int[] pixels, Rect cropRect, List<FaceFeature> leftEye,
                                       List<FaceFeature> rightEye) {
        int width = crop.getWidth(), height = crop.getHeight();
        int[] smooth = BeautyJNI.a(pixels, width, height, 6, 4);
        for (List<FaceFeature> eye : Arrays.asList(leftEye, rightEye)) {
            if (eye == null || eye.isEmpty()) continue;
            float[] box = box(eye);
            float cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
            float[] xs = new float[eye.size()], ys = new float[eye.size()];
            for (int i = 0; i < xs.length; i++) {
                // Each point is pushed 1.33 times as far from the eye centre and then shifted by
                // the crop's origin: a point 9 pixels right of the centre ends about 12 pixels
                // right of it.
                xs[i] = cx + (eye.get(i).getPoint().x - cx) * 1.33f - cropRect.left;
                ys[i] = cy + (eye.get(i).getPoint().y - cy) * 1.33f - cropRect.top;
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Inside the grown eye polygon the original pixel is copied back; every crop
                    // pixel is tested against each eye.
                    if (inside(xs, ys, x, y)) smooth[y * width + x] = pixels[y * width + x];
                }
            }
        }
        // setPixels needs crop to be mutable and smooth to hold width × height entries.
        crop.setPixels(smooth, 0, width, 0, 0, width, height);
    }

    // Soft light of s with m per channel (halfway to screen instead when lighten is set); RGB only.
    private static int blend(int s, int m, boolean lighten) {
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            float a = (s >> shift & 0xFF) / 255f, b = (m >> shift & 0xFF) / 255f;
            // Soft light per channel is (1 − 2b)a² + 2ba: b = 0.5 leaves a as it is, a darker b
            // darkens and a lighter b lightens. The lighten case averages a with screen(a, b); for
            // a = 0.4 and b = 0.5 the screen is 0.7, so the result is 0.55.
            float v = lighten ? a + (1 - (1 - a) * (1 - b) - a) / 2 : (1 - 2 * b) * a * a + 2 * b * a;
            rgb |= Math.round(v * 255) << shift;
        }
        return rgb;
    }

    private static float distanceFromWhite(int color) {
        // Sum of how far each channel is below 255: 0 for white, 765 for black.
        return 765 - (color >> 16 & 0xFF) - (color >> 8 & 0xFF) - (color & 0xFF);
    }

    // minX, minY, maxX, maxY of the points.
    private static float[] box(List<FaceFeature> points) {
        // An empty list returns these starting extremes unchanged.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (FaceFeature f : points) {
            box[0] = Math.min(box[0], f.getPoint().x);
            box[1] = Math.min(box[1], f.getPoint().y);
            box[2] = Math.max(box[2], f.getPoint().x);
            box[3] = Math.max(box[3], f.getPoint().y);
        }
        return box;
    }

    // Even-odd test of (x, y) against the polygon.
    private static boolean inside(float[] xs, float[] ys, float x, float y) {
        boolean in = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // Ray-crossing test: the state flips at each edge that crosses row y to the right of
            // x. The ys differ whenever the condition reaches the division, so it never divides by
            // zero.
            if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) in = !in;
        }
        return in;
    }

    // Bilinear sample of an ARGB array, clamped to the picture.
    static int sample(int[] src, int width, int height, double x, double y) {
        // Clamping makes reads past the edge repeat the border pixels instead of leaving the
        // array.
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(width - 1, x0 + 1), y1 = Math.min(height - 1, y0 + 1);
        double fx = x - x0, fy = y - y0;
        int result = 0;
        // All four channels are interpolated, alpha included, and >>> reads each byte unsigned.
        // Example: x = 2.25 between values 100 and 200 gives 125.
        for (int shift = 0; shift < 32; shift += 8) {
            double top = (src[y0 * width + x0] >>> shift & 0xFF) * (1 - fx) + (src[y0 * width + x1] >>> shift & 0xFF) * fx;
            double bottom = (src[y1 * width + x0] >>> shift & 0xFF) * (1 - fx) + (src[y1 * width + x1] >>> shift & 0xFF) * fx;
            result |= (int) Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return result;
    }
}
