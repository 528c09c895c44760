/*
 * Runs auto beauty, filters, skin smoothing and the acne panel on a face whose skin is given a
 * seeded grain and a faint spot. The setup rewrites the synthetic face file and opens the editor
 * on it, so every test starts with sourceBitmap and workBitmap alike. grain measures texture on
 * the forehead, and spotLift measures the acne result at the spot. Most tests follow one pattern:
 * a preview changes only workBitmap, cancel drops it, and apply moves it into sourceBitmap, after
 * which both bitmaps match again.
 */
package com.elvalia.beautylib;

import static beauty.plus.beautycamplus.AppRun.click;
import static beauty.plus.beautycamplus.AppRun.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import beauty.plus.beautycamplus.AppRun;
import beauty.plus.beautycamplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/** Auto beauty, filters, skin smoothing and the acne panel, run from the launcher on a face. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToolsAutoTest {
    // A faint spot on the forehead (the face's own dots are darker than the smoothing reaches).
    private static final int SPOT_X = 200, SPOT_Y = 205;
    private BeautyActivity editor;
    private BeautyActivity.BeautyCanvasView view;

    @Before
    public void openEditorOnTexturedFace() throws Exception {
        AppRun.prepare();
        File photo = AppRun.facePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg"), true);
        // The decoded bitmap is copied as mutable ARGB_8888 so that setPixel and the Canvas can
        // draw on it.
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        // Seed 1 makes the noise identical on every run, so the grain thresholds are stable.
        Random random = new Random(1);
        for (int y = 140; y < 480; y++) {
            for (int x = 120; x < 360; x++) {
                // d lies in -15..15 and is added to all three channels, so only the brightness
                // jitters, not the hue.
                int c = picture.getPixel(x, y), d = random.nextInt(31) - 15;
                // Only pixels with red above 200 get noise, which keeps the texture on the skin
                // inside the box.
                if (Color.red(c) > 200) {
                    picture.setPixel(x, y, Color.rgb(Color.red(c) + d, Color.green(c) + d, Color.blue(c) + d));
                }
            }
        }
        Paint spot = new Paint();
        spot.setColor(Color.rgb(196, 140, 112));
        new Canvas(picture).drawCircle(SPOT_X, SPOT_Y, 4, spot);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The file is rewritten in place as JPEG at quality 95, so openEditor loads the
            // textured face.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        editor = AppRun.openEditor(photo);
        view = editor.beautyView;
    }

    /** Mean step between neighbouring red values on the forehead: the skin's grain. */
    private static double grain(Bitmap bitmap) {
        double sum = 0;
        for (int y = 160; y < 190; y++) {
            for (int x = 200; x < 280; x++) {
                // This reads x + 1 up to 280. A flat patch gives 0, while reds alternating between
                // 210 and 220 give 10.
                sum += Math.abs(Color.red(bitmap.getPixel(x, y)) - Color.red(bitmap.getPixel(x + 1, y)));
            }
        }
        // There are 30 rows of 80 steps, so 2400 differences are averaged.
        return sum / (30 * 80);
    }

    private void assertShowsSource() {
        // sameAs compares size, config and pixels, so a match means no pending edit remains on the
        // canvas.
        assertTrue(view.workBitmap.sameAs(view.sourceBitmap));
    }

    @Test
    public void autoBeautySmoothsTheFaceOnlyAndApplyKeepsItCancelDropsIt() {
        double before = grain(view.sourceBitmap);
        click(editor, R.id.beauty_auto);
        slide(editor, R.id.beauty_auto_seekbar, 25);
        // The grain must at least halve, while (20, 20), which is background outside the face,
        // must stay exact.
        assertTrue(grain(view.workBitmap) < before / 2);
        assertEquals(view.sourceBitmap.getPixel(20, 20), view.workBitmap.getPixel(20, 20));
        click(editor, R.id.beauty_action_cancel_auto);
        assertShowsSource();
        // Delta 0: cancel must leave the source's grain untouched, so the preview never wrote into
        // sourceBitmap.
        assertEquals(before, grain(view.sourceBitmap), 0);

        click(editor, R.id.beauty_auto);
        slide(editor, R.id.beauty_auto_seekbar, 25);
        // Apply moves the result into sourceBitmap, and the canvas then shows that new source.
        click(editor, R.id.beauty_action_apply_auto);
        assertTrue(grain(view.sourceBitmap) < before / 2);
        assertShowsSource();
    }

    private void chooseFilter(int index) {
        click(editor, R.id.beauty_button_filter);
        // The list is looked up in effectFragment's view, and index counts the children of that
        // LinearLayout.
        LinearLayout list = editor.effectFragment.getView().findViewById(R.id.lib_filter_list);
        list.getChildAt(index).performClick();
        // idle runs the work the tap posted before any pixel is read.
        AppRun.idle();
    }

    @Test
    public void filterShowsAfterOkAndIsDroppedByCancel() {
        chooseFilter(1);
        click(editor, R.id.button_lib_cancel);
        assertShowsSource();

        chooseFilter(1);
        click(editor, R.id.button_lib_ok);
        int face = view.workBitmap.getPixel(240, 180);
        // After OK, the forehead pixel is grey (red equals blue within 1), while sourceBitmap
        // keeps red over blue by more than 50. So OK shows the filter without writing it into the
        // source.
        assertEquals(Color.red(face), Color.blue(face), 1);
        assertTrue(Color.red(view.sourceBitmap.getPixel(240, 180)) - Color.blue(view.sourceBitmap.getPixel(240, 180)) > 50);

        chooseFilter(2);
        click(editor, R.id.button_lib_cancel);
        // Cancelling a second pick must return the canvas to the first filter, not to the source.
        assertEquals(face, view.workBitmap.getPixel(240, 180));
    }

    @Test
    public void skinSmoothingSmoothsAndKeepsEarlierEditsApplyKeepsCancelDrops() {
        double before = grain(view.sourceBitmap);
        click(editor, R.id.beauty_button_skin);
        slide(editor, R.id.beauty_seekbar, 25);
        // Smoothing alone must bring the grain below 70 percent of the original.
        assertTrue(grain(view.workBitmap) < before * 0.7);
        click(editor, R.id.beauty_action_cancel);
        assertShowsSource();

        // After auto beauty is applied, smoothing must build on it, not bring back the old grain.
        click(editor, R.id.beauty_auto);
        slide(editor, R.id.beauty_auto_seekbar, 25);
        click(editor, R.id.beauty_action_apply_auto);
        // auto is the grain after auto beauty was applied; smoothing must go below it, so it must
        // start from the applied source.
        double auto = grain(view.sourceBitmap);
        click(editor, R.id.beauty_button_skin);
        slide(editor, R.id.beauty_seekbar, 25);
        assertTrue(grain(view.workBitmap) < auto);
        click(editor, R.id.beauty_action_apply);
        assertTrue(grain(view.sourceBitmap) < auto);
        assertShowsSource();
    }

    @Test
    public void skinSmoothingOfAFaceAsWideAsThePictureKeepsTheFaceInPlace() throws Exception {
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 70, 160));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(30, 260, 450, 620, skin);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "close.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        editor = AppRun.openEditor(photo);
        view = editor.beautyView;
        // A close face: the crop around it spans the whole width and starts below the top.
        assertEquals(480, view.cropRect.width());
        assertTrue(view.cropRect.top > 0);
        click(editor, R.id.beauty_button_skin);
        slide(editor, R.id.beauty_seekbar, 25);
        // (240, 300) lies in the upper part of the oval. The background red is 40 and the skin red
        // 224, so a shifted face would move this value far past the 10 allowed.
        assertEquals(Color.red(view.sourceBitmap.getPixel(240, 300)), Color.red(view.workBitmap.getPixel(240, 300)), 10);
    }

    private int spotLift() {
        // The result is positive when the canvas is redder at the spot than the source.
        return Color.red(view.workBitmap.getPixel(SPOT_X, SPOT_Y)) - Color.red(view.sourceBitmap.getPixel(SPOT_X, SPOT_Y));
    }

    @Test
    public void acneAutoLiftsTheSpotAndSurvivesManualAndBack() {
        click(editor, R.id.beauty_button_acne);
        // The acne tool opens in manual mode, and the auto panel switches that off.
        assertTrue(view.manualAcneMode);
        click(editor, R.id.beauty_panel_auto);
        assertFalse(view.manualAcneMode);
        slide(editor, R.id.beauty_custom_seekbar, 25);
        int lift = spotLift();
        assertTrue(lift > 12);

        click(editor, R.id.beauty_panel_manual);
        assertTrue(view.manualAcneMode);
        // Going to manual and back, then sliding again, must give the same lift, so the auto
        // result does not stack.
        assertEquals(lift, spotLift());
        click(editor, R.id.beauty_panel_auto);
        slide(editor, R.id.beauty_custom_seekbar, 25);
        assertEquals(lift, spotLift());

        click(editor, R.id.beauty_action_cancel);
        assertShowsSource();
        click(editor, R.id.beauty_button_acne);
        click(editor, R.id.beauty_panel_auto);
        slide(editor, R.id.beauty_custom_seekbar, 25);
        click(editor, R.id.beauty_action_apply);
        assertShowsSource();
        // editor.sourceBitmap keeps the picture as opened, while view.sourceBitmap takes the
        // applied edit, so their difference is the applied lift.
        assertTrue(Color.red(view.sourceBitmap.getPixel(SPOT_X, SPOT_Y)) > Color.red(editor.sourceBitmap.getPixel(SPOT_X, SPOT_Y)) + 12);
    }

    private BeautyActivity.BeautyCanvasView.Layer stroke(int left, int top) {
        // view.new Layer() creates the inner class bound to this canvas view. The white 10 by 10
        // patch is appended to appliedTools as a brush stroke would be.
        BeautyActivity.BeautyCanvasView.Layer stroke = view.new Layer();
        stroke.bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        stroke.bitmap.eraseColor(Color.WHITE);
        stroke.left = left;
        stroke.top = top;
        view.appliedTools.add(stroke);
        return stroke;
    }

    @Test
    public void undoTakesTheLastStrokeOffTheCanvas() {
        click(editor, R.id.beauty_button_acne);
        // Two strokes as the brush leaves them: patches laid over the picture.
        BeautyActivity.BeautyCanvasView.Layer first = stroke(215, 175);
        stroke(255, 175);
        click(editor, R.id.beauty_undo);
        assertEquals(1, view.appliedTools.size());
        assertTrue(view.appliedTools.contains(first));
        // The first patch covers 215..224 by 175..184 and stays white; (260, 180) lay under the
        // removed one and must show the source again.
        assertEquals(Color.WHITE, view.workBitmap.getPixel(220, 180));
        assertEquals(view.sourceBitmap.getPixel(260, 180), view.workBitmap.getPixel(260, 180));
    }

    @Test
    public void helpOverlayShowsAndATapHidesIt() {
        click(editor, R.id.beauty_button_acne);
        click(editor, R.id.beauty_help);
        View help = editor.findViewById(R.id.beauty_acne_help_layout);
        assertEquals(View.VISIBLE, help.getVisibility());
        // A tap on the overlay itself hides it, and the help button brings it back.
        click(editor, R.id.beauty_acne_help_layout);
        assertEquals(View.GONE, help.getVisibility());
        click(editor, R.id.beauty_help);
        assertEquals(View.VISIBLE, help.getVisibility());
    }
}
