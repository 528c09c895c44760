/*
 * Holds two arrays of line pairs and applies them as a backward warp. For every pixel of the
 * region, apply works out where to read in an unchanged copy, so the output has no holes. Callers
 * set anchors and segments with matching indices before apply, which writes the result back into
 * the same bitmap. Reading at fractional positions is left to BeautyFilters.sample.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Line pairs for a feature-based (Beier–Neely) warp of the face crop. The anchors are the lines
 * through the original landmarks; the segments are the same lines where the slimming moved
 * them. apply() pulls the picture so that what lay along each anchor ends up along its segment.
 * Coordinates are crop-local.
 */
public class FaceMask {
    /**
     * Both arrays are kept as given, not copied; index i of anchors pairs with index i of
     * segments.
     */
    private Segment[] anchors;
    private Segment[] segments;

    /** A line from (x1,y1) to (x2,y2). */
    public static class Segment {
        final int x1, y1, x2, y2;

        public Segment(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    public FaceMask() {
    }

    public void setAnchors(Segment[] segments) {
        anchors = segments;
    }

    public void setSegments(Segment[] segments) {
        this.segments = segments;
    }

    public Segment[] getAnchors() {
        return anchors;
    }

    public Segment[] getSegments() {
        return segments;
    }

    /**
     * Warps the top-left width x height pixels of bitmap in place. Each output pixel is placed
     * against every target segment (u along it, v across it, in pixels), mapped to the same spot
     * of the matching anchor, and the moves are averaged with weight 1 / (1 + distance)^2, so
     * lines that did not move hold the picture near them. Slots empty in either array are skipped.
     */
    public void apply(Bitmap bitmap, int width, int height) {
        // The region is copied out first so every lookup reads unwarped pixels, not ones already
        // written in this pass.
        int[] src = new int[width * height];
        bitmap.getPixels(src, 0, width, 0, 0, width, height);
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double moveX = 0, moveY = 0, weightSum = 0;
                // Only indices present in both arrays take part; extra slots of the longer array
                // are ignored.
                for (int i = 0; i < Math.min(anchors.length, segments.length); i++) {
                    Segment t = segments[i], s = anchors[i];
                    if (t == null || s == null) continue;
                    double tx = t.x2 - t.x1, ty = t.y2 - t.y1, tLen = Math.hypot(tx, ty);
                    double sx = s.x2 - s.x1, sy = s.y2 - s.y1, sLen = Math.hypot(sx, sy);
                    // A zero-length line has no direction, so it cannot place a pixel and is left
                    // out.
                    if (tLen == 0 || sLen == 0) continue;
                    double px = x - t.x1, py = y - t.y1;
                    // Example: for target (0,0)-(10,0) and pixel (5,3), u is 0.5 (half way along)
                    // and v is 3.
                    double u = (px * tx + py * ty) / (tLen * tLen);
                    double v = (px * -ty + py * tx) / tLen;
                    // u and v are laid on the anchor: u times its vector plus v pixels along its
                    // unit perpendicular, so distance from the line stays in pixels when lengths
                    // differ. Continuing, anchor (0,2)-(20,2) gives the read point (10,5).
                    double fromX = s.x1 + u * sx + v * -sy / sLen;
                    double fromY = s.y1 + u * sy + v * sx / sLen;
                    // The distance is to the finite segment: past either end it is the distance to
                    // that endpoint.
                    double dist = u < 0 ? Math.hypot(px, py) : u > 1 ? Math.hypot(x - t.x2, y - t.y2) : Math.abs(v);
                    // Weight is 1 at distance 0, 0.25 at 1 and 0.01 at 9.
                    double weight = 1 / ((1 + dist) * (1 + dist));
                    moveX += (fromX - x) * weight;
                    moveY += (fromY - y) * weight;
                    weightSum += weight;
                }
                // With no usable pair the pixel is copied unchanged; otherwise the weighted mean
                // offset gives the read position.
                dst[y * width + x] = weightSum == 0 ? src[y * width + x]
                        : BeautyFilters.sample(src, width, height, x + moveX / weightSum, y + moveY / weightSum);
            }
        }
        bitmap.setPixels(dst, 0, width, 0, 0, width, height);
    }
}
