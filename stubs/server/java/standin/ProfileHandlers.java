/* STAND-IN SERVER: customer and merchant profiles (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

class ProfileHandlers {
    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // [0] userid, [1] apikey, [2] mobpin, [3] usertype (1 customer; the merchant profile
        // view sends 2), [4] customer id, [5] merchant id
        handlers.put("VBZb5W4hhphZYbYcAGeI6eKNGI", payload -> {
            JSONObject user = store.user(payload);
            if (payload.optInt(3) == 1) {
                if (user == null) {
                    return new JSONObject().put("s", false).put("m", "Please register first");
                }
                return new JSONObject().put("s", true).put("m", "")
                        .put("props", Forms.customer(store.find("customers", "cid", user.getInt("cid"))))
                        .put("uid", user.getInt("uid")).put("cid", String.valueOf(user.getInt("cid")))
                        .put("mid", String.valueOf(user.getInt("mid"))).put("org", new JSONArray());
            }
            JSONObject merchant = store.find("merchants", "mid", payload.optInt(5));
            if (merchant == null) {
                return new JSONObject().put("s", false).put("m", "No such merchant");
            }
            boolean admin = user != null && user.optBoolean("is_admin");
            boolean own = user != null && user.getInt("mid") == merchant.getInt("mid");
            return new JSONObject().put("s", true).put("m", "")
                    .put("props", Forms.merchant(store, merchant))
                    .put("org", store.table("orgs"))
                    .put("uid", user == null ? 0 : user.getInt("uid"))
                    .put("cid", user == null ? "0" : String.valueOf(user.getInt("cid")))
                    .put("mid", String.valueOf(merchant.getInt("mid")))
                    .put("is_admin", admin)
                    .put("show_cdetails", admin || own)
                    .put("cdetails", new JSONObject().put("mstatus", merchant.getInt("mstatus"))
                            .put("confirm_remarks", merchant.optString("remarks"))
                            .put("confirm_date", merchant.optString("confirm_date")));
        });

        // Save of the edited form: [0]..[5] as above (usertype 1: the asking customer; else the
        // merchant [5]), [6] the form ("props") with the new values in "cv"
        handlers.put("VBZb5W4hhphZYbYcAGeI6eKNGI_2", payload -> {
            JSONObject user = store.user(payload);
            JSONObject props = payload.optJSONObject(6);
            if (user == null) {
                return new JSONObject().put("s", false).put("m", "Please register first");
            }
            if (props == null) {
                return new JSONObject().put("s", false).put("m", "Nothing to save");
            }
            if (payload.optInt(3) == 1) {
                JSONObject customer = store.find("customers", "cid", user.getInt("cid"));
                if (customer == null) {
                    return new JSONObject().put("s", false).put("m", "No such customer");
                }
                JSONObject form = Forms.customer(customer);
                if (!filled(form, props)) {
                    return new JSONObject().put("s", false).put("m", "Please fill in all required fields");
                }
                for (Iterator<String> keys = form.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!props.has(key)) {
                        continue;
                    }
                    String value = props.getJSONObject(key).optString("cv");
                    // the app keeps the chosen branch on the device and sends 0 for it
                    if (!"customer_branch".equals(key) || props.getJSONObject(key).optInt("cv") > 0) {
                        customer.put(key, value);
                    }
                }
                return new JSONObject().put("s", true).put("m", "Profile updated");
            }
            JSONObject merchant = store.find("merchants", "mid", payload.optInt(5));
            if (merchant == null) {
                return new JSONObject().put("s", false).put("m", "No such merchant");
            }
            int mid = merchant.getInt("mid");
            if (user.getInt("mid") != mid && !user.optBoolean("is_admin")) {
                return new JSONObject().put("s", false).put("m", "You can edit only your own shop");
            }
            if (!filled(Forms.merchant(store, merchant), props)) {
                return new JSONObject().put("s", false).put("m", "Please fill in all required fields");
            }
            String[][] columns = {{"merchant_category", "mcat"}, {"merchant_state", "mstate"},
                    {"merchant_district", "mdist"}, {"merchant_taluk", "mtal"}, {"merchant_pincode", "mpin"}};
            for (String[] column : columns) {
                if (props.has(column[0])) {
                    JSONObject field = props.getJSONObject(column[0]);
                    merchant.put(column[1], "mpin".equals(column[1]) ? field.optString("cv") : field.optInt("cv"));
                }
            }
            Object[][] metas = {{"merchant_contactname", Forms.CONTACT}, {"merchant_branchname", Forms.BRANCH},
                    {"merchant_mobile", Forms.MOBILE}, {"merchant_offphone", Forms.PHONE}, {"merchant_email", Forms.EMAIL},
                    {"merchant_address", Forms.ADDRESS}, {"merchant_gstin", Forms.GSTIN}, {"merchant_location", Forms.LOCATION}};
            for (Object[] meta : metas) {
                if (props.has((String) meta[0])) {
                    String value = props.getJSONObject((String) meta[0]).optString("cv");
                    if (!value.equals(Forms.meta(store, mid, (Integer) meta[1]))) {
                        Forms.setMeta(store, mid, (Integer) meta[1], value);
                    }
                }
            }
            JSONObject row = new JSONObject();
            for (String field : new String[]{"mid", "mcat", "mcode", "oid", "mstate", "mdist", "mtal", "mpin", "mstatus"}) {
                row.put(field, merchant.get(field));
            }
            JSONArray meta = new JSONArray();
            for (int i = 0; i < store.table("merchantmeta").length(); i++) {
                if (store.table("merchantmeta").getJSONObject(i).getInt("rfid") == mid) {
                    meta.put(store.table("merchantmeta").getJSONObject(i));
                }
            }
            return new JSONObject().put("s", true).put("m", "Profile updated")
                    .put("merchant", new JSONArray().put(row)).put("merchantmeta", meta);
        });
    }

    /** False when a field the form requires is sent empty (a list: 0). */
    private static boolean filled(JSONObject form, JSONObject props) throws JSONException {
        for (Iterator<String> keys = form.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject field = form.getJSONObject(key);
            if (field.getBoolean("r") && props.has(key)) {
                String value = props.getJSONObject(key).optString("cv").trim();
                if (value.isEmpty() || field.getInt("ft") == 2 && "0".equals(value)) {
                    return false;
                }
            }
        }
        return true;
    }
}
