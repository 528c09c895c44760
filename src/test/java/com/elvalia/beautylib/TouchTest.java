/*
 * Drives the beauty editor with real touch events on a generated face photo and checks pixels of
 * the view's workBitmap. Setup darkens a small dot on the cheek, saves the photo and opens the
 * editor on it. The tests then press buttons through AppRun and use drag, which maps image
 * coordinates through the view's viewMatrix and sends a down, a move and an up. One test covers an
 * acne tap and its undo. The other covers a lip-corner drag that is dropped on cancel and kept
 * after apply.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import beauty.plus.beautycamplus.AppRun;
import beauty.plus.beautycamplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The finger on the editor: the manual acne brush and the landmark handles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TouchTest {
    private BeautyActivity editor;
    private BeautyActivity.BeautyCanvasView view;

    @Before
    public void open() throws Exception {
        AppRun.prepare();
        File photo = AppRun.facePicture(new File("target/touch/face.jpg"), true);
        // A faint blemish on the cheek, of the kind the acne layer evens out.
        Bitmap face = BitmapFactory.decodeFile(photo.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        // The dot's green is 130, well below the surrounding skin, which the acne test checks as a
        // gap of more than 30.
        paint.setColor(Color.rgb(185, 130, 105));
        // The dot has a 4 px radius at image point (250, 330). The acne test taps exactly there
        // and samples plain skin 30 px above, at (250, 300).
        new Canvas(face).drawCircle(250, 330, 4, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is written back over the same file so the editor opens the picture with
            // the blemish. JPEG is lossy, so the pixel checks below allow a tolerance.
            face.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        editor = AppRun.openEditor(photo);
        view = editor.beautyView;
    }

    /** Presses at one image point, moves to another and lets go. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        float[] at = {fromX, fromY, toX, toY};
        // Mapping through viewMatrix lets callers give image pixels while the events land at the
        // matching screen positions. A tap is a drag whose two points are the same.
        view.viewMatrix.mapPoints(at);
        // Event times 0, 1 and 2 keep down, move and up in order. The up repeats the move's
        // position, so the gesture ends where it moved.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, at[2], at[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, at[2], at[3], 0));
        AppRun.idle();
    }

    private int green(int x, int y) {
        // Reads the edited image in image coordinates, not what is drawn on screen.
        return Color.green(view.workBitmap.getPixel(x, y));
    }

    @Test
    public void manualAcneTapRemovesSpotAndUndoBringsItBack() throws Exception {
        // The acne button is pressed first so that the tap below acts as the manual acne brush.
        AppRun.click(editor, R.id.beauty_button_acne);
        int spot = green(250, 330), skin = green(250, 300);
        // This precondition makes the later check meaningful: before the tap, the spot is more
        // than 30 darker in green than the cheek.
        assertTrue(skin - spot > 30);
        drag(250, 330, 250, 330);
        // After the tap the spot comes within 12 of the skin. Skin 30 px away moves by at most 6,
        // so the brush stays local.
        assertTrue(Math.abs(skin - green(250, 330)) < 12);
        assertEquals(skin, green(250, 300), 6);
        AppRun.click(editor, R.id.beauty_undo);
        // Undo brings the spot back to within 3 of its value before the tap.
        assertEquals(spot, green(250, 330), 3);
    }

    @Test
    public void draggedLipCornerIsUsedAfterApplyAndDroppedOnCancel() throws Exception {
        AppRun.click(editor, R.id.beauty_button_lips);
        AppRun.slide(editor, R.id.beauty_color_seekbar, 25);
        int skin = green(300, 383);
        PointF corner = new PointF();
        // The point is copied by value, so the later comparison is against the start position even
        // if getPoint hands out the landmark's own object.
        corner.set(view.outerLipLandmarks.get(6).getPoint());
        AppRun.click(editor, R.id.beauty_button_landmark_edit);
        drag(corner.x, corner.y, corner.x + 45, corner.y);
        AppRun.click(editor, R.id.beauty_action_cancel);
        // Dragging the corner 45 px right in edit mode and then cancelling must leave the landmark
        // exactly where it was.
        assertEquals(corner, view.outerLipLandmarks.get(6).getPoint());

        AppRun.click(editor, R.id.beauty_button_landmark_edit);
        drag(corner.x, corner.y, corner.x + 45, corner.y);
        // The second drag is checked before apply: the point follows the drag exactly, 45 px in x.
        assertEquals(new PointF(corner.x + 45, corner.y), view.outerLipLandmarks.get(6).getPoint());
        AppRun.click(editor, R.id.beauty_action_apply);
        // The slider is set again after apply so the lips are repainted with the moved outline.
        // Then (300, 383), which was skin before, must lose more than 20 of its green.
        AppRun.slide(editor, R.id.beauty_color_seekbar, 25);
        assertTrue(skin - green(300, 383) > 20);
    }
}
