/* STAND-IN SERVER: the home page's merchant list and the admin's review of a merchant (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class HomeHandlers {
    /** Prices sent with a merchant's row; the rest are counted in icount. */
    static final int ROW_PRICES = 3;

    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] pincodes (array of strings; empty:
        // any), [5] state, [6] district, [7] taluk (territory ids, "-1": any)
        handlers.put("QAPu0HNhfunuXQMEKz4KHac0Vt_2", payload -> {
            JSONArray pins = payload.optJSONArray(4);
            List<String> pincodes = new ArrayList<>();
            for (int i = 0; pins != null && i < pins.length(); i++) {
                pincodes.add(pins.getString(i).trim());
            }
            String[][] filters = {{"mstate", payload.optString(5, "-1")}, {"mdist", payload.optString(6, "-1")},
                    {"mtal", payload.optString(7, "-1")}};
            List<JSONObject> found = new ArrayList<>();
            JSONArray merchants = store.table("merchants");
            for (int i = 0; i < merchants.length(); i++) {
                JSONObject merchant = merchants.getJSONObject(i);
                boolean match = pincodes.isEmpty() || pincodes.contains(merchant.optString("mpin"));
                for (String[] filter : filters) {
                    match &= "-1".equals(filter[1])
                            || Arrays.asList(filter[1].replace(" ", "").split(",")).contains(merchant.optString(filter[0]));
                }
                if (match) {
                    found.add(merchant);
                }
            }
            found.sort((a, b) -> branch(store, a).compareToIgnoreCase(branch(store, b)));

            JSONObject rows = new JSONObject();
            JSONObject items = new JSONObject();
            List<String> mids = new ArrayList<>();
            for (JSONObject merchant : found) {
                int mid = merchant.getInt("mid");
                mids.add(String.valueOf(mid));
                // the merchant's prices of its latest publishing day, active items only
                List<JSONObject> latest = new ArrayList<>();
                String latestDay = null, latestDate = null;
                JSONArray prices = store.table("prices");
                for (int i = 0; i < prices.length(); i++) {
                    JSONObject price = prices.getJSONObject(i);
                    JSONObject item = store.find("items", "item_id", price.optInt("item_id"));
                    String day = Store.day(price.optString("date"));
                    if (price.optInt("mid") != mid || item == null || item.optInt("astat") != 1 || day == null) {
                        continue;
                    }
                    if (latestDay == null || day.compareTo(latestDay) > 0) {
                        latestDay = day;
                        latestDate = price.getString("date");
                        latest.clear();
                    }
                    if (day.equals(latestDay)) {
                        latest.add(new JSONObject().put("item_id", item.getInt("item_id"))
                                .put("item_name", item.getString("item_name"))
                                .put("min_mprice", price.getString("min_mprice"))
                                .put("max_mprice", price.getString("max_mprice")));
                    }
                }
                latest.sort((a, b) -> a.optString("item_name").compareToIgnoreCase(b.optString("item_name")));
                JSONArray plist = new JSONArray();
                for (JSONObject price : latest.subList(0, Math.min(ROW_PRICES, latest.size()))) {
                    plist.put(new JSONObject().put("item_id", price.getInt("item_id"))
                            .put("min_mprice", price.getString("min_mprice")).put("max_mprice", price.getString("max_mprice")));
                    items.put("_" + price.getInt("item_id"), new JSONObject().put("item_name", price.getString("item_name")));
                }
                JSONObject row = new JSONObject().put("plist", plist).put("icount", latest.size());
                if (latestDay != null) {
                    row.put("ldate", latestDate);
                }
                rows.put("_" + mid, row);
            }
            JSONObject reply = new JSONObject().put("s", true).put("merchants", rows).put("items", items)
                    .put("disclaimer", store.data.optString("disclaimer"));
            // the app reads mids as a list of numbers: sent only when merchants were found
            return mids.isEmpty() ? reply : reply.put("mids", String.join(",", mids));
        });

        // [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] merchant id, [5] action (4 approve a
        // pending merchant, 5 reject it, 6 deactivate an active one), [6] remark (5 and 6: required)
        handlers.put("VBZb5W4hhphZYbYcAGeI6eKNGI_3", payload -> {
            JSONObject user = store.user(payload);
            if (user == null || !user.optBoolean("is_admin")) {
                return new JSONObject().put("s", false).put("m", "Only an admin can review merchants");
            }
            JSONObject merchant = store.find("merchants", "mid", payload.optInt(4));
            if (merchant == null) {
                return new JSONObject().put("s", false).put("m", "No such merchant");
            }
            int action = payload.optInt(5);
            String remark = payload.optString(6).trim();
            int from = action == 6 ? 1 : 4;
            int to = action == 4 ? 1 : action == 5 ? 3 : action == 6 ? 2 : 0;
            if (to == 0) {
                return new JSONObject().put("s", false).put("m", "Unknown action");
            }
            if (merchant.getInt("mstatus") != from) {
                return new JSONObject().put("s", false).put("m", action == 6
                        ? "Only an active merchant can be deactivated" : "Only a pending merchant can be approved or rejected");
            }
            if (action != 4 && remark.isEmpty()) {
                return new JSONObject().put("s", false).put("m", "Please enter a remark");
            }
            merchant.put("mstatus", to).put("remarks", remark).put("confirm_date", Store.now());
            String done = action == 4 ? "approved" : action == 5 ? "rejected" : "deactivated";
            return new JSONObject().put("s", true).put("m", "Merchant " + done)
                    .put("show_cdetails", true)
                    .put("mstatus", to)
                    .put("cdetails", new JSONObject().put("confirm_remarks", remark)
                            .put("confirm_date", merchant.getString("confirm_date")));
        });
    }

    private static String branch(Store store, JSONObject merchant) {
        try {
            return Forms.meta(store, merchant.getInt("mid"), Forms.BRANCH);
        } catch (Exception e) {
            return "";
        }
    }
}
