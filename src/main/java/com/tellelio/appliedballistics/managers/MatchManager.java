/*
 * Stores the match history as a single JSON array string under one preferences key. Each change
 * reads and parses the whole array, edits it as a list and writes the whole list back through
 * saveHistory. New matches go to the front, so the list runs newest first. Every read and write
 * uses getGson, so LocalDateTime fields are stored as ISO text.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;

import com.tellelio.appliedballistics.models.ABMatch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telradex.common.PreferencesManager;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatchManager {
    /**
     * Preferences key that holds the whole history array.
     */
    String KEY_MATCHHISTORY = "ABMatchManager";

    private PreferencesManager prefs;
    private Context context;

    public MatchManager(Context context, PreferencesManager prefs) {
        this.context = context;
        this.prefs = prefs;
    }
    public void addHistory(ABMatch match){
        String JSON_HISTORY = prefs.getString(KEY_MATCHHISTORY, "");
        List<ABMatch> addHistory = new ArrayList<>();
        final Gson gson = getGson();
        // An empty or absent history starts a new list, so the first match added becomes a
        // one-element array.
        if (JSON_HISTORY != null && !JSON_HISTORY.isEmpty()) {
            ABMatch[] slots;
            slots = gson.fromJson(JSON_HISTORY, ABMatch[].class);

            Collections.addAll(addHistory, slots);
        }
        // Inserting at index 0 keeps the newest match first; with two stored matches, the added
        // one becomes index 0 and the others move to 1 and 2.
        addHistory.add(0,match);
        saveHistory(addHistory);
    }

    public void deleteIndex(int index){
        String JSON_HISTORY = prefs.getString(KEY_MATCHHISTORY, "");
        final Gson gson = getGson();
        List<ABMatch> deleteHistory = new ArrayList<>();
        ABMatch[] slots;
        // Parsed without the empty check used by addHistory, so this method assumes a history has
        // already been saved.
        slots = gson.fromJson(JSON_HISTORY, ABMatch[].class);
        Collections.addAll(deleteHistory, slots);
        // An index at or past the end is ignored and the unchanged list is saved again; a negative
        // index makes ArrayList.remove throw.
        if(index < deleteHistory.size()){
            deleteHistory.remove(index);
        }
        saveHistory(deleteHistory);
    }

    public void removeTarget(ABMatch match){
        String JSON_HISTORY = prefs.getString(KEY_MATCHHISTORY, "");
        final Gson gson = getGson();
        List<ABMatch> deleteHistory = new ArrayList<>();
        ABMatch[] slots;
        slots = gson.fromJson(JSON_HISTORY, ABMatch[].class);
        Collections.addAll(deleteHistory, slots);

        // Removes every entry with the same guid, not just the first one.
        deleteHistory.removeIf(h -> h.guid.equals(match.guid));

        saveHistory(deleteHistory);
    }

    public void updateMatch(ABMatch match){
        String JSON_HISTORY = prefs.getString(KEY_MATCHHISTORY, "");
        final Gson gson = getGson();
        List<ABMatch> addHistory = new ArrayList<>();

        ABMatch[] slots;
        slots = gson.fromJson(JSON_HISTORY, ABMatch[].class);
        Collections.addAll(addHistory, slots);

        // Replaces only the first entry whose guid matches. If no entry matches, the list is saved
        // back unchanged, so an unknown match is not added.
        for(int index = 0; index < addHistory.size(); index++){
            if(addHistory.get(index).guid.equals(match.guid)){
                addHistory.set(index, match);
                break;
            }
        }

        saveHistory(addHistory);
    }

    public void saveHistory(List<ABMatch> history){
        final Gson gson = getGson();

        // Replaces the stored array as a whole; an empty list is saved as "[]".
        String json = gson.toJson(history);
        prefs.putString(KEY_MATCHHISTORY, json);
    }

    public ABMatch getMatchByGuid(String string) {
        // Reparses the stored history on each call and returns the first entry with the given
        // guid, or null when none matches.
        return loadHistory().stream().filter(h -> h.guid.equals(string)).findFirst().orElse(null);
    }

    public List<ABMatch> loadHistory(){
        List<ABMatch> historyMatches;

        String JSON_HISTORY = prefs.getString(KEY_MATCHHISTORY, "");

        // Returns a new empty list instead of null, so callers can iterate the result without
        // checking.
        if (JSON_HISTORY == null || JSON_HISTORY.isEmpty()) {
            return new ArrayList<ABMatch>();
        }

        ABMatch[] slots;
        final Gson gson = getGson();

        slots = gson.fromJson(JSON_HISTORY, ABMatch[].class);

        historyMatches = new ArrayList<ABMatch>();

        if (slots.length > 0) {
            Collections.addAll(historyMatches, slots);
        }
        return historyMatches;
    }

    public Gson getGson() {
        // Builds a new Gson on each call. It reads LocalDateTime from either form but writes it
        // only as text.
        return new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
            @Override
            public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Reads a LocalDateTime from ISO local date-time text, or from epoch milliseconds
                // converted in the device's default time zone.
                JsonPrimitive primitive = json.getAsJsonPrimitive();
                if (primitive.isNumber()) {
                    return LocalDateTime.ofInstant(Instant.ofEpochMilli(primitive.getAsLong()), ZoneId.systemDefault());
                }
                return LocalDateTime.parse(primitive.getAsString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            }
        }).registerTypeAdapter(LocalDateTime.class, new JsonSerializer<LocalDateTime>() {
            @Override
            public JsonElement serialize(LocalDateTime localDateTime, Type srcType, JsonSerializationContext context) {
                // Always writes ISO local date-time text, so a value read from epoch milliseconds
                // is stored as text on the next save.
                return new JsonPrimitive(localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            }
        }).serializeSpecialFloatingPointValues().create();
    }
}
