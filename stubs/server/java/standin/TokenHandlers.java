/* STAND-IN SERVER: token booking (customer) and a merchant's token requests (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

class TokenHandlers {
    // token status (udtypes p 3)
    static final int COMPLETED = 1, ACCEPTED = 2, REJECTED = 3, REQUESTED = 4;

    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // Booking form: [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] customer id,
        // [5] merchant id
        handlers.put("FvhCtrdk7JiXueL8zvZJP4oM4h", payload -> {
            if (store.user(payload) == null) {
                return fail("Please register first");
            }
            JSONArray items = new JSONArray();
            JSONArray rows = store.table("items");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.getJSONObject(i);
                if (item.getInt("mid") == payload.optInt(5) && item.optInt("astat") == 1) {
                    items.put(new JSONObject().put("item_id", item.getInt("item_id"))
                            .put("item_name", item.getString("item_name"))
                            .put("item_munit", item.getInt("item_munit"))
                            .put("unit_name", unitName(store, item.getInt("item_munit"))));
                }
            }
            return new JSONObject().put("s", true).put("m", "").put("itemlist", items)
                    .put("props", new JSONObject()
                            .put("token_merchantid", Forms.field(1, "", true, 0, null))
                            .put("token_requestdate", Forms.field(3, "", true, 0, null))
                            .put("token_requesttime", Forms.field(2, "", true, 0, null))
                            .put("token_remarks", Forms.field(1, "", false, 0, null)));
        });

        // Booking: [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] customer id, [5] the
        // form's props with "cv" filled (merchant id, dd/MM/yyyy, slot text, remarks),
        // [6] [{item_id, item_munit, item_apxqty}]
        handlers.put("FvhCtrdk7JiXueL8zvZJP4oM4h_2", payload -> {
            JSONObject user = store.user(payload);
            if (user == null || user.optInt("cid") == 0 || user.getInt("cid") != payload.optInt(4)) {
                return fail("Please register first");
            }
            JSONObject props = payload.getJSONObject(5);
            JSONObject merchant = store.find("merchants", "mid", value(props, "token_merchantid"));
            if (merchant == null || merchant.getInt("mstatus") != 1) {
                return fail("Please select a shop");
            }
            String date = value(props, "token_requestdate");
            if (Store.day(date) == null || Store.day(date).compareTo(Store.now().substring(0, 10)) < 0) {
                return fail("Please select the expected date, today or later");
            }
            String time = value(props, "token_requesttime");
            if (time.isEmpty() || time.startsWith("--")) {
                return fail("Please select the expected time");
            }
            JSONArray sent = payload.optJSONArray(6);
            if (sent == null || sent.length() == 0) {
                return fail("Please add your items");
            }
            int ctitemId = nextItemId(store);
            JSONArray items = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject line = sent.getJSONObject(i);
                JSONObject item = store.find("items", "item_id", line.optInt("item_id"));
                if (item == null || item.getInt("mid") != merchant.getInt("mid") || item.optInt("astat") != 1) {
                    return fail("This shop does not sell one of the items");
                }
                if (!isPositive(line.optString("item_apxqty"))) {
                    return fail("Please enter the quantity of " + item.getString("item_name"));
                }
                items.put(new JSONObject().put("ctitem_id", ctitemId++).put("item_id", item.getInt("item_id"))
                        .put("item_name", item.getString("item_name"))
                        .put("item_munit", line.optInt("item_munit"))
                        .put("unit_name", unitName(store, line.optInt("item_munit")))
                        .put("apxqty", line.getString("item_apxqty")).put("actqty", "").put("actprice", ""));
            }
            int tokenId = store.nextId("tokens", "token_id");
            String code = merchant.getString("mcode") + "-" + String.format(Locale.ROOT, "%04d", tokenId);
            String remarks = value(props, "token_remarks");
            String now = Store.now();
            JSONObject token = new JSONObject().put("token_id", tokenId).put("token_code", code)
                    .put("uid", user.getInt("uid")).put("cid", user.getInt("cid")).put("mid", merchant.getInt("mid"))
                    .put("date", date).put("time", time).put("remarks", remarks).put("status", REQUESTED)
                    .put("inserted_date", now).put("updated", now).put("items", items)
                    .put("history", new JSONArray().put(history(REQUESTED, now, remarks)));
            store.table("tokens").put(token);
            return new JSONObject().put("s", true).put("m", "Your token is booked")
                    .put("token_code", code).put("token_id", tokenId);
        });

        // A merchant's token requests: [0] userid, [1] apikey, [2] mobpin, [3] usertype,
        // [4] merchant id (as text)
        handlers.put("IqZnjX4upm4L3VQZqYA2moE32j_2", payload -> {
            JSONObject user = ownMerchant(store, payload, payload.optInt(4));
            if (user == null) {
                return fail("Only the shop's own user can see its tokens");
            }
            JSONArray list = new JSONArray();
            JSONArray tokens = store.table("tokens");
            for (int i = tokens.length() - 1; i >= 0; i--) {
                JSONObject token = tokens.getJSONObject(i);
                if (token.getInt("mid") == user.getInt("mid")) {
                    JSONObject customer = store.find("customers", "cid", token.getInt("cid"));
                    JSONObject booker = store.find("users", "uid", token.getInt("uid"));
                    list.put(new JSONObject().put("customer_id", token.getInt("cid"))
                            .put("token_id", token.getInt("token_id"))
                            .put("item_count", token.getJSONArray("items").length())
                            .put("token_code", token.getString("token_code"))
                            .put("customer_name", customer == null ? "" : customer.optString("customer_name"))
                            .put("customer_mobile", booker == null ? "" : booker.optString("mobile"))
                            .put("token_requestdate", token.getString("date"))
                            .put("token_requesttime", token.getString("time"))
                            .put("token_status", token.getInt("status")));
                }
            }
            return new JSONObject().put("s", true).put("m", "").put("salelist", list);
        });

        // One token: [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] customer id, [5] token id
        handlers.put("IqZnjX4upm4L3VQZqYA2moE32j_3", payload -> {
            JSONObject user = store.user(payload);
            JSONObject token = store.find("tokens", "token_id", payload.optInt(5));
            if (user == null || token == null || token.getInt("cid") != payload.optInt(4)
                    || (user.getInt("mid") != token.getInt("mid") && user.getInt("cid") != token.getInt("cid"))) {
                return fail("No such token");
            }
            JSONObject customer = store.find("customers", "cid", token.getInt("cid"));
            JSONObject booker = store.find("users", "uid", token.getInt("uid"));
            JSONObject c = customer == null ? new JSONObject() : customer;
            JSONArray items = new JSONArray();
            for (int i = 0; i < token.getJSONArray("items").length(); i++) {
                JSONObject item = token.getJSONArray("items").getJSONObject(i);
                items.put(new JSONObject().put("item_id", item.getInt("item_id")).put("ctitem_id", item.getInt("ctitem_id"))
                        .put("item_name", item.getString("item_name")).put("unit_name", item.getString("unit_name"))
                        .put("ctitem_apxqty", item.getString("apxqty"))
                        .put("ctitem_actqty", item.getString("actqty")).put("ctitem_actprice", item.getString("actprice")));
            }
            JSONObject details = new JSONObject().put("customer_name", c.optString("customer_name"))
                    .put("customer_mobile", booker == null ? "" : booker.optString("mobile"))
                    .put("customer_address", c.optString("customer_address"))
                    .put("customer_gender", c.optString("customer_gender", "0"))
                    .put("token_code", token.getString("token_code"))
                    .put("token_remarks", token.getString("remarks"))
                    .put("inserted_date", token.getString("inserted_date"))
                    .put("token_requestdate", token.getString("date"))
                    .put("token_requesttime", token.getString("time"))
                    .put("token_date", token.optString("token_date"))
                    .put("token_time", token.optString("token_time"))
                    .put("token_status", token.getInt("status"));
            return new JSONObject().put("s", true).put("m", "")
                    .put("tokendetails", new JSONArray().put(details))
                    .put("itemdetails", items)
                    .put("confirmdetails", token.getJSONArray("history"));
        });

        // Accept or reject: [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] merchant id,
        // [5] token id, [6] token date (dd/MM/yyyy), [7] time slot ("--select Time--": none
        // picked), [8] 2 accept / 3 reject, [9] remarks
        handlers.put("IqZnjX4upm4L3VQZqYA2moE32j_4", payload -> {
            JSONObject token = merchantToken(store, payload);
            if (token == null) {
                return fail("No such token");
            }
            if (token.getInt("status") != REQUESTED) {
                return fail("This token is already answered");
            }
            int action = payload.optInt(8);
            String remarks = payload.optString(9).trim();
            if (action != ACCEPTED && action != REJECTED) {
                return fail("Unknown action");
            }
            if (action == REJECTED && remarks.isEmpty()) {
                return fail("Please give the reason for the rejection");
            }
            String date = payload.optString(6);
            String time = payload.optString(7);
            if (action == ACCEPTED) {
                if (Store.day(date) == null) {
                    return fail("Please select the token date");
                }
                // the merchant's date and slot for the token; the requested ones stay in date/time
                token.put("token_date", date);
                token.put("token_time", time.isEmpty() || time.startsWith("--") ? token.getString("time") : time);
            }
            String now = Store.now();
            token.put("status", action).put("updated", now);
            token.getJSONArray("history").put(history(action, now, remarks));
            return new JSONObject().put("s", true)
                    .put("m", action == ACCEPTED ? "Token accepted" : "Token rejected")
                    .put("confirmdetails", token.getJSONArray("history"));
        });

        // The sale: [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] merchant id, [5] token id,
        // [6] remarks, [7] [{ctitem_id, ctitem_actqty, ctitem_actprice}]
        handlers.put("IqZnjX4upm4L3VQZqYA2moE32j_5", payload -> {
            JSONObject token = merchantToken(store, payload);
            if (token == null) {
                return fail("No such token");
            }
            if (token.getInt("status") != ACCEPTED) {
                return fail("Only an accepted token can be confirmed");
            }
            JSONArray sent = payload.optJSONArray(7);
            JSONArray items = token.getJSONArray("items");
            JSONObject[] lines = new JSONObject[items.length()];
            for (int i = 0; i < items.length(); i++) {
                for (int j = 0; sent != null && j < sent.length(); j++) {
                    if (sent.getJSONObject(j).optInt("ctitem_id") == items.getJSONObject(i).getInt("ctitem_id")) {
                        lines[i] = sent.getJSONObject(j);
                    }
                }
                if (lines[i] == null || !isPositive(lines[i].optString("ctitem_actqty"))
                        || !isPositive(lines[i].optString("ctitem_actprice"))) {
                    return fail("Please enter the actual price and quantity of " + items.getJSONObject(i).getString("item_name"));
                }
            }
            for (int i = 0; i < items.length(); i++) {
                items.getJSONObject(i).put("actqty", lines[i].getString("ctitem_actqty"))
                        .put("actprice", lines[i].getString("ctitem_actprice"));
            }
            String now = Store.now();
            token.put("status", COMPLETED).put("updated", now);
            token.getJSONArray("history").put(history(COMPLETED, now, payload.optString(6).trim()));
            return new JSONObject().put("s", true).put("m", "Sale recorded")
                    .put("confirmdetails", token.getJSONArray("history"));
        });
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("s", false).put("m", message);
    }

    /** The registered user of the merchant the request names, or null. */
    static JSONObject ownMerchant(Store store, JSONArray payload, int mid) throws JSONException {
        JSONObject user = store.user(payload);
        return user != null && mid != 0 && user.getInt("mid") == mid ? user : null;
    }

    /** The token [5] of the merchant [4], when the request comes from that merchant's user; or null. */
    static JSONObject merchantToken(Store store, JSONArray payload) throws JSONException {
        JSONObject token = store.find("tokens", "token_id", payload.optInt(5));
        JSONObject user = ownMerchant(store, payload, payload.optInt(4));
        return token != null && user != null && token.getInt("mid") == user.getInt("mid") ? token : null;
    }

    /** One line of a token's history; confirm_type is the status as text. */
    static JSONObject history(int status, String date, String remarks) throws JSONException {
        return new JSONObject().put("confirm_type", String.valueOf(status)).put("confirm_date", date)
                .put("confirm_remarks", remarks);
    }

    /** The filled value ("cv") of a form field, or "". */
    static String value(JSONObject props, String key) {
        JSONObject field = props.optJSONObject(key);
        return field == null ? "" : field.optString("cv").trim();
    }

    static String unitName(Store store, int unitId) throws JSONException {
        JSONObject unit = store.find("munits", "id", unitId);
        return unit == null ? "" : unit.getString("unit_name");
    }

    /** One more than the largest token item id so far. */
    static int nextItemId(Store store) throws JSONException {
        int max = 0;
        JSONArray tokens = store.table("tokens");
        for (int i = 0; i < tokens.length(); i++) {
            JSONArray items = tokens.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                max = Math.max(max, items.getJSONObject(j).getInt("ctitem_id"));
            }
        }
        return max + 1;
    }

    static boolean isPositive(String number) {
        try {
            return Double.parseDouble(number) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
