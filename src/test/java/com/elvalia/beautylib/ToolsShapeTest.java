/*
 * Runs the shape tools, compare, straighten, reset all, back and recreation on a face that has
 * dark eye bags and a green left band. The setup opens the editor from the intent the crop screen
 * starts and keeps the controller for recreation. use opens a tool, slides its bar and copies the
 * canvas. measure, changed and far turn bitmaps into counts that the tests bound.
 * cancelDropsApplyKeeps checks the shared rules: the edit stays inside FACE, cancel restores the
 * original, and a repeated apply reproduces the edit in both workBitmap and sourceBitmap.
 */
package com.elvalia.beautylib;

import static beauty.plus.beautycamplus.AppRun.click;
import static beauty.plus.beautycamplus.AppRun.idle;
import static beauty.plus.beautycamplus.AppRun.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import beauty.plus.beautycamplus.AppRun;
import beauty.plus.beautycamplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Slim, eye bag, enlarge, brighten, compare, straighten, reset all, back on a panel and recreation,
 * each run the way a user runs it: a photo with a face, through crop into the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToolsShapeTest {
    // The synthetic face (AppRun.facePicture) lies inside FACE; BAG is the core of the left eye bag.
    private static final Rect ALL = new Rect(0, 0, 480, 640), FACE = new Rect(110, 130, 370, 490),
            BAG = new Rect(186, 294, 208, 302), EYE = new Rect(160, 245, 230, 300), CHEEKS = new Rect(0, 320, 480, 361);

    /**
     * This is kept so that recreation can rebuild the activity and fetch the new instance.
     */
    private ActivityController<BeautyActivity> controller;
    private BeautyActivity editor;
    private Bitmap original;

    @Before
    public void openEditor() throws Exception {
        AppRun.prepare();
        File photo = AppRun.facePicture(new File("target/tools-shape/face.png").getAbsoluteFile(), true);
        // Dark bags under both eyes, and a green band down the left edge so mirroring shows.
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(175, 125, 105));
        // Anti-aliased bag ovals darker than the skin; BAG covers the core of the left one.
        canvas.drawOval(175, 290, 218, 306, paint);
        canvas.drawOval(262, 290, 305, 306, paint);
        paint.setColor(Color.rgb(40, 160, 60));
        // The band covers x 0..59 only, so a horizontal flip moves it to the right edge.
        canvas.drawRect(0, 0, 60, 640, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The editor is built from the intent the crop screen started, read from its shadow, so it
        // gets exactly what crop passes.
        controller = Robolectric.buildActivity(BeautyActivity.class, shadowOf(AppRun.cropDone(photo)).getNextStartedActivity()).setup();
        idle();
        editor = controller.get();
        original = editor.sourceBitmap;
    }

    @Test
    public void slimNarrowsTheCheeks() {
        Bitmap slim = use(R.id.beauty_button_slim);
        // measure 3 counts pixels with red above 200 in the cheek rows, and slim must cut that
        // count below 24/25 of the original. For example, 8000 must fall under 7680.
        assertTrue(measure(slim, CHEEKS, 3) < measure(original, CHEEKS, 3) * 24 / 25);
        cancelDropsApplyKeeps(R.id.beauty_button_slim, slim);
    }

    @Test
    public void eyeBagEvensOutTheDarkBag() {
        Bitmap eyeBag = use(R.id.beauty_button_eye_bag);
        // The mean distance from the skin colour in BAG must fall by more than 15.
        assertTrue(measure(eyeBag, BAG, 0) < measure(original, BAG, 0) - 15);
        cancelDropsApplyKeeps(R.id.beauty_button_eye_bag, eyeBag);
    }

    @Test
    public void enlargeGrowsTheEyes() {
        Bitmap enlarged = use(R.id.beauty_button_enlarge);
        // The number of dark pixels (red below 100) in EYE must grow by more than a fifth; for
        // example, 300 must become more than 361.
        assertTrue(measure(enlarged, EYE, 2) > measure(original, EYE, 2) * 6 / 5);
        cancelDropsApplyKeeps(R.id.beauty_button_enlarge, enlarged);
    }

    @Test
    public void brightenLightensUnderTheEyes() {
        Bitmap bright = use(R.id.beauty_button_brighten);
        // The mean brightness in BAG must rise by more than 50.
        assertTrue(measure(bright, BAG, 1) > measure(original, BAG, 1) + 50);
        cancelDropsApplyKeeps(R.id.beauty_button_brighten, bright);
    }

    @Test
    public void holdingCompareShowsTheOriginalAndLettingGoTheEdit() {
        Bitmap untouched = drawn();
        use(R.id.beauty_button_enlarge);
        click(editor, R.id.beauty_action_apply);
        Bitmap edited = drawn();
        Rect canvas = new Rect(0, 0, edited.getWidth(), edited.getHeight());
        assertTrue(changed(edited, untouched, canvas) > 1000);
        View compare = editor.findViewById(R.id.beauty_button_compare);
        // While compare is held down, the view draws the untouched picture, and letting go brings
        // back the edit. Both states are read from drawn().
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(0, changed(drawn(), untouched, canvas));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, changed(drawn(), edited, canvas));
    }

    @Test
    public void straightenTurnsAndMirrorsTheCanvasAndResetPutsItBack() {
        Bitmap upright = drawn();
        // Each button with where a canvas pixel at (u, v) from the centre came from.
        int[][] turns = {{R.id.button_straighten_rotate_left, 0, -1, 1, 0}, {R.id.button_straighten_rotate_right, 0, 1, -1, 0},
                {R.id.button_straighten_flip_horizontal, -1, 0, 0, 1}, {R.id.button_straighten_flip_vertical, 1, 0, 0, -1}};
        // For rotate left, t gives sx = cx - v and sy = cy + u, so the pixel 10 right of the
        // centre came from 10 below it.
        for (int[] t : turns) {
            click(editor, t[0]);
            // Reset must restore the upright drawing exactly before the next button, so each turn
            // starts from upright.
            assertEquals(0, mismatches(upright, drawn(), t));
            click(editor, R.id.beauty_edit_reset);
            assertEquals(0, changed(drawn(), upright, new Rect(0, 0, upright.getWidth(), upright.getHeight())));
        }
    }

    @Test
    public void resetAllReturnsToTheUntouchedPicture() {
        use(R.id.beauty_button_slim);
        click(editor, R.id.beauty_action_apply);
        use(R.id.beauty_button_brighten);
        click(editor, R.id.beauty_action_apply);
        assertTrue(changed(editor.beautyView.workBitmap, original, FACE) > 1000);
        click(editor, R.id.beauty_button_save_reset);
        // Reset all must restore workBitmap, baseBitmap and sourceBitmap alike.
        for (Bitmap canvas : new Bitmap[]{editor.beautyView.workBitmap, editor.beautyView.baseBitmap, editor.beautyView.sourceBitmap}) {
            assertEquals(0, changed(canvas, original, ALL));
        }
        click(editor, R.id.beauty_button_slim);
        // The slim bar reopens at 0 after reset all.
        assertEquals(0, ((SeekBar) editor.findViewById(R.id.beauty_seekbar)).getProgress());
    }

    @Test
    public void backOnAnOpenPanelDropsThePendingEdit() {
        use(R.id.beauty_button_slim);
        editor.onBackPressed();
        idle();
        // Back closes the panel, the flipper shows child 4, and neither the canvas nor the source
        // keeps the slim edit.
        assertEquals(4, ((ViewFlipper) editor.findViewById(R.id.beauty_view_flipper)).getDisplayedChild());
        assertEquals(0, changed(editor.beautyView.workBitmap, original, ALL));
        assertEquals(0, changed(editor.beautyView.sourceBitmap, original, ALL));
    }

    @Test
    public void recreationKeepsTheFaceAndTheAppliedFilter() {
        click(editor, R.id.beauty_auto);
        ((RecyclerView) editor.findViewById(R.id.beauty_filter_recycler_view)).getChildAt(5).performClick();
        // Filter child 5 is picked in the auto panel and applied. After recreate, the activity and
        // the view's state must both hold index 5, and cropRect must be unchanged.
        click(editor, R.id.beauty_action_apply_auto);
        assertEquals(5, editor.beautyView.state.filterIndex);
        Rect face = new Rect(editor.beautyView.cropRect);
        controller.recreate();
        idle();
        editor = controller.get();
        assertEquals(5, editor.selectedFilterIndex);
        assertEquals(5, editor.beautyView.state.filterIndex);
        assertEquals(face, editor.beautyView.cropRect);
        Bitmap slim = use(R.id.beauty_button_slim);
        assertTrue(changed(slim, original, FACE) > 1000);
        // Slim after recreation must still change only pixels inside FACE, which shows the face
        // placement was restored.
        assertEquals(changed(slim, original, FACE), changed(slim, original, ALL));
    }

    /** The edit stays inside the face; cancel drops it, and the same edit applied stays. */
    private void cancelDropsApplyKeeps(int tool, Bitmap edit) {
        assertTrue(changed(edit, original, FACE) > 1000);
        // Equal counts over FACE and ALL mean that nothing visibly changed outside FACE.
        assertEquals(changed(edit, original, FACE), changed(edit, original, ALL));
        click(editor, R.id.beauty_action_cancel);
        assertEquals(0, changed(editor.beautyView.workBitmap, original, ALL));
        // Apply reruns the same tool and slide, so the tool must be deterministic to match edit
        // within far's tolerance.
        use(tool);
        click(editor, R.id.beauty_action_apply);
        assertEquals(0, changed(editor.beautyView.workBitmap, edit, ALL));
        assertEquals(0, changed(editor.beautyView.sourceBitmap, edit, ALL));
    }

    /** What the canvas view shows. */
    private Bitmap drawn() {
        // idle lets pending layout and redraws finish before the view is drawn.
        idle();
        View view = editor.beautyView;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Sampled pixels of after that differ from before at (cx + a u + b v, cy + c u + d v), where (u, v) is
     * their place from the centre and t holds a, b, c, d from index 1.
     */
    private static int mismatches(Bitmap before, Bitmap after, int[] t) {
        int n = 0, w = after.getWidth(), h = after.getHeight();
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                // Every fourth pixel is sampled; (sx, sy) is where t maps it from, measured from
                // the centre.
                int u = x - w / 2, v = y - h / 2, sx = w / 2 + t[1] * u + t[2] * v, sy = h / 2 + t[3] * u + t[4] * v;
                boolean near = false;
                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        // A neighbour within one pixel that is not far, or a neighbour past the
                        // edge, counts as a match. n counts samples where no neighbour matches.
                        near |= sx + i < 0 || sy + j < 0 || sx + i >= w || sy + j >= h
                                || !far(after.getPixel(x, y), before.getPixel(sx + i, sy + j));
                    }
                }
                n += near ? 0 : 1;
            }
        }
        return n;
    }

    /** Opens the tool, moves its bar to the top and lets go; returns a copy of what the canvas shows. */
    private Bitmap use(int tool) {
        click(editor, tool);
        slide(editor, R.id.beauty_seekbar, 25);
        // The canvas is copied because workBitmap changes with later clicks.
        return editor.beautyView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Over r: 0 the mean distance from the skin colour, 1 the mean brightness, 2 the dark pixels, 3 the skin pixels. */
    private static int measure(Bitmap b, Rect r, int what) {
        long sum = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int p = b.getPixel(x, y), red = Color.red(p), green = Color.green(p), blue = Color.blue(p);
                sum += what == 0 ? Math.abs(red - 224) + Math.abs(green - 172) + Math.abs(blue - 140)
                        : what == 1 ? (red + green + blue) / 3 : what == 2 ? (red < 100 ? 1 : 0) : (red > 200 ? 1 : 0);
            }
        }
        // Kinds 0 and 1 are averaged over the area, while kinds 2 and 3 stay counts. For example,
        // BAG is 22 by 8, so its sum is divided by 176.
        return what < 2 ? (int) (sum / (r.width() * r.height())) : (int) sum;
    }

    /** Pixels inside r that differ visibly between a and b. */
    private static int changed(Bitmap a, Bitmap b, Rect r) {
        int n = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                if (far(a.getPixel(x, y), b.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean far(int p, int q) {
        // A difference is visible when the summed channel difference exceeds 24; for example,
        // (224, 172, 140) against (215, 165, 130) gives 9 + 7 + 10 = 26, which is far.
        return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                + Math.abs(Color.blue(p) - Color.blue(q)) > 24;
    }
}
