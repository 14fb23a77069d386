/*
 * Adapts reticleData to a RecyclerView. getItemViewType turns the step flags into a view type, and
 * onCreateViewHolder inflates the matching row layout. Each ViewHolder finds its views once, and
 * bind fills them from one RLReticleData. The type depends on the flags and not on the position,
 * so every row of one list has the same layout.
 */
package com.telradex.common.Reticle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.model.RLReticleData;

import java.util.ArrayList;

/**
 * Rows of the reticle picker. The step flags, copied in by ReticleLibraryList.refreshList, pick the
 * row layout: brand rows show title and count, scope and reticle rows also show the preview image
 * of the row's reticleID.
 */
public class ReticleInsertionPointViewAdapter extends RecyclerView.Adapter<ReticleInsertionPointViewAdapter.ViewHolder> {
    private static final int VIEW_TYPE_BRAND = 1;
    private static final int VIEW_TYPE_SCOPE = 2;
    private static final int VIEW_TYPE_RETICLE = 3;

    /**
     * The adapter reads these flags; it never sets them. Change them together and rebind the list,
     * because rows already built keep their old layout.
     */
    public boolean isSelectingBrand = true;
    public boolean isSelectingScope = false;
    public boolean isSelectingReticle = false;
    /**
     * The rows to show. A null list shows as empty.
     */
    public ArrayList<RLReticleData> reticleData;

    private final Activity context;
    private final LayoutInflater mInflater;

    public ReticleInsertionPointViewAdapter(Activity context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Scope is checked before reticle, so if both flags are set every row is a scope row, and
        // with neither set the rows are brand rows. For example, scope false and reticle true
        // gives VIEW_TYPE_RETICLE (3).
        if (isSelectingScope) return VIEW_TYPE_SCOPE;
        if (isSelectingReticle) return VIEW_TYPE_RETICLE;
        return VIEW_TYPE_BRAND;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The brand layout is the default, so any other view type gets the plain row.
        int layout = R.layout.list_reticle_library_row;
        if (viewType == VIEW_TYPE_SCOPE) {
            layout = R.layout.list_reticle_library_scope_row;
        } else if (viewType == VIEW_TYPE_RETICLE) {
            layout = R.layout.list_reticle_library_reticle_row;
        }
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params apply.
        return new ViewHolder(mInflater.inflate(layout, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only reached when getItemCount is above zero, so reticleData is not null here.
        holder.bind(reticleData.get(position));
    }

    @Override
    public int getItemCount() {
        return reticleData == null ? 0 : reticleData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final int viewType;
        private final TextView tvTop;
        private final TextView tvBottom;
        private final ImageView ivPreview;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            tvTop = itemView.findViewById(R.id.textViewTop);
            tvBottom = itemView.findViewById(R.id.textViewBot);
            // Brand rows leave ivPreview null, and bind uses that null to skip the preview step.
            if (viewType == VIEW_TYPE_SCOPE) {
                ivPreview = itemView.findViewById(R.id.iv_scope);
            } else if (viewType == VIEW_TYPE_RETICLE) {
                ivPreview = itemView.findViewById(R.id.iv_reticle);
            } else {
                ivPreview = null;
            }
        }

        void bind(RLReticleData item) {
            // The typeface is a static shared with ReticleLibraryList. When it is null, the
            // layout's own typeface stays.
            if (ReticleLibraryList.font != null) {
                tvTop.setTypeface(ReticleLibraryList.font);
                tvBottom.setTypeface(ReticleLibraryList.font);
            }
            tvTop.setText(item.getTitle());
            tvBottom.setText(item.getDescription());
            if (ivPreview != null) {
                // The preview comes from the images unpacked with the last library download;
                // without one the row shows no image.
                ReticleManager manager = ReticleManager.instance != null ? ReticleManager.instance : new ReticleManager(context);
                Bitmap preview = manager.getPreviewImage(item.reticleID);
                ivPreview.setImageBitmap(preview);
            }
            // The click listener comes from the data item, replacing any listener left from the
            // item this recycled row showed before.
            itemView.setOnClickListener(item.mClickListener);
        }
    }
}
