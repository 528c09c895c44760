/*
 * Splits a flat landmark array into seven point groups of fixed sizes and keeps the face rectangle
 * for getFaceBounds. Each point takes its group's handle colour.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The landmarks of one detected face, split into the point lists the tools use. The landmark
 * array holds x,y pairs in image coordinates, in this order: left eye (8 points, outer corner,
 * upper lid, inner corner, lower lid), right eye (8, the same), jaw contour (17, temple to
 * temple), left cheek polygon (6, starting at the jaw edge point that slimming moves), right
 * cheek polygon (6, its mirror), outer lip (12) and inner mouth (8).
 */
public class FaceResult {
    /**
     * The sizes add up to 65 points, so a full array holds 130 ints. index runs across groups, so
     * group g starts after the sizes of all the groups before it.
     */
    private static final int[] SIZES = {8, 8, 17, 6, 6, 12, 8};
    private static final int[] COLORS = {0xFF4CAF50, 0xFF4CAF50, 0xFFFF9800, 0xFFFF9800, 0xFFFF9800, 0xFFE91E63, 0xFF00BCD4};

    private final List<List<FaceFeature>> groups = new ArrayList<>();
    /**
     * Kept without copying; getFaceBounds reads left, top, right and bottom from its first four
     * slots.
     */
    private final int[] faceRect;

    public FaceResult(int[] landmarks, int[] faceRect) {
        this.faceRect = faceRect;
        int index = 0;
        for (int g = 0; g < SIZES.length; g++) {
            List<FaceFeature> group = new ArrayList<>();
            for (int i = 0; i < SIZES[g]; i++, index++) {
                // A short array leaves the later groups short or empty instead of failing, and
                // every group is still added, so the getters below never run out of indices.
                if (2 * index + 1 < landmarks.length) {
                    group.add(new FaceFeature(landmarks[2 * index], landmarks[2 * index + 1], COLORS[g]));
                }
            }
            groups.add(group);
        }
    }

    /**
     * The getters return the internal lists, so changes made through them change this result.
     */
    public List<FaceFeature> getLeftEyeLandmarks() {
        return groups.get(0);
    }

    public List<FaceFeature> getRightEyeLandmarks() {
        return groups.get(1);
    }

    public List<FaceFeature> getContourLandmarks() {
        return groups.get(2);
    }

    public List<FaceFeature> getLeftCheekLandmarks() {
        return groups.get(3);
    }

    public List<FaceFeature> getRightCheekLandmarks() {
        return groups.get(4);
    }

    public List<FaceFeature> getOuterLipLandmarks() {
        return groups.get(5);
    }

    public List<FaceFeature> getInnerMouthLandmarks() {
        return groups.get(6);
    }

    /** A new Rect each call, so the caller may widen it in place. */
    public Rect getFaceBounds() {
        return new Rect(faceRect[0], faceRect[1], faceRect[2], faceRect[3]);
    }
}
