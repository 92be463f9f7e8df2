/* STAND-IN SERVER: the start-up sync of master data and the background sync's news (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SyncHandlers {
    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] hskey, [5] masterdata flag,
        // [6] lastsync, [7] versionCode, [8] MAC, [9] device UUID, [10] user interactions
        handlers.put("aAHjg82ls4ixzw7oGm4GN2vukc", payload -> {
            JSONObject reply = new JSONObject().put("s", true).put("logout", false);
            if (payload.getInt(7) < store.data.getInt("min_version")) {
                return reply.put("bool", true);
            }
            JSONArray interactions = payload.optJSONArray(10);
            for (int i = 0; interactions != null && i < interactions.length(); i++) {
                store.table("interactions").put(interactions.getJSONObject(i));
            }
            return reply.put("bool", false)
                    .put("lastsync", Store.now())
                    .put("udtypes", store.table("udtypes"))
                    .put("munits", store.table("munits"))
                    .put("merchant", store.table("merchants"))
                    .put("merchantmeta", store.table("merchantmeta"))
                    .put("teritorries", store.table("territories"))
                    .put("mflag", "1");
        });

        // [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] customer id, [5] merchant id, [6] "",
        // [7] masterdata flag, [8] versionCode, [9] app in background. The news since the user's
        // last poll (table "polls": uid, last_poll; a first poll counts from the start), one entry
        // per type: 1 a newer app version, 2 prices published by the merchants a customer deals
        // with, 3 tokens booked with a merchant user's merchant / a customer's tokens whose status
        // the merchant changed.
        handlers.put("Ys2XWJeJT87xyNhXYYqhLCEMyn", payload -> {
            JSONArray news = new JSONArray();
            if (payload.optInt(8) < store.data.optInt("latest_version")) {
                news.put(news("Update available", "Version " + store.data.optInt("latest_version")
                        + " of Krishi Desk is out; update from the store", 1));
            }
            JSONObject user = store.user(payload);
            if (user != null) {
                JSONObject poll = store.find("polls", "uid", user.getInt("uid"));
                if (poll == null) {
                    poll = new JSONObject().put("uid", user.getInt("uid")).put("last_poll", "");
                    store.table("polls").put(poll);
                }
                String since = poll.getString("last_poll");
                poll.put("last_poll", Store.now());
                if (user.getInt("usertype") == 2) {
                    List<String> codes = new ArrayList<>();
                    for (JSONObject token : rows(store, "tokens")) {
                        if (token.optInt("mid") == user.getInt("mid") && token.optInt("status") == 4
                                && token.optString("updated").compareTo(since) > 0) {
                            codes.add(token.optString("token_code"));
                        }
                    }
                    if (!codes.isEmpty()) {
                        news.put(news("New token requests", codes.size() + " new: " + String.join(", ", codes), 3));
                    }
                } else {
                    int cid = user.optInt("cid");
                    List<Integer> merchants = new ArrayList<>();
                    JSONObject customer = store.find("customers", "cid", cid);
                    if (customer != null && customer.optInt("customer_branch") > 0) {
                        merchants.add(customer.optInt("customer_branch"));
                    }
                    List<String> changes = new ArrayList<>();
                    for (JSONObject token : rows(store, "tokens")) {
                        if (cid > 0 && token.optInt("cid") == cid) {
                            merchants.add(token.optInt("mid"));
                            if (token.optInt("status") != 4 && token.optString("updated").compareTo(since) > 0) {
                                changes.add(token.optString("token_code") + ": " + statusName(store, token.optInt("status")));
                            }
                        }
                    }
                    Map<Integer, Integer> priced = new LinkedHashMap<>();
                    for (JSONObject price : rows(store, "prices")) {
                        if (merchants.contains(price.optInt("mid")) && price.optString("published").compareTo(since) > 0) {
                            priced.merge(price.optInt("mid"), 1, Integer::sum);
                        }
                    }
                    if (!priced.isEmpty()) {
                        List<String> parts = new ArrayList<>();
                        for (Map.Entry<Integer, Integer> e : priced.entrySet()) {
                            parts.add(Forms.meta(store, e.getKey(), Forms.BRANCH) + " (" + e.getValue() + (e.getValue() == 1 ? " item)" : " items)"));
                        }
                        news.put(news("New prices", String.join(", ", parts), 2));
                    }
                    if (!changes.isEmpty()) {
                        news.put(news("Token update", String.join(", ", changes), 3));
                    }
                }
            }
            return new JSONObject().put("s", true).put("logout", false).put("ndetails", news);
        });
    }

    private static JSONObject news(String title, String content, int type) throws JSONException {
        return new JSONObject().put("title", title).put("content", content).put("type", type);
    }

    private static List<JSONObject> rows(Store store, String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < store.table(table).length(); i++) {
            rows.add(store.table(table).getJSONObject(i));
        }
        return rows;
    }

    /** The token status's name (user-defined types of parent 3, value in r). */
    private static String statusName(Store store, int status) throws JSONException {
        for (JSONObject type : rows(store, "udtypes")) {
            if (type.optInt("p") == 3 && type.optString("r").equals(String.valueOf(status))) {
                return type.optString("d");
            }
        }
        return String.valueOf(status);
    }
}
