/*
 * Binds one square cell per colour in the array: a FrameLayout whose padding shows its background
 * as a frame around a child View painted with the colour. The selected position decides which
 * frame colour each cell gets. setSelectedPosition rebinds every cell, while a tap rebinds only
 * the old and the new cell. Colour resource ids of 0 fall back to a transparent background and a
 * white frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A row of colour swatches with one selected position. A tap on a swatch selects it, redraws the
 * selection, then calls the select listener and the change listener with its position.
 */
public class BeautyState extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnChangeListener {
        void onChange(int position);
    }

    public interface OnSelectListener {
        void onSelect(int position);
    }

    /**
     * Used as given: its length is the item count and each entry is a swatch colour.
     */
    private final int[] colors;
    private final OnChangeListener changeListener;
    /**
     * Set separately from the constructor; every tap calls it.
     */
    private OnSelectListener selectListener;
    private final int backgroundRes;
    private final int selectionRes;
    private final int size;
    /**
     * Starts at 0, so the first swatch shows as selected until something else is chosen.
     */
    private int selectedPosition;

    /**
     * Swatches on a transparent background with a white selection frame.
     */
    public BeautyState(int[] colors, OnChangeListener changeListener, int size, boolean flag) {
        // Resource ids of 0 make onBindViewHolder use the built-in colours.
        this(colors, changeListener, 0, 0, size, flag);
    }

    /**
     * @param backgroundRes colour resource around an unselected swatch
     * @param selectionRes colour resource of the selected swatch's frame
     * @param size side of a swatch cell in pixels
     * @param flag every caller passes false; no swatch behaviour depends on it
     */
    public BeautyState(int[] colors, OnChangeListener changeListener, @ColorRes int backgroundRes,
                       @ColorRes int selectionRes, int size, boolean flag) {
        this.colors = colors;
        this.changeListener = changeListener;
        this.backgroundRes = backgroundRes;
        this.selectionRes = selectionRes;
        this.size = size;
    }

    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // The tenth-of-size padding leaves a band of the background colour around the swatch; with
        // size 100 the swatch is 80 pixels square.
        cell.setPadding(size / 10, size / 10, size / 10, size / 10);
        // Added without layout params, so FrameLayout's defaults make it fill the padded area.
        cell.addView(new View(parent.getContext()));
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // Colour resources are resolved on every bind, with the fallbacks used when an id is 0.
        holder.itemView.setBackgroundColor(position == selectedPosition
                ? (selectionRes != 0 ? ContextCompat.getColor(context, selectionRes) : Color.WHITE)
                : (backgroundRes != 0 ? ContextCompat.getColor(context, backgroundRes) : Color.TRANSPARENT));
        ((FrameLayout) holder.itemView).getChildAt(0).setBackgroundColor(colors[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old position is kept so only the two changed cells are rebound.
                int previous = selectedPosition;
                // The holder's adapter position is read at tap time rather than the position
                // captured at bind time.
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(previous);
                notifyItemChanged(selectedPosition);
                // The select listener always runs before the change listener.
                selectListener.onSelect(selectedPosition);
                changeListener.onChange(selectedPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }
}
