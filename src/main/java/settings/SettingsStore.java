/*
 * Reads and writes the app's settings in the "scripture_lock_native" preferences, the file that
 * the receivers and the alarm code read too. Each content stream ("scripture", "quote",
 * "favorite") keeps its state under <key>_daily_ids and <key>_cycle_used_ids (JSON arrays of ids)
 * and <key>_rotation_index. Lists that the UI saves (recent_verse_ids, selected_themes,
 * favorite_uids) are JSON arrays stored as strings.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.scripture2.StreamState;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SettingsStore {
    public final SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.prefs = context.getSharedPreferences("scripture_lock_native", Context.MODE_PRIVATE);
    }

    /**
     * The scripture and quote streams hold the ids picked for the day: on the first call of a new
     * day their daily ids and index are cleared, so that a new day's picks are drawn. The cycle
     * history and the favourites stay.
     */
    public void prepare() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(prefs.getString("daily_ids_date", null))) {
            return;
        }
        prefs.edit()
            .putString("scripture_daily_ids", "[]")
            .putInt("scripture_rotation_index", 0)
            .putString("quote_daily_ids", "[]")
            .putInt("quote_rotation_index", 0)
            .putString("daily_ids_date", today)
            .commit();
    }

    // One of "all", "scriptureOnly", "leaderQuotesOnly" and "favoritesOnly".
    public String contentMode() {
        return prefs.getString("content_mode", "all");
    }

    public StreamState loadStreamState(String key) throws JSONException {
        return new StreamState(readIntList(key + "_daily_ids"), prefs.getInt(key + "_rotation_index", 0), readIntList(key + "_cycle_used_ids"));
    }

    public void saveStreamState(String key, StreamState state) {
        prefs.edit()
            .putString(key + "_daily_ids", new JSONArray(state.dailyIds).toString())
            .putInt(key + "_rotation_index", state.rotationIndex)
            .putString(key + "_cycle_used_ids", new JSONArray(state.cycleUsedIds).toString())
            .commit();
    }

    public List<Integer> readIntList(String key) throws JSONException {
        JSONArray array = new JSONArray(prefs.getString(key, "[]"));
        List<Integer> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            values.add(array.getInt(index));
        }
        return values;
    }

    public List<String> readStringList(String key) throws JSONException {
        JSONArray array = new JSONArray(prefs.getString(key, "[]"));
        List<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            values.add(array.getString(index));
        }
        return values;
    }
}
