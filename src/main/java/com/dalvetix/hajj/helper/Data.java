/*
 * Loads pilgrim data from two sources: a bundled JSON asset read synchronously, and the Parse
 * backend queried in the background. Parse results come back through DataCallback with the
 * exception first. Geolocation lookups turn raw log rows into LogJamaah models, newest first,
 * before calling back.
 */
package com.dalvetix.hajj.helper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvetix.hajj.model.LogJamaah;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {

    /**
     * Error first, result second; on success the error is null.
     */
    public interface DataCallback<T> {
        void done(ParseException e, T result);
    }

    /**
     * Reads the whole LocalData.json asset as UTF-8 and returns its "jemaah" array. Lines are
     * joined without separators, which JSON tolerates because line breaks only separate tokens.
     * Returns null when the asset cannot be read, the text is not a JSON object, or the key is
     * absent or not an array.
     */
    public static JSONArray initialize(@NonNull Context context) {
        try {
            InputStream is = context.getResources().getAssets().open("LocalData.json");

            Reader reader = new InputStreamReader(is, "UTF-8");
            BufferedReader r = new BufferedReader(reader);
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line);
            }
            r.close();

            return new JSONObject(total.toString()).optJSONArray("jemaah");
        } catch (IOException | JSONException e) {
        }
        return null;
    }

    public static void initialize(@NonNull final DataCallback<List<ParseObject>> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Jamaah");
        // Retrieve the pilgrims of the current user
        query.whereEqualTo("objectIdUser", ParseUser.getCurrentUser());
        // The include calls fetch the pointed-to kloter and its embarkasi in the same response, so
        // callers can read them without further queries.
        query.include("objectIdKloter");
        query.include("objectIdKloter.objectIdEmbarkasi");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                callback.done(e, objects);
            }
        });
    }

    public static void getLastGeolocation(@NonNull String jamaahId, @NonNull final DataCallback<LogJamaah> callback) {
        ParseQuery<ParseObject> queryJamaah = ParseQuery.getQuery("Jamaah");
        queryJamaah.whereEqualTo("objectId", jamaahId);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LogJamaah");
        // Selects log rows whose objectIdJamaah points at the Jamaah with this id. Sorting by
        // updatedAt descending makes the first row the latest entry.
        query.whereMatchesQuery("objectIdJamaah", queryJamaah);
        query.addDescendingOrder("updatedAt");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Stays null when nothing came back, so the callback then gets a null model
                // together with Parse's exception.
                LogJamaah logJamaah = null;
                if (object != null) {
                    logJamaah = new LogJamaah(object);
                }
                callback.done(e, logJamaah);
            }
        });
    }

    public static void getLast5Geolocation(@NonNull String jamaahId, @NonNull final DataCallback<List<LogJamaah>> callback) {
        ParseQuery<ParseObject> queryJamaah = ParseQuery.getQuery("Jamaah");
        queryJamaah.whereEqualTo("objectId", jamaahId);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LogJamaah");
        query.whereMatchesQuery("objectIdJamaah", queryJamaah);
        query.addDescendingOrder("updatedAt");
        query.setLimit(5);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // On success the callback always gets a list, empty when no logs exist, holding at
                // most the five newest entries. On failure it gets the exception and a null list.
                if (e == null && objects != null) {
                    List<LogJamaah> logJamaahList = new ArrayList<>();
                    if (!objects.isEmpty()) {
                        for (ParseObject object : objects) {
                            LogJamaah logJamaah = new LogJamaah(object);
                            logJamaahList.add(logJamaah);
                        }
                    }
                    callback.done(null, logJamaahList);
                } else {
                    callback.done(e, null);
                }
            }
        });
    }
}
