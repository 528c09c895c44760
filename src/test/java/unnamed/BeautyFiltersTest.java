/*
 * Tests BeautyFilters' mask blend, colorize and smooth blend, and FaceMask's warp, on arrays and
 * bitmaps built by hand so the expected pixels follow from the input. applyMask writes its result
 * into the mask array. colorize rewrites an array in place. blendSmooth draws through a Canvas
 * into one rect. FaceMask warps a crop from its anchor segments to moved segments. The pixels
 * helper reads a whole bitmap into one array so before and after states compare with
 * assertArrayEquals.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyFiltersTest {

    @Test
    public void maskBlendTakesItsAlphaFromTheMaskAndColorizeIsIdempotent() {
        int[] mask = {0x80FF0000, 0x00FF0000, 0xFFFFFFFF};
        // The result lands in mask, not in the picture array, and the checks below read mask.
        BeautyFilters.applyMask(new int[]{0xFF808080, 0xFF808080, 0xFF336699}, mask);
        // Mask pixel 0 is half-transparent red over gray. Its alpha 0x80 is kept, and the result
        // leans red: red above 0x80, green below.
        assertEquals(0x80, mask[0] >>> 24);
        assertTrue((mask[0] >> 16 & 0xFF) > 0x80 && (mask[0] >> 8 & 0xFF) < 0x80);
        // A fully transparent mask pixel gives 0, whatever lies under it.
        assertEquals(0, mask[1]);
        // A white mask lightens (teeth) but keeps the shading.
        assertTrue((mask[2] >>> 24) == 0xFF && (mask[2] & 0xFF) > 0x99 && (mask[2] & 0xFF) < 0xFF && (mask[2] >> 16 & 0xFF) > 0x33);

        int[] lens = {0x00000000, 0x80123456, 0xFFABCDEF};
        // colorize keeps each pixel's alpha and takes red, green and blue from the colour, so
        // 0x80123456 becomes 0x803B7DD8.
        BeautyFilters.colorize(lens, 0xFF3B7DD8);
        int[] once = lens.clone();
        BeautyFilters.colorize(lens, 0xFF2E8B57);
        BeautyFilters.colorize(lens, 0xFF3B7DD8);
        // Colouring again, even with another colour in between, ends in the same array.
        assertArrayEquals(once, lens);
        assertArrayEquals(new int[]{0x003B7DD8, 0x803B7DD8, 0xFF3B7DD8}, lens);
    }

    @Test
    public void smoothBlendChangesOnlyItsRectAndNothingAtIntensityZero() {
        Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // A gradient with red 12x and blue 12y (at most 228), so every pixel differs and any stray
        // change shows.
        for (int y = 0; y < 20; y++) for (int x = 0; x < 20; x++) picture.setPixel(x, y, 0xFF000000 | x * 12 << 16 | y * 12);
        int[] before = pixels(picture);
        Bitmap smooth = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        // The expected value is read back as smooth.getPixel(0, 0), so the RGB_565 rounding of the
        // gray does not matter. detail stays all zero.
        smooth.eraseColor(0xFF808080);
        Bitmap detail = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        // A 10 x 10 rect at (5, 5), the same size as smooth and detail.
        Rect rect = new Rect(5, 5, 15, 15);
        Canvas canvas = new Canvas(picture);
        // Intensity 0 must leave every pixel as it was.
        BeautyFilters.blendSmooth(canvas, smooth, detail, rect, 0, new Paint());
        assertArrayEquals(before, pixels(picture));
        BeautyFilters.blendSmooth(canvas, smooth, detail, rect, 25, new Paint());
        int[] after = pixels(picture);
        for (int i = 0; i < after.length; i++) {
            // At 25, every pixel inside the rect must equal the smooth colour and every pixel
            // outside must be untouched. i % 20 and i / 20 turn the flat index back into x and y.
            boolean in = rect.contains(i % 20, i / 20);
            assertEquals(in ? smooth.getPixel(0, 0) : before[i], after[i]);
        }
    }

    @Test
    public void slimWarpMovesTheJawPointsInward() {
        Bitmap crop = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Red holds x and blue holds y (0-199), so a pixel's red tells which source column it came
        // from.
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) crop.setPixel(x, y, 0xFF000000 | x << 16 | y);
        // The two cheek rings in the layout the pieces build: slots 0-5 left ring, 6 left edge,
        // 7-12 right ring, 13 right edge.
        int[][] left = {{8, 124}, {6, 96}, {48, 104}, {80, 124}, {68, 152}, {24, 160}};
        FaceMask.Segment[] full = new FaceMask.Segment[14];
        FaceMask.Segment[] moved = new FaceMask.Segment[14];
        for (int i = 0; i < 6; i++) {
            // Each ring is closed: segment i joins point i to point i + 1, wrapping from 5 back to
            // 0. The right ring mirrors x as 200 - x.
            int[] p = left[i], q = left[(i + 1) % 6];
            full[i] = new FaceMask.Segment(p[0], p[1], q[0], q[1]);
            full[7 + i] = new FaceMask.Segment(200 - p[0], p[1], 200 - q[0], q[1]);
        }
        // Slots 6 and 13 are the crop's left and right edges, at x = 0 and x = 200.
        full[6] = new FaceMask.Segment(0, 0, 0, 200);
        full[13] = new FaceMask.Segment(200, 0, 200, 200);
        System.arraycopy(full, 0, moved, 0, 14);
        // Point 0 of each ring moves 6 px towards the other, as a slim of 25 does.
        moved[0] = new FaceMask.Segment(14, 124, 6, 96);
        moved[5] = new FaceMask.Segment(24, 160, 14, 124);
        moved[7] = new FaceMask.Segment(186, 124, 194, 96);
        moved[12] = new FaceMask.Segment(176, 160, 186, 124);
        FaceMask mask = new FaceMask();
        mask.setAnchors(full);
        mask.setSegments(moved);
        // Warps the crop in place over its full 200 x 200 size.
        mask.apply(crop, 200, 200);
        // What lay on the jaw edge now shows 6 px further in; the forehead stays put.
        assertEquals(8, crop.getPixel(14, 124) >> 16 & 0xFF, 1);
        assertEquals(192, crop.getPixel(186, 124) >> 16 & 0xFF, 1);
        // Just inside the left cheek, red below 30 means the pixel was pulled from further left
        // than its own column.
        assertTrue((crop.getPixel(30, 130) >> 16 & 0xFF) < 30);
        assertEquals(100, crop.getPixel(100, 10) >> 16 & 0xFF, 1);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so row y starts at index y * width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
