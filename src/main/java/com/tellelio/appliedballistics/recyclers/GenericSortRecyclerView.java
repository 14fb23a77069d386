/*
 * A generic list that can be reordered by dragging. Any item type that implements SortableItem is
 * shown by its title in a layout chosen by the caller, and that layout must contain a TextView
 * with the id tv_title. setItems stores the caller's list and refreshes every row, moveItem
 * reorders that same list in place, and getSortedItems returns it in its current order.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;

import java.util.Collections;
import java.util.List;

public class GenericSortRecyclerView<T extends GenericSortRecyclerView.SortableItem> 
        extends RecyclerView.Adapter<GenericSortRecyclerView.ViewHolder> {

    private List<T> items;
    private final LayoutInflater inflater;
    /**
     * Layout resource inflated for every row, fixed in the constructor.
     */
    private final int itemLayoutResId;

    public GenericSortRecyclerView(Context context, int itemLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemLayoutResId = itemLayoutResId;
    }

    public interface SortableItem {
        String getTitle();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(itemLayoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // There is no guard here, but RecyclerView binds only positions below getItemCount, which
        // is zero until setItems is called.
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Reorders by adjacent swaps. For example, with A,B,C,D and a move from 3 to 1, swapping 3-2
     * gives A,B,D,C, then swapping 2-1 gives A,D,B,C.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setItems(List<T> items) {
        this.items = items;
        // Every row is rebound, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public List<T> getSortedItems() {
        return items;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
        }

        public void bind(SortableItem item, int position) {
            titleView.setText(item.getTitle());
        }
    }
}
