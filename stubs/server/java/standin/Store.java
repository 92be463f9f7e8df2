/* STAND-IN SERVER data: the seed file's tables, held in memory, and what the app sends (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Store {
    public final JSONObject data;

    public Store(JSONObject data) {
        this.data = data;
    }

    /** The named table; an empty one is made when the seed has none. */
    public JSONArray table(String name) throws JSONException {
        if (!data.has(name)) {
            data.put(name, new JSONArray());
        }
        return data.getJSONArray(name);
    }

    /** The first row of the table whose field equals value, or null. */
    public JSONObject find(String table, String field, Object value) throws JSONException {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(value).equals(row.opt(field) == null ? null : String.valueOf(row.opt(field)))) {
                return row;
            }
        }
        return null;
    }

    /** The registered user a request's [0] user id and [1] api key name, or null (a guest). */
    public JSONObject user(JSONArray payload) throws JSONException {
        JSONObject user = find("users", "uid", payload.optInt(0));
        return user != null && user.getString("apikey").equals(payload.optString(1)) ? user : null;
    }

    /** One more than the largest value of the field in the table. */
    public int nextId(String table, String field) throws JSONException {
        int max = 0;
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.getJSONObject(i).optInt(field));
        }
        return max + 1;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Today as the app writes dates, dd/MM/yyyy. */
    public static String today() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    /** An app date (dd/MM/yyyy) as yyyy-MM-dd, which sorts as text and compares with now(); null when it is no such date. */
    public static String day(String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setLenient(false);
        try {
            Date parsed = format.parse(date);
            return date.matches("\\d{2}/\\d{2}/\\d{4}") ? new SimpleDateFormat("yyyy-MM-dd").format(parsed) : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
