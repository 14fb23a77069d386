/*
 * Shows podcast episodes as cards with title, description, a length-and-date line, a listen label
 * and a thumbnail. Tapping a card hands the episode to PodcastCallback.startStreaming. The list
 * comes from setPodcastList by reference. PodcastManager formats the duration and release time
 * into the date line. Picasso loads the thumbnail from the episode's s3thumbnail value into the
 * card's image view without blocking the bind.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.PodcastCallback;
import com.tellelio.appliedballistics.managers.PodcastManager;
import com.tellelio.appliedballistics.models.ABPodcast;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PodcastRecycler extends RecyclerView.Adapter<PodcastRecycler.ViewHolder> {

    private static final String TAG = "PodcastRecycler";

    /**
     * Null until setPodcastList is called, which makes getItemCount return zero.
     */
    private List<ABPodcast> podcasts;

    private final LayoutInflater mInflater;

    Context context;
    PodcastCallback callback;
    /**
     * Used only to build the length-and-date text for each row.
     */
    PodcastManager manager;

    /***********************************************************************************************
     *
     * Row with title, description, date, and image
     *
     ***********************************************************************************************/

    public PodcastRecycler(Context context, PodcastManager manager, PodcastCallback callback) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.callback = callback;
        this.manager = manager;
    }

    public void setPodcastList(List<ABPodcast> podcastList) {
        podcasts = podcastList;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = mInflater.inflate(R.layout.row_podcast, parent, false);
        return new ViewHolder(row);
    }

    /**
     * Fill each row with the current index's data
     */
    @Override
    public void onBindViewHolder(PodcastRecycler.ViewHolder holder, int position) {
        // Any exception from the lookup or the bind is logged, and the row keeps what it showed
        // before.
        try {
            holder.bind(podcasts.get(position));
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: " + e.toString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (podcasts == null) {
            return 0;
        } else {
            return podcasts.size();
        }
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainRow;
        private ImageView iv_image;
        private TextView tv_title;
        private TextView tv_desc;
        private TextView tv_date;
        private TextView tv_listen;
        private ImageView iv_listen;

        public ViewHolder(View itemView) {
            super(itemView);
            mainRow = (LinearLayout) itemView.findViewById(R.id.ll_card);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_podcast_image);
            tv_title = (TextView) itemView.findViewById(R.id.tv_podcast_title);
            tv_desc = (TextView) itemView.findViewById(R.id.tv_podcast_desc);
            tv_date = (TextView) itemView.findViewById(R.id.tv_podcast_date);
            tv_listen = (TextView) itemView.findViewById(R.id.tv_continue_listening);
        }

        public void bind(ABPodcast podcast) {
            tv_title.setText(podcast.title);
            tv_desc.setText(podcast.description);
            // The formatting is left entirely to the manager; this adapter only passes the raw
            // duration and release values.
            String lengthAndDate = manager.getLengthAndDateString(podcast.duration, podcast.released_at);
            tv_date.setText(lengthAndDate);
            tv_listen.setText("Continue");

            // Any progress above zero picks the continue_listening string, while zero or less
            // picks begin_listening; for example, an episode with progress 0 shows the begin text.
            if (podcast.progress > 0) {
                tv_listen.setText(context.getString(R.string.continue_listening));
            } else {
                tv_listen.setText(context.getString(R.string.begin_listening));
            }

            // Picasso ties the request to the target view, so when a row is recycled a pending
            // load for the old thumbnail is replaced by this one.
            Picasso.get().load(podcast.s3thumbnail).into(iv_image);

            // The listener captures this bind's podcast and passes the whole model, not just an
            // id, to startStreaming.
            mainRow.setOnClickListener(new HapticOnClickListener(V -> callback.startStreaming(podcast)));
        }
    }

}
