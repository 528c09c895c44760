/*
 * Checks EffectFragment's filter list, its ok, cancel and back handling, and the static
 * applyEffects, all on tiny bitmaps. Setup hosts the fragment in a plain AppCompatActivity on a
 * 4x4 picture of one colour, and every bitmap handed to the ready listener is kept in ready. Tests
 * click list entries by index and compare ready with pixels computed directly through
 * applyEffects. The filter state stays default while a filter is only chosen, and becomes applied
 * on ok. Reset followed by reapplyFilter brings back the untouched picture.
 */
package com.elvalia.lyrebirdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import beauty.plus.beautycamplus.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectFragmentTest {
    /**
     * One non-gray colour, so grayscale, sepia and invert each give a clearly different pixel.
     */
    private static final int PIXEL = Color.rgb(200, 120, 60);
    private EffectFragment fragment;
    private Bitmap ready;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PIXEL);
        fragment = new EffectFragment();
        fragment.setAutoApply(false);
        fragment.setBitmap(picture);
        fragment.setBitmapReadyListener(new EffectFragment.BitmapReadyListener() {
            @Override
            public void onBitmapReady(Bitmap bmp) {
                ready = bmp;
            }
        });
        // commitNow adds the fragment synchronously, so its view and filter list exist before any
        // test runs.
        activity.getSupportFragmentManager().beginTransaction()
                .add(container.getId(), fragment, "MY_FRAGMENT").commitNow();
    }

    private void choose(int index) {
        LinearLayout list = fragment.getView().findViewById(R.id.lib_filter_list);
        // The list must hold 33 entries before a child is clicked. The child index is then used as
        // the effect index, which the sepia comparison relies on.
        assertEquals(33, list.getChildCount());
        list.getChildAt(index).performClick();
    }

    @Test
    public void choosingMonoHandsGrayPictureAndOkKeepsIt() {
        choose(1);
        int c = ready.getPixel(2, 2);
        // 0.213 * 200 + 0.715 * 120 + 0.072 * 60 = 133
        assertEquals(133, Color.red(c), 2);
        assertEquals(Color.red(c), Color.green(c));
        assertEquals(Color.red(c), Color.blue(c));
        // Choosing a filter only previews it: the state stays default until ok.
        assertTrue(fragment.getFilterState().isDefault());
        fragment.myClickHandler(R.id.button_lib_ok);
        assertTrue(fragment.getFilterState().isFilterApplied());
    }

    @Test
    public void cancelDropsTheChoiceAndHandsBackTheKeptLook() {
        choose(2);
        // Ok keeps filter 2. Choosing 7 and cancelling must hand back that kept look, computed
        // here by running applyEffects(2) on a fresh copy of the colour.
        fragment.myClickHandler(R.id.button_lib_ok);
        choose(7);
        fragment.myClickHandler(R.id.button_lib_cancel);
        Bitmap sepia = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        sepia.eraseColor(PIXEL);
        EffectFragment.applyEffects(2, sepia);
        assertEquals(sepia.getPixel(0, 0), ready.getPixel(0, 0));
        // Cancel does not undo the earlier ok.
        assertTrue(fragment.getFilterState().isFilterApplied());
        choose(7);
        // Back drops the choice too and leaves closing the panel to the activity.
        assertFalse(fragment.handleBackPress());
        assertEquals(sepia.getPixel(0, 0), ready.getPixel(0, 0));
        fragment.getFilterState().reset();
        // Reset followed by reapplyFilter hands back the untouched colour and returns the state to
        // default.
        fragment.reapplyFilter();
        assertEquals(PIXEL, ready.getPixel(0, 0));
        assertTrue(fragment.getFilterState().isDefault());
    }

    @Test
    public void indexZeroLeavesTranslucentPixelsAndAFilterReplacesThem() {
        Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.argb(255, 10, 200, 90));
        bmp.setPixel(1, 0, Color.argb(128, 255, 255, 255));
        Bitmap before = bmp.copy(Bitmap.Config.ARGB_8888, true);
        // Index 0 leaves the bitmap unchanged bit for bit, translucent pixel included.
        EffectFragment.applyEffects(0, bmp);
        assertTrue(bmp.sameAs(before));
        // Invert in place: a translucent white pixel must become translucent black, not blend over itself.
        EffectFragment.applyEffects(7, bmp);
        // Each channel c of the opaque pixel becomes 255 - c, so (10, 200, 90) gives (245, 55,
        // 165).
        assertEquals(Color.argb(255, 245, 55, 165), bmp.getPixel(0, 0));
        // The translucent pixel keeps its alpha of 128, and its red goes from 255 to 0.
        assertEquals(128, Color.alpha(bmp.getPixel(1, 0)));
        assertEquals(0, Color.red(bmp.getPixel(1, 0)));
    }
}
