/*
 * Adapts ammoData to a RecyclerView with a single row layout. Each ViewHolder finds its two text
 * views once. bind then applies the font and the static text sizes of BulletLibraryList, and sets
 * the title, description and click listener of one BLAmmoData.
 */
package com.telradex.common.bulletlibrary;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.R;
import com.telradex.common.model.BLAmmoData;

import java.util.ArrayList;

/**
 * Rows of the bullet library picker (calibers, vendors or bullets), in BulletLibraryList.rowlayout
 * with the title above its description line.
 */
public class BulletInsertionPointViewAdapter extends RecyclerView.Adapter<BulletInsertionPointViewAdapter.ViewHolder> {
    /**
     * The rows to show. A null list gives zero items, so onBindViewHolder is never called.
     */
    public ArrayList<BLAmmoData> ammoData;
    /**
     * Applied to both text views on each bind. When it is null, the typeface from the row layout
     * stays.
     */
    public Typeface font;

    private final LayoutInflater mInflater;

    public BulletInsertionPointViewAdapter(Activity context) {
        this.mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is ignored and every row uses the layout in
        // BulletLibraryList.rowlayout.
        return new ViewHolder(mInflater.inflate(BulletLibraryList.rowlayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(ammoData.get(position));
    }

    @Override
    public int getItemCount() {
        return ammoData == null ? 0 : ammoData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTop;
        private final TextView tvBottom;

        ViewHolder(View itemView) {
            super(itemView);
            tvTop = itemView.findViewById(R.id.textViewTop);
            tvBottom = itemView.findViewById(R.id.textViewBot);
        }

        void bind(BLAmmoData item) {
            if (font != null) {
                tvTop.setTypeface(font);
                tvBottom.setTypeface(font);
            }
            // The sizes are set on every bind, so recycled rows pick up the current values.
            // setTextSize with one argument takes the size in sp.
            tvTop.setTextSize(BulletLibraryList.defaulttitlesize);
            tvBottom.setTextSize(BulletLibraryList.defaultsubtitlesize);
            tvTop.setText(item.getTitle());
            tvBottom.setText(item.getDescription());
            // A recycled row swaps its old listener for this item's.
            itemView.setOnClickListener(item.mClickListener);
        }
    }
}
