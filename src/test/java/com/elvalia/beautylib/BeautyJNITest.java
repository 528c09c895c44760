package com.elvalia.beautylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import unnamed.FaceFeature;
import unnamed.FaceResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyJNITest {

    @Test
    public void skinOvalIsOneFaceWithLandmarksInLayoutAndBluePictureHasNone() {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF1E3CC8);
        assertEquals(0, BeautyJNI.a(picture, null));
        assertEquals(0, BeautyJNI.a().length);

        Paint skin = new Paint();
        skin.setColor(0xFFE0AC90);
        new Canvas(picture).drawOval(150, 60, 250, 185, skin);
        assertEquals(1, BeautyJNI.a(picture, null));
        int[] rect = BeautyJNI.a();
        assertEquals(4, rect.length);
        Rect oval = new Rect(150, 60, 250, 185);
        assertTrue(Math.abs(rect[0] - 150) <= 4 && Math.abs(rect[1] - 60) <= 4
                && Math.abs(rect[2] - 250) <= 4 && Math.abs(rect[3] - 185) <= 4);

        FaceResult face = new FaceResult(BeautyJNI.a(0), rect);
        List<List<FaceFeature>> lists = List.of(face.getBrushStrokes(), face.getEyeStrokes(), face.getContourLandmarks(),
                face.getFaceLandmarks(), face.getBrowLandmarks(), face.getCheekLandmarks(), face.getLipLandmarks());
        int[] sizes = {8, 8, 17, 6, 6, 12, 8};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], lists.get(i).size());
            for (FaceFeature f : lists.get(i)) {
                assertTrue(new Rect(oval.left - 5, oval.top - 5, oval.right + 5, oval.bottom + 5).contains((int) f.getPoint().x, (int) f.getPoint().y));
                assertTrue(f.getColor() != -1);
            }
        }
        // Left eye left of the right eye, both above the mouth, inner mouth inside the outer lip,
        // the slimmed points 0 on opposite jaw edges.
        assertTrue(centre(face.getBrushStrokes()).x < centre(face.getEyeStrokes()).x);
        assertTrue(centre(face.getEyeStrokes()).y < centre(face.getCheekLandmarks()).y);
        assertEquals(centre(face.getCheekLandmarks()).y, centre(face.getLipLandmarks()).y, 2);
        assertTrue(face.getFaceLandmarks().get(0).getPoint().x < 160 && face.getBrowLandmarks().get(0).getPoint().x > 240);
        assertNotSame(face.getFaceBounds(), face.getFaceBounds());
        assertEquals(new Rect(rect[0], rect[1], rect[2], rect[3]), face.getFaceBounds());
    }

    private static PointF centre(List<FaceFeature> points) {
        PointF c = new PointF();
        for (FaceFeature f : points) c.offset(f.getPoint().x / points.size(), f.getPoint().y / points.size());
        return c;
    }
}
