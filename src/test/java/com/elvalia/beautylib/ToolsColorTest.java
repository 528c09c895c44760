/*
 * Exercises the colour tools and their landmark editing on a face painted with exact eye whites,
 * irises, lips and teeth. The setup saves that face as PNG and opens the editor on it, keeping the
 * opened source as original. swatch taps a colour in the panel, and shown, at and dist read and
 * compare pixels at the fixed points. Each test opens a tool and checks that the target region
 * changes and its neighbours stay exact. It then checks that cancel restores the canvas and apply
 * writes the result into beautyView.sourceBitmap.
 */
package com.elvalia.beautylib;

import static beauty.plus.beautycamplus.AppRun.click;
import static beauty.plus.beautycamplus.AppRun.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;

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
import java.util.HashSet;
import java.util.Set;

import unnamed.BeautyFilters;

/** The colour tools (lips, blush, base, eye lens, teeth) and their landmark editing, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToolsColorTest {

    // Points of the picture: upper lip, inner mouth (teeth), skin beside the lips, left iris.
    private static final int[] LIP = {240, 370}, TEETH = {240, 383}, SKIN = {200, 364}, IRIS = {197, 266};

    private BeautyActivity editor;
    /**
     * This is the editor's source as opened; every check measures the canvas against it.
     */
    private Bitmap original;

    @Before
    public void openEditor() throws Exception {
        AppRun.prepare();
        // The synthetic face with eye whites, irises, lips and teeth where the detector looks for them.
        File photo = AppRun.facePicture(new File("target/tools3/face.png").getAbsoluteFile(), true);
        Bitmap face = BitmapFactory.decodeFile(photo.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(face);
        Paint paint = new Paint();
        paint.setColor(0xFFE0AC8C);
        // Skin paint covers 195..285 by 380..420, so only the lips and teeth painted next show in
        // the mouth area.
        canvas.drawRect(195, 380, 285, 420, paint);
        paint.setColor(0xFFF0F0F0);
        canvas.drawOval(174, 253, 220, 280, paint);
        canvas.drawOval(259, 253, 305, 280, paint);
        paint.setColor(0xFF503020);
        canvas.drawCircle(197, 266, 11, paint);
        canvas.drawCircle(282, 266, 11, paint);
        paint.setColor(0xFFBE505A);
        // The lips oval 202..278 by 366..400 holds LIP, the teeth oval inside it holds TEETH, and
        // SKIN at (200, 364) lies just outside the lips.
        canvas.drawOval(202, 366, 278, 400, paint);
        paint.setColor(0xFFDCC896);
        canvas.drawOval(214, 377, 266, 389, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor = AppRun.openEditor(photo);
        original = editor.sourceBitmap;
    }

    @Test
    public void lipColourTintsLipsOnlyAndMouthSwitchCancelAndApplyWork() {
        click(editor, R.id.beauty_button_lips);
        swatch(0);
        slide(editor, R.id.beauty_color_seekbar, 25);
        int target = BeautyFilters.lipColors[0];
        // The lip pixel must come more than 25 closer to the swatch colour, in dist's summed
        // channel distance.
        assertTrue(dist(at(shown(), LIP), target) < dist(at(original, LIP), target) - 25);
        assertEquals(at(original, SKIN), at(shown(), SKIN));
        assertEquals(at(original, TEETH), at(shown(), TEETH));
        // The switch starts at "mouth open"; closed, the inner mouth is coloured too.
        editor.findViewById(R.id.beauty_action_switch_mouth).performClick();
        AppRun.idle();
        assertTrue(dist(at(shown(), TEETH), at(original, TEETH)) > 25);

        click(editor, R.id.beauty_action_cancel_color);
        assertEquals(at(original, LIP), at(shown(), LIP));
        click(editor, R.id.beauty_button_lips);
        swatch(0);
        // Applying without sliding must still change the lips, and the canvas then shows the new
        // source.
        click(editor, R.id.beauty_action_apply_color);
        assertNotEquals(at(original, LIP), at(editor.beautyView.sourceBitmap, LIP));
        assertEquals(at(editor.beautyView.sourceBitmap, LIP), at(shown(), LIP));
    }

    @Test
    public void blushReddensCheeksInFourStylesAndApplyKeepsIt() {
        click(editor, R.id.beauty_button_blush);
        swatch(0);
        slide(editor, R.id.beauty_color_seekbar, 25);
        Set<Integer> shapes = new HashSet<>();
        // Every style must redden rows 280..360 by more than 200 in sum and leave rows 160..220
        // exact. Four distinct sums show four different shapes.
        for (int style : new int[]{R.id.blush_style_1, R.id.blush_style_2, R.id.blush_style_3, R.id.blush_style_4}) {
            click(editor, style);
            assertTrue(redder(shown(), 280, 360) > 200);
            assertEquals(0, redder(shown(), 160, 220));
            shapes.add(redder(shown(), 280, 360));
        }
        assertEquals(4, shapes.size());
        click(editor, R.id.beauty_action_apply_color);
        assertTrue(redder(editor.beautyView.sourceBitmap, 280, 360) > 200);
    }

    @Test
    public void baseColourTintsSkinAlikeOnEveryPickAndCancelDropsIt() {
        click(editor, R.id.beauty_button_base);
        swatch(2);
        int skin = shown().getPixel(240, 320);
        assertTrue(dist(skin, original.getPixel(240, 320)) > 15);
        swatch(4);
        swatch(2);
        // Picking 4 and then 2 again must reproduce the first pick of 2 exactly, so picks replace
        // each other rather than stacking.
        assertEquals(skin, shown().getPixel(240, 320));
        click(editor, R.id.beauty_action_cancel_color);
        assertEquals(original.getPixel(240, 320), shown().getPixel(240, 320));
    }

    @Test
    public void eyeColourTintsIrisNotSkinAndApplyKeepsIt() {
        click(editor, R.id.beauty_button_eyecolor);
        swatch(1);
        slide(editor, R.id.beauty_color_seekbar, 25);
        int iris = at(shown(), IRIS), before = at(original, IRIS);
        // Swatch 1 must raise the iris green by more than 20 and lower its red, while (197, 300)
        // below the eye stays exact.
        assertTrue(Color.green(iris) - Color.green(before) > 20 && Color.red(iris) < Color.red(before));
        assertEquals(original.getPixel(197, 300), shown().getPixel(197, 300));
        click(editor, R.id.beauty_action_apply_color);
        assertEquals(iris, at(editor.beautyView.sourceBitmap, IRIS));
    }

    @Test
    public void teethWhiteningBrightensTeethOnlyAndCancelApplyWork() {
        click(editor, R.id.beauty_button_teeth);
        slide(editor, R.id.beauty_seekbar, 25);
        int teeth = at(shown(), TEETH), before = at(original, TEETH);
        // Whitening must raise blue by more than 15 without lowering red, and the lip pixel stays
        // exact.
        assertTrue(Color.blue(teeth) - Color.blue(before) > 15 && Color.red(teeth) >= Color.red(before));
        assertEquals(at(original, LIP), at(shown(), LIP));
        click(editor, R.id.beauty_action_cancel);
        assertEquals(before, at(shown(), TEETH));
        click(editor, R.id.beauty_button_teeth);
        slide(editor, R.id.beauty_seekbar, 25);
        click(editor, R.id.beauty_action_apply);
        assertEquals(teeth, at(editor.beautyView.sourceBitmap, TEETH));
    }

    @Test
    public void landmarkEditingShowsHandlesAndApplyOrCancelReturnsToTheTool() {
        // Each row holds the tool button, the button that ends landmark editing, the expected
        // number of regions, and the button that closes the tool.
        int[][] runs = {{R.id.beauty_button_lips, R.id.beauty_action_apply, 20, R.id.beauty_action_cancel_color},
                {R.id.beauty_button_eyecolor, R.id.beauty_action_cancel, 18, R.id.beauty_action_cancel_color},
                {R.id.beauty_button_teeth, R.id.beauty_action_apply, 8, R.id.beauty_action_cancel}};
        for (int[] run : runs) {
            click(editor, run[0]);
            BeautyActivity.BeautyMode tool = editor.currentMode;
            if (tool == BeautyActivity.BeautyMode.EYECOLOR) {
                swatch(1);
            }
            // plain is the view drawn before landmark editing, used to check that the handles
            // appear and then disappear.
            Bitmap plain = drawn();
            click(editor, R.id.beauty_button_landmark_edit);
            assertEquals(BeautyActivity.BeautyMode.LANDMARK, editor.currentMode);
            assertEquals(run[2], editor.beautyView.regions.size());
            if (tool == BeautyActivity.BeautyMode.EYECOLOR) {
                // The iris bar resizes the lens and redraws it.
                int radius = editor.beautyView.brushRadius;
                Bitmap lens = shown().copy(Bitmap.Config.ARGB_8888, false);
                slide(editor, R.id.beauty_seekbar, 25);
                // Sliding the bar in landmark mode must enlarge brushRadius and change the canvas.
                assertTrue(editor.beautyView.brushRadius > radius && !lens.sameAs(shown()));
            }
            Bitmap marked = drawn();
            assertTrue(!plain.sameAs(marked));
            click(editor, run[1]);
            assertEquals(tool, editor.currentMode);
            assertEquals(0, editor.beautyView.regions.size());
            // Back in the tool, the regions are cleared. Lips and teeth then draw exactly as
            // before, while the eye tool draws differently from the marked view.
            assertTrue(tool == BeautyActivity.BeautyMode.EYECOLOR ? !marked.sameAs(drawn()) : plain.sameAs(drawn()));
            click(editor, run[3]);
        }
    }

    // How much redder than the original the rows from top to bottom are, summed over the face.
    private int redder(Bitmap bitmap, int top, int bottom) {
        int sum = 0;
        for (int y = top; y < bottom; y += 2) {
            // Every second row and column is sampled, so rows 280..360 with columns 130..348 give
            // 40 by 110 = 4400 samples. Negative differences subtract from the sum.
            for (int x = 130; x < 350; x += 2) {
                sum += Color.red(bitmap.getPixel(x, y)) - Color.red(original.getPixel(x, y));
            }
        }
        return sum;
    }

    // The canvas view as it draws itself, handles included.
    private Bitmap drawn() {
        // The bitmap takes the view's laid-out size and includes everything the view draws,
        // handles included.
        Bitmap bitmap = Bitmap.createBitmap(editor.beautyView.getWidth(), editor.beautyView.getHeight(), Bitmap.Config.ARGB_8888);
        editor.beautyView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Bitmap shown() {
        return editor.beautyView.workBitmap;
    }

    private static int at(Bitmap bitmap, int[] point) {
        return bitmap.getPixel(point[0], point[1]);
    }

    /**
     * This sums the channel differences and ignores alpha; for example, (190, 80, 90) against
     * (200, 70, 90) gives 20.
     */
    private static int dist(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    // Taps the swatch at position in the colour panel's list.
    private void swatch(int position) {
        RecyclerView list = editor.findViewById(R.id.beauty_color_recycler_view);
        // The swatch at position must already be laid out in the list for its holder to be found
        // and tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRun.idle();
    }
}
