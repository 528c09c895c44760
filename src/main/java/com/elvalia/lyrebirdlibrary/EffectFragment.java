/*
 * Holds the filter list panel and turns a filter index into a filtered copy of the bitmap the host
 * sets. Tapping an item runs selectFilter, which records the index being tried and marks the item;
 * deliver then copies the bitmap, runs applyEffects on the copy and passes the result to the
 * listener. Two indices are kept: selectedIndex is the filter being tried and filterState.index
 * the one kept. Ok copies the first into the second, while cancel and back press copy the second
 * back. setBitmap and setBitmapReadyListener must be called before any tap or reapplyFilter,
 * because deliver uses both.
 */
package com.elvalia.lyrebirdlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import beauty.plus.beautycamplus.R;

/**
 * The filters panel of the editor and the filter engine the tools redraw through. Index 0 is no
 * filter; indices 1 to 32 each tint the picture through one colour matrix.
 */
public class EffectFragment extends Fragment {

    /**
     * The order fixes each filter's index: the list shows the names in this order, and name i uses
     * FILTER_PARAMS row i - 1 (33 names, 32 rows).
     */
    static final String[] FILTER_NAMES = {
            "None", "Mono", "Sepia", "Warm", "Cool", "Contrast", "Vintage", "Invert", "Bright",
            "Dark", "Vivid", "Fade", "Rose", "Lime", "Azure", "Lemon", "Violet", "Cyan", "Noir",
            "Sunset", "Ocean", "Forest", "Golden", "Frost", "Night", "Matte", "Lomo", "Chrome",
            "Dream", "Silver", "Pastel", "Drama", "Retro"};

    // One row per filter from index 1: saturation, contrast, brightness, red, green, blue gains.
    private static final float[][] FILTER_PARAMS = {
            {0f, 1f, 0f, 1f, 1f, 1f}, {0f, 1f, 0f, 1.07f, 0.87f, 0.66f},
            {1f, 1f, 0f, 1.12f, 1f, 0.86f}, {1f, 1f, 0f, 0.88f, 1f, 1.14f},
            {1f, 1.35f, 0f, 1f, 1f, 1f}, {0.6f, 0.85f, 20f, 1.08f, 0.98f, 0.8f},
            {1f, -1f, 0f, 1f, 1f, 1f}, {1f, 1f, 40f, 1f, 1f, 1f},
            {1f, 1f, -40f, 1f, 1f, 1f}, {1.7f, 1f, 0f, 1f, 1f, 1f},
            {0.5f, 0.8f, 25f, 1f, 1f, 1f}, {1f, 1f, 0f, 1.2f, 0.9f, 0.95f},
            {1f, 1f, 0f, 0.9f, 1.2f, 0.85f}, {1f, 1f, 0f, 0.85f, 0.95f, 1.25f},
            {1f, 1f, 0f, 1.15f, 1.15f, 0.75f}, {1f, 1f, 0f, 1.1f, 0.8f, 1.2f},
            {1f, 1f, 0f, 0.75f, 1.1f, 1.15f}, {0f, 1.5f, 0f, 1f, 1f, 1f},
            {1.2f, 1.1f, 0f, 1.2f, 0.95f, 0.75f}, {0.8f, 1f, 0f, 0.8f, 1.05f, 1.2f},
            {0.9f, 1.05f, -10f, 0.9f, 1.1f, 0.9f}, {1.1f, 1f, 10f, 1.15f, 1.05f, 0.8f},
            {0.5f, 1f, 30f, 0.9f, 1f, 1.1f}, {0.6f, 1.2f, -50f, 0.8f, 0.9f, 1.2f},
            {0.8f, 0.7f, 20f, 1f, 1f, 1f}, {1.4f, 1.3f, -10f, 1f, 1f, 1f},
            {1.2f, 1.2f, 10f, 1f, 1f, 1f}, {0.9f, 0.9f, 30f, 1.1f, 0.95f, 1.05f},
            {0f, 0.8f, 30f, 1f, 1f, 1.05f}, {0.6f, 0.9f, 40f, 1f, 1f, 1f},
            {0.7f, 1.6f, -20f, 1f, 1f, 1f}, {0.7f, 1.1f, 0f, 1.1f, 1f, 0.7f}};

    /** One paint per filter index (entry 0 stays null); filled by initFilterCache. */
    public static Paint[] filterCache;

    public interface BitmapReadyListener {
        void onBitmapReady(Bitmap bmp);
    }

    /** The filter kept by ok; 0 when none is. */
    public static class FilterState {
        int index;

        public boolean isFilterApplied() {
            return index != 0;
        }

        public boolean isDefault() {
            return !isFilterApplied();
        }

        public void reset() {
            index = 0;
        }
    }

    /**
     * The kept filter; its index is saved to and restored from the instance state under
     * "filterIndex".
     */
    private final FilterState filterState = new FilterState();
    /**
     * The unfiltered source of every deliver; it is only copied here, never drawn onto.
     */
    private Bitmap bitmap;
    private boolean autoApply;
    private int selectedTab;
    /**
     * Index of the item being tried and highlighted; it can differ from filterState.index until ok
     * or cancel.
     */
    private int selectedIndex;
    private BitmapReadyListener bitmapReadyListener;
    /**
     * Set in onCreateView and null before the view exists, which markSelected and setSelectedTab
     * check.
     */
    private LinearLayout filterList;

