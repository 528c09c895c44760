/*
 * Checks that BeautyState, a RecyclerView adapter of colour swatches, moves the selection to a
 * tapped swatch and tells both listeners its position. The RecyclerView is never attached to a
 * window, so it is measured and laid out by hand. The selection is read from each item view's
 * ColorDrawable background: white when selected, transparent otherwise.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeautyStateTest {

    @Test
    public void tapSelectsSwatchAndCallsListenersWithItsPosition() {
        final List<String> calls = new ArrayList<>();
        // Four colours. The change listener goes in through the constructor, and the select
        // listener is set afterwards.
        BeautyState adapter = new BeautyState(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.BLACK},
                new BeautyState.OnChangeListener() {
                    @Override
                    public void onChange(int position) {
                        calls.add("change " + position);
                    }
                }, 100, false);
        adapter.setOnSelectListener(new BeautyState.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                calls.add("select " + position);
            }
        });
        // Position 1 is selected before the adapter is attached, and the first layout already
        // shows it white.
        adapter.setSelectedPosition(1);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // With no item animator, the rebind after the click shows in the next layout without
        // animation.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        layout(list);
        assertEquals(Color.WHITE, background(list, 1));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        layout(list);

        // Select is heard before change, each only once, with the tapped position.
        assertEquals("[select 2, change 2]", calls.toString());
        assertEquals(Color.WHITE, background(list, 2));
        // The old selection is cleared to transparent.
        assertEquals(Color.TRANSPARENT, background(list, 1));
    }

    private static void layout(RecyclerView list) {
        // A fixed 1000 x 100 size; the lookups below need items 1 and 2 to be laid out within it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100);
    }

    private static int background(RecyclerView list, int position) {
        // The cast assumes each item background is a ColorDrawable; any other drawable throws
        // here.
        return ((ColorDrawable) list.findViewHolderForAdapterPosition(position).itemView.getBackground()).getColor();
    }
}
