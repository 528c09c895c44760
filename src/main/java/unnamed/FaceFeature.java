/*
 * Holds face landmarks as a point plus a handle colour, and builds from an eye outline a fresh
 * ring of landmarks for a band beside the eye. interpolate finds the eye's corners and vertical
 * extent and keeps the lid points on the chosen side. It offsets them into an inner and an outer
 * edge, joins these into a closed polygon and rounds it by corner cutting. It then walks the
 * perimeter to place evenly spaced points, all coloured like the eye's first landmark.
 */
package unnamed;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One face landmark: a point in image coordinates and the border colour of its edit handle.
 */
public class FaceFeature {
    /**
     * getPoint hands out this PointF itself, so a caller that moves it moves the landmark.
     */
    private final PointF point;
    private final int color;

    public FaceFeature(float x, float y, int color) {
        point = new PointF(x, y);
        this.color = color;
    }

    public PointF getPoint() {
        return point;
    }

    public int getColor() {
        return color;
    }

    /**
     * Builds a new closed ring of count points around the band next to an eye contour: below the
     * eye (the eye-bag area) or, with above set, over it. The band runs along the lid, a quarter of
     * the eye height away from it, and is one eye height deep (at least a third of the eye width);
     * it is smoothed by passes rounds of corner cutting and then resampled evenly. The input list
     * and its points are not changed.
     */
    public static List<FaceFeature> interpolate(List<FaceFeature> eye, int passes, int count, boolean above) {
        // first and last end as the leftmost and rightmost points; on ties the earlier one stays,
        // since only strict comparisons replace them.
        PointF first = eye.get(0).getPoint(), last = first;
        float top = first.y, bottom = first.y;
        for (FaceFeature f : eye) {
            PointF p = f.getPoint();
            if (p.x < first.x) first = p;
            if (p.x > last.x) last = p;
            top = Math.min(top, p.y);
            bottom = Math.max(bottom, p.y);
        }
        // side +1 shifts toward larger y (down the image) and -1 toward smaller y.
        float side = above ? -1 : 1;
        // Example: an eye 60 wide and 20 tall gives gap 5 and depth max(20, 20) = 20.
        float gap = (bottom - top) / 4, depth = Math.max(bottom - top, (last.x - first.x) / 3);
        // The lid on the chosen side of the line through the corners, from corner to corner.
        List<PointF> lid = new ArrayList<>();
        for (FaceFeature f : eye) {
            PointF p = f.getPoint();
            // cross is the 2D cross product of the corner-to-corner vector with the vector to p.
            // Its sign tells which side of that line p lies on, and multiplying by side keeps the
            // requested side. Points exactly on the line are dropped unless they are the corners.
            float cross = (last.x - first.x) * (p.y - first.y) - (last.y - first.y) * (p.x - first.x);
            if (p == first || p == last || cross * side > 0) lid.add(p);
        }
        Collections.sort(lid, (p, q) -> Float.compare(p.x, q.x));
        List<PointF> ring = new ArrayList<>();
        // The inner edge runs left to right and the outer edge right to left, so together they
        // trace the band once without crossing.
        for (PointF p : lid) ring.add(new PointF(p.x, p.y + side * gap));
        for (int i = lid.size() - 1; i >= 0; i--) ring.add(new PointF(lid.get(i).x, lid.get(i).y + side * (gap + depth)));
        for (int pass = 0; pass < passes; pass++) {
            List<PointF> cut = new ArrayList<>();
            for (int i = 0; i < ring.size(); i++) {
                PointF p = ring.get(i), q = ring.get((i + 1) % ring.size());
                // Each edge is replaced by its quarter and three-quarter points, so every pass
                // doubles the count: 10 points become 20, then 40.
                cut.add(new PointF(0.75f * p.x + 0.25f * q.x, 0.75f * p.y + 0.25f * q.y));
                cut.add(new PointF(0.25f * p.x + 0.75f * q.x, 0.25f * p.y + 0.75f * q.y));
            }
            ring = cut;
        }
        float length = 0;
        // The perimeter includes the closing edge from the last point back to the first.
        for (int i = 0; i < ring.size(); i++) length += dist(ring.get(i), ring.get((i + 1) % ring.size()));
        List<FaceFeature> result = new ArrayList<>(count);
        int seg = 0;
        float walked = 0;
        for (int k = 0; k < count; k++) {
            // k / count stays below 1, so the start point is never repeated at the end.
            float at = length * k / count;
            PointF p = ring.get(seg), q = ring.get((seg + 1) % ring.size());
            // Targets only grow, so seg only moves forward and the walk is linear; the seg bound
            // stops on the closing edge when rounding puts the target a hair past the summed
            // lengths.
            while (walked + dist(p, q) < at && seg < ring.size() - 1) {
                walked += dist(p, q);
                seg++;
                p = q;
                q = ring.get((seg + 1) % ring.size());
            }
            // A zero-length edge, from repeated points, yields its start point instead of dividing
            // by zero.
            float t = dist(p, q) == 0 ? 0 : (at - walked) / dist(p, q);
            result.add(new FaceFeature(p.x + (q.x - p.x) * t, p.y + (q.y - p.y) * t, eye.get(0).getColor()));
        }
        return result;
    }

    private static float dist(PointF p, PointF q) {
        return (float) Math.hypot(q.x - p.x, q.y - p.y);
    }
}