    /**
     * Each paint's matrix applies saturation first, then scales every channel about mid-grey by
     * the contrast, adds the brightness offset and multiplies by that channel's gain. Example:
     * Contrast (index 5, row {1, 1.35, 0, 1, 1, 1}) gives shift 127.5 · (1 − 1.35) = −44.6, so 200
     * becomes 270 − 44.6 ≈ 225.4, while 127.5 stays at 127.5.
     */
    public static void initFilterCache() {
        Paint[] cache = new Paint[FILTER_NAMES.length];
        for (int i = 1; i < cache.length; i++) {
            float[] p = FILTER_PARAMS[i - 1];
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(p[0]);
            // Example: Invert (index 7, contrast −1) gives shift 255, so each channel v becomes
            // 255 − v.
            float shift = 127.5f * (1f - p[1]) + p[2];
            matrix.postConcat(new ColorMatrix(new float[]{
                    p[1] * p[3], 0, 0, 0, shift * p[3],
                    0, p[1] * p[4], 0, 0, shift * p[4],
                    0, 0, p[1] * p[5], 0, shift * p[5],
                    0, 0, 0, 1, 0}));
            cache[i] = new Paint();
            cache[i].setColorFilter(new ColorMatrixColorFilter(matrix));
            // SRC replaces each pixel, so translucent pixels are not blended over their old value.
            cache[i].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        // The array is assigned only after every entry is filled.
        filterCache = cache;
    }

    /** Filters the mutable bmp in place by drawing it onto itself; index 0 leaves it as it is. */
    public static void applyEffects(int index, Bitmap bmp) {
        // Index 0 has no cache entry, so it returns before the null paint at filterCache[0] is
        // reached.
        if (index == 0) {
            return;
        }
        // Built lazily on first use if initFilterCache was not called earlier.
        if (filterCache == null) {
            initFilterCache();
        }
        // Canvas needs a mutable bitmap; deliver provides one by copying with mutable set to true.
        new Canvas(bmp).drawBitmap(bmp, 0, 0, filterCache[index]);
    }

    public FilterState getFilterState() {
        return filterState;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** With auto apply, choosing a filter keeps it at once, without waiting for ok. */
    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    /** The panel has one tab, the filter list; the list is scrolled to show item tab first. */
    public void setSelectedTab(int tab) {
        selectedTab = tab;
        // Before the view exists only the value is stored; onCreateView scrolls to it once the
        // list is built.
        if (filterList != null) {
            scrollToTab();
        }
    }

    public void setBitmapReadyListener(BitmapReadyListener listener) {
        bitmapReadyListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation both indices start from the saved kept filter, so a filter that was being
        // tried but not kept is not restored.
        if (savedInstanceState != null) {
            filterState.index = savedInstanceState.getInt("filterIndex");
            selectedIndex = filterState.index;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("filterIndex", filterState.index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lib_fragment_effect, container, false);
        filterList = view.findViewById(R.id.lib_filter_list);
        // One text item per name, in order, so the child at position i stands for filter i;
        // markSelected and scrollToTab rely on this.
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            TextView item = new TextView(getContext());
            item.setText(FILTER_NAMES[i]);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(24, 0, 24, 0);
            // Copied into a final local so each listener captures its own index.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter(index);
                }
            });
            filterList.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Highlights the restored selection, then scrolls the list.
        markSelected();
        scrollToTab();
        return view;
    }

    void selectFilter(int index) {
        selectedIndex = index;
        // With auto apply the kept index follows every tap, so ok, cancel and back press find
        // nothing to undo.
        if (autoApply) {
            filterState.index = index;
        }
        markSelected();
        deliver(index);
    }

    /** Hands the listener a filtered copy of the set bitmap. */
    private void deliver(int index) {
        // The mutable ARGB_8888 copy leaves the set bitmap untouched and gives applyEffects
        // something it can draw onto; every call hands out a new bitmap.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        applyEffects(index, result);
        bitmapReadyListener.onBitmapReady(result);
    }

    private void markSelected() {
        if (filterList != null) {
            for (int i = 0; i < filterList.getChildCount(); i++) {
                // Only the item at selectedIndex gets the pink background and all others are
                // cleared, so at most one item is marked.
                filterList.getChildAt(i).setBackgroundColor(i == selectedIndex ? 0xFFE91E63 : Color.TRANSPARENT);
            }
        }
    }

    private void scrollToTab() {
        // The list's parent is cast to HorizontalScrollView, so the layout must nest the list
        // directly in one. The scroll is posted so it runs after layout, when the item's left edge
        // is known.
        final HorizontalScrollView scroll = (HorizontalScrollView) filterList.getParent();
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo(filterList.getChildAt(selectedTab).getLeft(), 0);
            }
        });
    }

    /** Filters the set bitmap again with the kept filter, after the tools changed it. */
    public void reapplyFilter() {
        // Uses the kept index, not the one being tried.
        deliver(filterState.index);
    }

    public void showOriginal() {
        // Hands over the set bitmap itself, not a copy.
        bitmapReadyListener.onBitmapReady(bitmap);
    }

    /** Drops the filter being tried; false lets the activity close the panel. */
    public boolean handleBackPress() {
        dropChoice();
        return false;
    }

    /** Ok keeps the filter being tried, cancel drops it; the activity closes the panel. */
    public void myClickHandler(int id) {
        if (id == R.id.button_lib_ok) {
            filterState.index = selectedIndex;
        } else if (id == R.id.button_lib_cancel) {
            dropChoice();
        }
    }

    /**
     * Puts the highlight and the preview back on the kept filter.
     */
    private void dropChoice() {
        selectedIndex = filterState.index;
        markSelected();
        deliver(filterState.index);
    }
}
