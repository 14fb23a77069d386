package com.telradex.common;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.model.GPSTarget;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored GPS target history from before targets were kept in sectors. The targets are one
 * JSON list in preferences, and the selected ones a JSON list of their guids.
 */
public class GPSTargetManager extends ManagerBase {
    private static final String TAG = "GPSTargetManager";

    private static final String OBJECT_KEY = "AB-APP-GPSTARGETS";
    private static final String SELECTED_KEY = "AB-APP-GPSTARGET-SYNC";

    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public GPSTargetManager(Context context) {
        super(context);
    }

    /**
     * The first max stored targets, in stored order; with selectedOnly, only the selected ones
     * count. Nothing stored or unreadable data gives an empty list.
     */
    public List<GPSTarget> loadHistory(int max, boolean selectedOnly) {
        List<GPSTarget> history = new ArrayList<>();
        try {
            Type targetListType = new TypeToken<List<GPSTarget>>() {}.getType();
            List<GPSTarget> stored = gson.fromJson(preferences().getString(OBJECT_KEY, "[]"), targetListType);
            if (stored == null) {
                return history;
            }

            List<String> selected = new ArrayList<>();
            if (selectedOnly) {
                Type guidListType = new TypeToken<List<String>>() {}.getType();
                List<String> guids = gson.fromJson(preferences().getString(SELECTED_KEY, "[]"), guidListType);
                if (guids != null) {
                    selected = guids;
                }
            }

            for (GPSTarget target : stored) {
                if (history.size() >= max) {
                    break;
                }
                if (target == null || (selectedOnly && !selected.contains(target.guid))) {
                    continue;
                }
                history.add(target);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read target history: " + e.getMessage());
        }
        return history;
    }
}
