/*
 * RecyclerView adapter that draws one row per chronograph shot. Each bind recomputes the shot's
 * statistics against the gun profile. It then fills in the shot number, average speed and energy,
 * and the detection count, picks a red or green dot, and makes the row open that shot's details
 * through the callback. Excluded shots are dimmed.
 */
package com.tellelio.appliedballistics.speedtracker;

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
import com.tellelio.appliedballistics.callbacks.ShotViewerCallback;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import java.util.List;
import java.util.Locale;

public class SpeedtrackerShotInsertionPointViewAdapter extends RecyclerView.Adapter<SpeedtrackerShotInsertionPointViewAdapter.ViewHolder> {
    private static final String TAG = SpeedtrackerShotInsertionPointViewAdapter.class.getSimpleName();
    private final LayoutInflater mInflater;
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<STShot> shots;

    private Context context;
    private GunProfile profile;
    private ShotViewerCallback callback;

    // data is passed into the constructor
    public SpeedtrackerShotInsertionPointViewAdapter(Context context, List<STShot> shots, GunProfile profile, ShotViewerCallback callback) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.shots = shots;
        this.callback = callback;
        this.profile = profile;
    }

    /**
     * Only swaps the list reference and notifies nothing, so the RecyclerView shows the new list
     * only after a separate notify call.
     */
    public void updateShotList(List<STShot> shots){
        this.shots = shots;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_shot, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A failure from get or bind is logged and the holder keeps whatever it showed before;
        // this can be content left over from a recycled row.
        try {
            STShot obj = shots.get(position);
            holder.bind(obj, position);
        }catch (Exception e){Log.e(TAG, "onBindViewHolder: "+e.toString());}
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if(shots == null) {
            return 0;
        }
        return shots.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout wholeRow;
        TextView number, speed, energy, detections;
        ImageView iv;
        public ViewHolder(View itemView) {
            super(itemView);
            wholeRow = itemView.findViewById(R.id.ll_row);
            number = itemView.findViewById(R.id.tv_shot_number);
            speed = itemView.findViewById(R.id.tv_shot_speed);
            energy = itemView.findViewById(R.id.tv_shot_energy);
            detections = itemView.findViewById(R.id.tv_shot_detections);
            iv = itemView.findViewById(R.id.iv_shot_dot);
        }

        public void bind(STShot item, int position) {
            // Statistics are recomputed on every bind, including rebinds caused by scrolling, so
            // the numbers follow the profile passed to the constructor.
            item.updateStatistics(profile);
            number.setText(String.format(Locale.US, "%d", item.number));
            speed.setText(String.format(Locale.US, "4.0%f", item.average));
            FieldFormatter.Update(speed, item.average, 9);
            FieldFormatter.Update(energy, item.averageEnergy, 16);
            detections.setText(String.format(Locale.US, "%d", item.detections.size()));
            // The dot turns red only above 50 detections: 51 gives red, 50 gives green.
            if (item.detections.size() > 50) {
                iv.setImageDrawable(context.getDrawable(R.drawable.ic_dot_red));
            } else {
                iv.setImageDrawable(context.getDrawable(R.drawable.ic_dot_green));
            }
            // The listener is set again on every bind so that a recycled row opens the shot it is
            // showing now, not the one it showed before.
            wholeRow.setOnClickListener(new HapticOnClickListener(view ->{
                callback.viewShotDetails(item.id.toString());
            }));
            // The explicit 1 restores full opacity when a recycled row moves from an excluded shot
            // to an included one.
            wholeRow.setAlpha(item.excluded ? 0.3f : 1);
        }
    }
}
