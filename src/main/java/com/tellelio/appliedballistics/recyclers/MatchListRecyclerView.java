/*
 * Shows matches as rows with name, description, numeric type and location, and supports reordering
 * plus an edit button on each row. setMatches stores only a non-empty list, by reference, and
 * moveItem reorders that list in place. Each bind writes the row's position into the match's
 * weight field, so bound rows carry weights that follow the order on screen. Tapping the edit icon
 * passes the match's guid to MatchListCallback.editMatch.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.MatchListCallback;
import com.tellelio.appliedballistics.models.ABMatch;
import com.tellelio.appliedballistics.models.HapticOnClickListener;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MatchListRecyclerView extends RecyclerView.Adapter<MatchListRecyclerView.ViewHolder> {

    private static final String TAG = "MatchListRecyclerView";

    private List<ABMatch> matches;

    private final LayoutInflater mInflater;

    Context context;
    private MatchListCallback callback;

    /***********************************************************************************************
     *
     * Row for displaying a match in the match list screen
     *
     *      Match Name
     *      Match Description
     *      Match Type
     *      Match Location
     *
     ***********************************************************************************************/

    public MatchListRecyclerView(Context context, MatchListCallback callback) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns false for null or empty input and leaves any earlier list in place, so the adapter
     * keeps its old rows. It returns true after storing a non-empty list. There is no notify call
     * in either case.
     */
    public boolean setMatches(List<ABMatch> matchList) {
        if (matchList == null || matchList.isEmpty()) {
            return false;
        } else {
            matches = matchList;
        }

        return true;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = mInflater.inflate(R.layout.row_match, parent, false);
        return new ViewHolder(row);
    }

    /**
     * Fill each row with the current index's data
     */
    @Override
    public void onBindViewHolder(MatchListRecyclerView.ViewHolder holder, int position) {
        try {
            holder.bind(matches.get(position), position);
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: " + e.toString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (matches == null) {
            return 0;
        } else {
            return matches.size();
        }
    }

    /**
     * Moves by adjacent swaps; with A,B,C,D and a move from 1 to 3 the list becomes A,C,D,B.
     * notifyItemMoved does not rebind the moved rows, so their weight fields change only when
     * those rows are bound again.
     */
    public void moveItem(int fromPosition, int toPosition) {
        // swap all items between dragged and final
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(matches, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(matches, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_match_name;
        private TextView tv_match_desc;
        private TextView tv_match_type;
        private TextView tv_match_location;
        private ImageView iv_match_edit;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_match_name = (TextView) itemView.findViewById(R.id.tv_match_name);
            tv_match_desc = (TextView) itemView.findViewById(R.id.tv_match_desc);
            tv_match_type = (TextView) itemView.findViewById(R.id.tv_match_type);
            tv_match_location = (TextView) itemView.findViewById(R.id.tv_match_location);
            iv_match_edit = (ImageView) itemView.findViewById(R.id.iv_match_edit);
        }

        public void bind(ABMatch match, int pos) {
            tv_match_name.setText(match.name);
            tv_match_desc.setText(match.description);
            // The integer type is shown as a plain decimal using Locale.US, so a type of 2 always
            // shows as "2" whatever the device locale.
            tv_match_type.setText(String.format(Locale.US, "%d", match.type));
            tv_match_location.setText(match.location);
            // Position at bind time; for example, the third row gets weight 2.
            match.weight = pos;

            // Captures this bind's match, and rebinding replaces the listener, so a recycled row
            // edits the match it now shows.
            iv_match_edit.setOnClickListener(new HapticOnClickListener(V -> callback.editMatch(match.guid)));
        }
    }

}
