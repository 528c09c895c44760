/*
 * Checks the lip colour tool end to end on a generated picture. open writes the picture with or
 * without a face, passes its path through the crop screen, follows to the editor, picks the lips
 * tool and moves the colour bar. Each test then starts with that tool's result pending. One test
 * compares every pixel before and after apply, and the other expects the no-face toast and an
 * unchanged canvas.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import beauty.plus.beautycamplus.AppRun;
import beauty.plus.beautycamplus.R;
import beauty.plus.beautycamplus.activity.CropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The editor opened from the crop screen on a picture with a face and on one without. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {

    /**
     * Every call writes picture.jpg anew in the cache, so the face flag alone decides what crop
     * and the editor receive.
     */
    private BeautyActivity open(boolean face) throws Exception {
        AppRun.prepare();
        File picture = AppRun.facePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg"), face);
        Intent intent = new Intent().putExtra("selectedImagePath", picture.getPath()).putExtra("MAX_SIZE", 1280);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        AppRun.click(crop, R.id.buttonDone);
        BeautyActivity editor = AppRun.next(crop, BeautyActivity.class);
        AppRun.click(editor, R.id.beauty_button_lips);
        AppRun.slide(editor, R.id.beauty_color_seekbar, 25);
        return editor;
    }

    @Test
    public void lipColourAppliedChangesPixelsInsideTheFaceOnly() throws Exception {
        BeautyActivity editor = open(true);
        AppRun.click(editor, R.id.beauty_action_apply_color);
        // editor.sourceBitmap is the picture as loaded and beautyView.workBitmap is what the
        // canvas shows after apply; both are read at the same (x, y).
        Bitmap before = editor.sourceBitmap, after = editor.beautyView.workBitmap;
        int inside = 0, outside = 0;
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                // The face oval of AppRun.facePicture: centre (240, 310), half-axes 120 and 170.
                float dx = (x - 240) / 120f, dy = (y - 310) / 170f;
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    // Inside means the oval sum is at most 1. For example, (360, 310) gives dx 1,
                    // dy 0 and sum 1, so it is inside; (240, 481) gives dy 171/170, so it is
                    // outside.
                    if (dx * dx + dy * dy <= 1) inside++; else outside++;
                }
            }
        }
        assertTrue("changed inside the face: " + inside, inside > 1000);
        // A single changed pixel off the oval fails the test.
        assertEquals(0, outside);
    }

    @Test
    public void withoutAFaceAToolToastsDetectFailedAndChangesNothing() throws Exception {
        BeautyActivity editor = open(false);
        // The toast is already up here, since open chose the tool and slid the bar on a faceless
        // picture.
        assertEquals(editor.getString(R.string.detectFailed), ShadowToast.getTextOfLatestToast());
        AppRun.click(editor, R.id.beauty_action_apply_color);
        assertTrue(editor.beautyView.workBitmap.sameAs(editor.sourceBitmap));
    }
}
