// Stands in for the native beauty library of the app's maker, whose binary (and its face model) can't
// be had: only the six a(...) calls BeautyActivity makes, done in Java. The pixel routines do their
// work for real (edge-preserving smoothing, the detail layer, the iris search). Face detection is a
// plain stand-in: the largest skin-toned region of the picture, taken as a face when it is big
// enough and roughly face-shaped, with landmarks placed in proportion to it.
package com.elvalia.beautylib;

import android.graphics.Bitmap;

public class BeautyJNI {
    private static int[] rects = new int[0];
    private static int[][] landmarks = new int[0][];

    /**
     * Detects faces in bitmap (tag is only a log label and may be null) and returns how many were
     * found: 0 or 1. The picture is scaled to at most 120 cells a side, each cell tested with a
     * YCbCr skin rule, and the largest 4-connected skin region is a face when it covers at least 1%
     * of the picture, fills at least 45% of its bounding box and is 0.7 to 2.5 times as tall as
     * wide. The face rect is cut to 1.3 times its width in height, so a neck below does not count.
     */
    public static synchronized int a(Bitmap bitmap, String tag) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        float step = Math.max(1f, Math.max(width, height) / 120f);
        int gw = Math.max(1, Math.round(width / step)), gh = Math.max(1, Math.round(height / step));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, gw, gh, true);
        int[] cells = new int[gw * gh];
        small.getPixels(cells, 0, gw, 0, 0, gw, gh);
        boolean[] skin = new boolean[cells.length];
        for (int i = 0; i < cells.length; i++) {
            int r = cells[i] >> 16 & 0xFF, g = cells[i] >> 8 & 0xFF, b = cells[i] & 0xFF;
            double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
            double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
            skin[i] = cb >= 77 && cb <= 127 && cr >= 140 && cr <= 173;
        }
        int[] best = null;
        int[] queue = new int[cells.length];
        boolean[] seen = new boolean[cells.length];
        for (int start = 0; start < cells.length; start++) {
            if (!skin[start] || seen[start]) continue;
            // {area, minX, minY, maxX, maxY} of this region, by breadth-first search.
            int[] region = {0, gw, gh, -1, -1};
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int cell = queue[head++], x = cell % gw, y = cell / gw;
                region[0]++;
                region[1] = Math.min(region[1], x);
                region[2] = Math.min(region[2], y);
                region[3] = Math.max(region[3], x);
                region[4] = Math.max(region[4], y);
                int[] next = {x > 0 ? cell - 1 : -1, x < gw - 1 ? cell + 1 : -1, y > 0 ? cell - gw : -1, y < gh - 1 ? cell + gw : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (best == null || region[0] > best[0]) best = region;
        }
        rects = new int[0];
        landmarks = new int[0][];
        if (best != null) {
            int boxW = best[3] - best[1] + 1, boxH = best[4] - best[2] + 1;
            float aspect = boxH / (float) boxW;
            if (best[0] * 100 >= cells.length && best[0] >= 0.45f * boxW * boxH && aspect >= 0.7f && aspect <= 2.5f) {
                float sx = width / (float) gw, sy = height / (float) gh;
                int left = (int) (best[1] * sx), top = (int) (best[2] * sy);
                int right = Math.min(width, (int) ((best[3] + 1) * sx));
                int bottom = Math.min(Math.min(height, (int) ((best[4] + 1) * sy)), top + Math.round((right - left) * 1.3f));
                rects = new int[]{left, top, right, bottom};
                landmarks = new int[][]{place(left, top, right - left, bottom - top)};
            }
        }
        return rects.length / 4;
    }

    /** The rects of the last detection: left, top, right, bottom for each face. */
    public static synchronized int[] a() {
        return rects.clone();
    }

    /**
     * The landmarks of one face of the last detection as x,y pairs: left eye (8: outer corner,
     * upper lid, inner corner, lower lid), right eye (8), jaw contour (17, temple to temple), left
     * cheek polygon (6, from the jaw edge), right cheek polygon (6), outer lip (12), inner mouth (8).
     */
    public static synchronized int[] a(int faceIndex) {
        return faceIndex < landmarks.length ? landmarks[faceIndex].clone() : new int[0];
    }

    /**
     * A smoothed copy of the pixels (argb is not changed): an edge-preserving blur run across and
     * then down, radius times one per 100 px of the shorter side, where a neighbour counts less the
     * more it differs and not at all from level * 15 levels on, so edges stay and faint spots go.
     */
    public static int[] a(int[] argb, int width, int height, int radius, int level) {
        int r = radius * Math.max(1, Math.min(width, height) / 100);
        int[] across = new int[width * height], result = new int[width * height];
        blur(argb, across, width, height, r, level * 15f, 1, 0);
        blur(across, result, width, height, r, level * 15f, 0, 1);
        return result;
    }

    /** Turns detail into what it holds above base, per channel (0 where it is darker), opaque. */
    public static void a(int[] detail, int[] base) {
        for (int i = 0; i < detail.length; i++) {
            int out = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                out |= Math.max(0, (detail[i] >> shift & 0xFF) - (base[i] >> shift & 0xFF)) << shift;
            }
            detail[i] = out;
        }
    }

    /**
     * The iris centre inside the rect, as an offset from its top-left: the centre of the pixels
     * whose brightness lies in the darkest quarter of the rect's range.
     */
    public static int[] a(Bitmap bitmap, int left, int top, int width, int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, left, top, width, height);
        int[] luma = new int[pixels.length];
        int min = 255, max = 0;
        for (int i = 0; i < pixels.length; i++) {
            luma[i] = ((pixels[i] >> 16 & 0xFF) * 299 + (pixels[i] >> 8 & 0xFF) * 587 + (pixels[i] & 0xFF) * 114) / 1000;
            min = Math.min(min, luma[i]);
            max = Math.max(max, luma[i]);
        }
        long sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < luma.length; i++) {
            if (luma[i] <= min + (max - min) / 4) {
                sumX += i % width;
                sumY += i / width;
                count++;
            }
        }
        count = Math.max(1, count);
        return new int[]{(int) (sumX / count), (int) (sumY / count)};
    }

    // One direction (dx, dy) of the edge-preserving blur; a neighbour's weight falls with its
    // largest channel difference from the pixel, and all channels share it.
    private static void blur(int[] in, int[] out, int width, int height, int r, float reach, int dx, int dy) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = in[y * width + x];
                float red = 0, green = 0, blue = 0, weights = 0;
                for (int d = -r; d <= r; d++) {
                    int nx = x + d * dx, ny = y + d * dy;
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                    int n = in[ny * width + nx];
                    int diff = Math.max(Math.abs((n >> 16 & 0xFF) - (c >> 16 & 0xFF)),
                            Math.max(Math.abs((n >> 8 & 0xFF) - (c >> 8 & 0xFF)), Math.abs((n & 0xFF) - (c & 0xFF))));
                    float weight = 1 - diff / reach;
                    if (weight > 0) {
                        red += weight * (n >> 16 & 0xFF);
                        green += weight * (n >> 8 & 0xFF);
                        blue += weight * (n & 0xFF);
                        weights += weight;
                    }
                }
                out[y * width + x] = 0xFF000000 | Math.round(red / weights) << 16 | Math.round(green / weights) << 8
                        | Math.round(blue / weights);
            }
        }
    }

    // The landmarks of a face in the rect, at typical proportions (fractions of width and height).
    private static int[] place(int left, int top, int w, int h) {
        float[] points = new float[130];
        int n = 0;
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < 8; k++) {
                double angle = Math.PI - k * Math.PI / 4;
                float x = 0.32f + 0.10f * (float) Math.cos(angle);
                points[n++] = side == 0 ? x : 1 - x;
                points[n++] = 0.42f - 0.045f * (float) Math.sin(angle);
            }
        }
        for (int k = 0; k < 17; k++) {
            double angle = Math.PI - k * Math.PI / 16;
            points[n++] = 0.5f + 0.5f * (float) Math.cos(angle);
            points[n++] = 0.42f + 0.58f * (float) Math.sin(angle);
        }
        float[] cheek = {0.04f, 0.62f, 0.03f, 0.48f, 0.24f, 0.52f, 0.40f, 0.62f, 0.34f, 0.76f, 0.12f, 0.80f};
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < cheek.length; k += 2) {
                points[n++] = side == 0 ? cheek[k] : 1 - cheek[k];
                points[n++] = cheek[k + 1];
            }
        }
        float[][] mouths = {{12, 0.16f, 0.055f}, {8, 0.11f, 0.018f}};
        for (float[] mouth : mouths) {
            for (int k = 0; k < mouth[0]; k++) {
                double angle = Math.PI - k * 2 * Math.PI / mouth[0];
                points[n++] = 0.5f + mouth[1] * (float) Math.cos(angle);
                points[n++] = 0.80f - mouth[2] * (float) Math.sin(angle);
            }
        }
        int[] result = new int[points.length];
        for (int i = 0; i < points.length; i += 2) {
            result[i] = left + Math.round(points[i] * w);
            result[i + 1] = top + Math.round(points[i + 1] * h);
        }
        return result;
    }
}
