/*
 * Feeds a GridView one square ImageView per path. It reuses the views the grid hands back and
 * decodes each thumbnail at the column width through BitmapLoader.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

/**
 * Grid cells showing a square thumbnail of each picture path.
 */
public class ImageGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept by reference; positions and ids are plain indices into it.
     */
    private final List<String> paths;

    public ImageGridAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        // The parent must be a GridView; its column width sets both the cell height and the decode
        // bound.
        int cellSize = ((GridView) parent).getColumnWidth();
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Width fills the column and height equals the column width, making each cell square;
        // recycled views get it too, so each takes the current width.
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
        // The thumbnail is decoded no larger than the cell, so a grid of big pictures stays small
        // in memory.
        imageView.setImageBitmap(BitmapLoader.decodeBitmap(paths.get(position), cellSize));
        // A failed decode passes null above, which leaves the cell without a picture.
        return imageView;
    }
}
