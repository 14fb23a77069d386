/*
 * Fills a RecyclerView with a fixed set of five subscription description cards. Each row comes
 * from the card_subscription_descriptor layout, and ViewHolder.bind picks its title and
 * description string resources from the row position alone, with no backing data list.
 */
package com.tellelio.appliedballistics.subscriptions;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;

public class SubscriptionCardRecycler extends RecyclerView.Adapter<SubscriptionCardRecycler.ViewHolder> {

    private static final String TAG = SubscriptionCardRecycler.class.getSimpleName();

    private final LayoutInflater mInflater;

    /**
     * Only the LayoutInflater is kept; the Context itself is not stored.
     */
    public SubscriptionCardRecycler(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = mInflater.inflate(R.layout.card_subscription_descriptor, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // If bind throws, the error is logged and dropped, and the row keeps the text it had
            // from recycling or from the layout.
            holder.bind(position);
        } catch (Exception ex) {
            Log.e(TAG, "onBindViewHolder: " + ex.toString() );
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Fixed at five rows, so bind only ever sees positions 0 to 4.
        return 5;
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subText;

        public ViewHolder(View itemView) {
            super(itemView);
            title =itemView.findViewById(R.id.titleTextView);
            subText=itemView.findViewById(R.id.subtitleTextView);
        }

        public void bind(int position) {
            // Positions 0, 1, 2 and 4 each have their own title and description pair. Any other
            // position falls to default, and within five rows that is only position 3, which gets
            // the sub_cont strings.
            switch (position){
                case 0:
                    title.setText(R.string.sub_cc_title);
                    subText.setText(R.string.sub_cc_desc);
                    break;
                case 1:
                    title.setText(R.string.sub_rng_title);
                    subText.setText(R.string.sub_rng_desc);
                    break;
                case 2:
                    title.setText(R.string.sub_pro_title);
                    subText.setText(R.string.sub_pro_desc);
                    break;
                case 4:
                    title.setText(R.string.sub_dsf_title);
                    subText.setText(R.string.sub_dsf_desc);
                    break;
                default:
                    title.setText(R.string.sub_cont_title);
                    subText.setText(R.string.sub_cont_desc);
                    break;
            }
        }
    }

}
