/* STAND-IN SERVER: a merchant's items, their daily prices, and a customer's sale history (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ItemHandlers {
    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // Item list: [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] merchant id
        handlers.put("dkKiwOTQEDbslwQhhErKTSO61T", payload -> {
            int mid = merchant(store, payload);
            if (mid == 0) {
                return refused();
            }
            JSONArray list = new JSONArray();
            for (JSONObject item : items(store, mid, false)) {
                list.put(new JSONObject().put("item_id", item.getInt("item_id")).put("item_name", item.getString("item_name"))
                        .put("astat", item.getInt("astat")).put("is_selfitem", item.getInt("is_selfitem")));
            }
            return new JSONObject().put("s", true).put("m", "").put("itemlist", list);
        });

        // Item on/off: [0..4] as the list, [5] item id, [6] 1 active / 0 inactive
        handlers.put("TXDlhwGH52775wQJU2vgrZzFil", payload -> {
            int mid = merchant(store, payload);
            JSONObject item = store.find("items", "item_id", payload.optInt(5));
            if (mid == 0 || item == null || item.getInt("mid") != mid) {
                return new JSONObject().put("s", false).put("m", "No such item in your shop");
            }
            item.put("astat", payload.getInt(6) == 1 ? 1 : 0);
            return new JSONObject().put("s", true)
                    .put("m", item.getString("item_name") + (item.getInt("astat") == 1 ? " is active" : " is inactive"));
        });

        // Item form: [0..4] as the list, [5] item id (0: a new item). Product pid 0 is "Other":
        // a new product, named and prefixed by hand.
        handlers.put("dkKiwOTQEDbslwQhhErKTSO61T_2", payload -> {
            int mid = merchant(store, payload);
            if (mid == 0) {
                return refused();
            }
            JSONObject item = new JSONObject();
            if (payload.optInt(5) != 0) {
                item = ownItem(store, mid, payload.optInt(5));
                if (item == null) {
                    return new JSONObject().put("s", false).put("m", "Only your own items can be edited");
                }
            }
            JSONObject product = store.find("products", "pid", item.optInt("product_id", -1));
            JSONArray products = new JSONArray();
            for (int i = 0; i < store.table("products").length(); i++) {
                products.put(store.table("products").getJSONObject(i));
            }
            products.put(new JSONObject().put("pid", 0).put("pname", "Other").put("prprefix", ""));
            JSONObject props = new JSONObject()
                    .put("item_productid", Forms.field(2, "", true, 0, product == null ? -1 : product.getInt("pid")))
                    .put("item_prname", Forms.field(1, "", false, 0, product == null ? "" : product.getString("pname")))
                    .put("item_prprefix", Forms.field(1, "prprefix", false, 0, product == null ? "" : product.getString("prprefix")))
                    .put("item_name", Forms.field(1, "", true, 0, item.optString("item_name")))
                    .put("item_type", Forms.field(2, "", true, 4, item.optInt("item_type")))
                    .put("item_category", Forms.field(2, "", true, 5, item.optInt("item_category")))
                    .put("item_description", Forms.field(1, "", false, 0, item.optString("item_description")))
                    .put("item_munit", Forms.field(2, "", true, 0, item.optInt("item_munit")));
            return new JSONObject().put("s", true).put("m", "").put("products", products).put("props", props);
        });

        // Item save: [0..4] as the list, [5] item id (0: add), [6] the form's props, each "cv" filled.
        // An edit keeps the item's product.
        handlers.put("dkKiwOTQEDbslwQhhErKTSO61T_3", payload -> {
            int mid = merchant(store, payload);
            if (mid == 0) {
                return refused();
            }
            JSONObject props = payload.getJSONObject(6);
            String name = cv(props, "item_name");
            int type = number(props, "item_type");
            int category = number(props, "item_category");
            int unit = number(props, "item_munit");
            if (name.isEmpty() || !isType(store, 4, type) || !isType(store, 5, category) || store.find("munits", "id", unit) == null) {
                return new JSONObject().put("s", false).put("m", "Please give the item's name, type, category and unit");
            }
            JSONObject item;
            if (payload.getInt(5) != 0) {
                item = ownItem(store, mid, payload.getInt(5));
                if (item == null) {
                    return new JSONObject().put("s", false).put("m", "Only your own items can be edited");
                }
            } else {
                int pid = number(props, "item_productid");
                if (pid == 0) {
                    String prefix = cv(props, "item_prprefix");
                    if (cv(props, "item_prname").isEmpty() || !prefix.matches("[A-Z]{4}") || store.find("products", "prprefix", prefix) != null) {
                        return new JSONObject().put("s", false).put("m", "Please give the product's name and a new four-letter prefix");
                    }
                    pid = store.nextId("products", "pid");
                    store.table("products").put(new JSONObject().put("pid", pid).put("pname", cv(props, "item_prname")).put("prprefix", prefix));
                } else if (store.find("products", "pid", pid) == null) {
                    return new JSONObject().put("s", false).put("m", "Please select a product");
                }
                item = new JSONObject().put("item_id", store.nextId("items", "item_id")).put("mid", mid).put("astat", 1)
                        .put("is_selfitem", 1).put("product_id", pid).put("prefix", "");
                store.table("items").put(item);
            }
            item.put("item_name", name).put("item_type", type).put("item_category", category)
                    .put("item_description", cv(props, "item_description")).put("item_munit", unit);
            return new JSONObject().put("s", true).put("m", payload.getInt(5) != 0 ? "Item updated" : "Item added");
        });

        // Price list: [0..3] as the list, [4] merchant id, [5] true: the previous day's prices.
        // Each active item with its last prices: today's when published, else the latest before
        // (with [5], those of the latest day before today); no prices yet: "" and trading.
        handlers.put("ubZK8DuqJq15rXAfsuzmNb0NR2", payload -> {
            int mid = merchant(store, payload);
            if (mid == 0) {
                return refused();
            }
            String today = Store.day(Store.today());
            JSONArray list = new JSONArray();
            for (JSONObject item : items(store, mid, true)) {
                JSONObject last = null;
                JSONArray prices = store.table("prices");
                for (int i = 0; i < prices.length(); i++) {
                    JSONObject price = prices.getJSONObject(i);
                    String date = Store.day(price.getString("date"));
                    boolean inRange = payload.optBoolean(5) ? date.compareTo(today) < 0 : date.compareTo(today) <= 0;
                    if (price.getInt("mid") == mid && price.getInt("item_id") == item.getInt("item_id") && inRange
                            && (last == null || date.compareTo(Store.day(last.getString("date"))) >= 0)) {
                        last = price;
                    }
                }
                list.put(new JSONObject().put("item_id", item.getInt("item_id")).put("item_name", item.getString("item_name"))
                        .put("min_mprice", last == null ? "" : last.getString("min_mprice"))
                        .put("max_mprice", last == null ? "" : last.getString("max_mprice"))
                        .put("is_trading", last == null ? 1 : last.getInt("is_trading")));
            }
            if (list.length() == 0) {
                return new JSONObject().put("s", false).put("m", "No active items. Please add items first");
            }
            return new JSONObject().put("s", true).put("m", "").put("itemlist", list);
        });

        // Price publish: [0..4] as the list, [5] "", [6] [{item_id, min_mprice, max_mprice,
        // is_trading}]: today's prices, replacing any published earlier today.
        handlers.put("ubZK8DuqJq15rXAfsuzmNb0NR2_2", payload -> {
            int mid = merchant(store, payload);
            if (mid == 0) {
                return refused();
            }
            JSONArray sent = payload.optJSONArray(6);
            if (sent == null || sent.length() == 0) {
                return new JSONObject().put("s", false).put("m", "Please update the price of at least one item");
            }
            for (int i = 0; i < sent.length(); i++) {
                JSONObject row = sent.getJSONObject(i);
                JSONObject item = store.find("items", "item_id", row.getInt("item_id"));
                String min = row.getString("min_mprice"), max = row.getString("max_mprice");
                boolean priced = amount(min) != null && amount(max) != null;
                if (item == null || item.getInt("mid") != mid || (row.getInt("is_trading") == 1 && !priced)
                        || (priced && amount(min).compareTo(amount(max)) > 0)) {
                    return new JSONObject().put("s", false).put("m", "Please check the prices of item " + row.getInt("item_id"));
                }
            }
            String today = Store.today();
            JSONArray prices = store.table("prices");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject row = sent.getJSONObject(i);
                for (int k = prices.length() - 1; k >= 0; k--) {
                    JSONObject price = prices.getJSONObject(k);
                    if (price.getInt("mid") == mid && price.getInt("item_id") == row.getInt("item_id") && today.equals(price.getString("date"))) {
                        prices.remove(k);
                    }
                }
                // mprice_var: 0, as in the seed (what the variation measures is not known)
                prices.put(new JSONObject().put("mid", mid).put("item_id", row.getInt("item_id")).put("date", today)
                        .put("min_mprice", row.getString("min_mprice")).put("max_mprice", row.getString("max_mprice"))
                        .put("is_trading", row.getInt("is_trading")).put("mprice_var", 0).put("published", Store.now()));
            }
            return new JSONObject().put("s", true).put("m", "Prices published for " + today);
        });

        // Sale history: [0..3] as the list, [4] customer id, [5] 2 (fixed by the screen). The items
        // of the customer's tokens whose sale is recorded (status 1 Completed), newest first.
        handlers.put("IqZnjX4upm4L3VQZqYA2moE32j", payload -> {
            JSONObject user = store.user(payload);
            if (user == null || user.getInt("cid") == 0 || user.getInt("cid") != payload.optInt(4)) {
                return new JSONObject().put("s", false).put("m", "Please register first");
            }
            List<JSONObject> tokens = new ArrayList<>();
            for (int i = 0; i < store.table("tokens").length(); i++) {
                JSONObject token = store.table("tokens").getJSONObject(i);
                if (token.getInt("cid") == user.getInt("cid") && token.getInt("status") == 1) {
                    tokens.add(token);
                }
            }
            tokens.sort((a, b) -> b.optString("updated").compareTo(a.optString("updated")));
            JSONArray sales = new JSONArray();
            for (JSONObject token : tokens) {
                JSONArray items = token.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String qty = item.optString("actqty"), price = item.optString("actprice");
                    String sale = amount(qty) == null || amount(price) == null ? ""
                            : amount(qty).multiply(amount(price)).stripTrailingZeros().toPlainString();
                    sales.put(new JSONObject().put("item_id", item.getInt("item_id")).put("token_id", token.getInt("token_id"))
                            .put("token_code", token.getString("token_code")).put("token_requestdate", token.getString("date"))
                            .put("token_status", String.valueOf(token.getInt("status"))).put("item_name", item.getString("item_name"))
                            .put("unit_name", item.optString("unit_name")).put("merchant_id", token.getInt("mid"))
                            .put("apx_qty", item.optString("apxqty")).put("act_qty", qty).put("act_price", price).put("act_sale", sale));
                }
            }
            return new JSONObject().put("s", true).put("m", "").put("salelist", sales);
        });
    }

    /** The signed-in merchant user's shop when [4] names it, else 0. */
    private static int merchant(Store store, JSONArray payload) throws Exception {
        JSONObject user = store.user(payload);
        int mid = user == null ? 0 : user.getInt("mid");
        return mid != 0 && String.valueOf(mid).equals(payload.optString(4)) ? mid : 0;
    }

    private static JSONObject refused() throws Exception {
        return new JSONObject().put("s", false).put("m", "Please sign in as the shop's user");
    }

    /** The shop's items (only the active ones when activeOnly), by item id. */
    private static List<JSONObject> items(Store store, int mid, boolean activeOnly) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < store.table("items").length(); i++) {
            JSONObject item = store.table("items").getJSONObject(i);
            if (item.getInt("mid") == mid && (!activeOnly || item.getInt("astat") == 1)) {
                list.add(item);
            }
        }
        list.sort((a, b) -> a.optInt("item_id") - b.optInt("item_id"));
        return list;
    }

    /** The shop's own (self-made) item with that id, or null. */
    private static JSONObject ownItem(Store store, int mid, int itemId) throws Exception {
        JSONObject item = store.find("items", "item_id", itemId);
        return item != null && item.getInt("mid") == mid && item.getInt("is_selfitem") == 1 ? item : null;
    }

    private static String cv(JSONObject props, String key) {
        JSONObject field = props.optJSONObject(key);
        return field == null ? "" : field.optString("cv").trim();
    }

    /** A price or quantity as a number, or null when it is not one. */
    private static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A field's value as a number, or -1. */
    private static int number(JSONObject props, String key) {
        try {
            return Integer.parseInt(cv(props, key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether a type of that parent has that rel id. */
    private static boolean isType(Store store, int parent, int rel) throws Exception {
        for (int i = 0; i < store.table("udtypes").length(); i++) {
            JSONObject type = store.table("udtypes").getJSONObject(i);
            if (type.getInt("p") == parent && type.getInt("r") == rel) {
                return true;
            }
        }
        return false;
    }
}
