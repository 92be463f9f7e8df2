/* STAND-IN SERVER: a merchant's price board for one day (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class BoardHandlers {
    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // [0] userid, [1] "", [2] "", [3] usertype, [4] merchant id, [5] date dd/MM/yyyy
        handlers.put("QAPu0HNhfunuXQMEKz4KHac0Vt", payload -> {
            int mid = payload.getInt(4);
            String date = payload.getString(5);
            if (store.find("merchants", "mid", mid) == null) {
                return new JSONObject().put("s", false).put("m", "Please select a shop to see its prices");
            }
            // The merchant's prices published for that day, each named from its item.
            List<JSONObject> rows = new ArrayList<>();
            String published = "";
            JSONArray prices = store.table("prices");
            for (int i = 0; i < prices.length(); i++) {
                JSONObject price = prices.getJSONObject(i);
                JSONObject item = store.find("items", "item_id", price.getInt("item_id"));
                if (price.getInt("mid") != mid || !date.equals(price.getString("date")) || item == null) {
                    continue;
                }
                rows.add(new JSONObject()
                        .put("item_id", item.getInt("item_id"))
                        .put("item_name", item.getString("item_name"))
                        .put("min_mprice", price.getString("min_mprice"))
                        .put("max_mprice", price.getString("max_mprice"))
                        .put("mprice_var", price.optInt("mprice_var"))
                        .put("is_trading", price.optInt("is_trading"))
                        .put("product_id", item.getInt("product_id")));
                if (price.optString("published").compareTo(published) > 0) {
                    published = price.getString("published");
                }
            }
            rows.sort((a, b) -> a.optString("item_name").compareToIgnoreCase(b.optString("item_name")));
            // "null" hides the note on the board (no prices for the day).
            String note = rows.isEmpty() ? "null"
                    : published.isEmpty() ? "Prices of " + date : "Prices published on " + published;
            return new JSONObject().put("s", true)
                    .put("mprice", new JSONArray(rows))
                    .put("note", note)
                    .put("disclaimer", store.data.optString("disclaimer"));
        });
    }
}
