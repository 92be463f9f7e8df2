/* STAND-IN SERVER: the customer and merchant forms ("props": field key to ft, p, r, ptid, e, pv, cv). */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

class Forms {
    // meta property ids of a merchant's fields
    static final int CONTACT = 4, BRANCH = 5, MOBILE = 6, PHONE = 7, EMAIL = 8, ADDRESS = 9, GSTIN = 10, LOCATION = 13;

    /** ft: 1 text, 2 list (ptid: the types' parent, 0 a territory); p: the pattern's name; r: required. */
    static JSONObject field(int ft, String p, boolean r, int ptid, Object cv) throws JSONException {
        return new JSONObject().put("ft", ft).put("p", p).put("r", r).put("ptid", ptid)
                .put("e", true).put("pv", "").put("cv", cv == null ? "" : String.valueOf(cv));
    }

    /** The customer form, filled from the stored customer row (null: empty). */
    static JSONObject customer(JSONObject c) throws JSONException {
        JSONObject v = c == null ? new JSONObject() : c;
        return new JSONObject()
                .put("customer_name", field(1, "string", true, 0, v.optString("customer_name")))
                .put("customer_gender", field(2, "", true, 1, v.optString("customer_gender", "0")))
                .put("customer_branch", field(1, "", false, 0, v.optString("customer_branch", "0")))
                .put("customer_email", field(1, "email", false, 0, v.optString("customer_email")))
                .put("customer_address", field(1, "", false, 0, v.optString("customer_address")))
                .put("customer_state", field(2, "", true, 0, v.optString("customer_state", "0")))
                .put("customer_district", field(2, "", true, 0, v.optString("customer_district", "0")))
                .put("customer_taluk", field(2, "", true, 0, v.optString("customer_taluk", "0")))
                .put("customer_pincode", field(1, "pin", true, 0, v.optString("customer_pincode")))
                .put("customer_location", field(1, "", false, 0, v.optString("customer_location")));
    }

    /** The merchant form, filled from the stored merchant and its meta rows (null: empty). */
    static JSONObject merchant(Store store, JSONObject m) throws JSONException {
        JSONObject v = m == null ? new JSONObject() : m;
        int mid = v.optInt("mid");
        JSONObject org = store.find("orgs", "oid", v.optInt("oid"));
        return new JSONObject()
                .put("merchant_orgid", field(1, "", false, 0, v.optInt("oid")))
                .put("merchant_orgname", field(1, "", false, 0, org == null ? "" : org.getString("oname")))
                .put("merchant_branchname", field(1, "", true, 0, meta(store, mid, BRANCH)))
                .put("merchant_category", field(2, "", true, 7, v.optInt("mcat")))
                .put("merchant_contactname", field(1, "string", true, 0, meta(store, mid, CONTACT)))
                .put("merchant_mobile", field(1, "mobile", true, 0, meta(store, mid, MOBILE)))
                .put("merchant_offphone", field(1, "phone", false, 0, meta(store, mid, PHONE)))
                .put("merchant_email", field(1, "email", false, 0, meta(store, mid, EMAIL)))
                .put("merchant_address", field(1, "", true, 0, meta(store, mid, ADDRESS)))
                .put("merchant_state", field(2, "", true, 0, v.optInt("mstate")))
                .put("merchant_district", field(2, "", true, 0, v.optInt("mdist")))
                .put("merchant_taluk", field(2, "", true, 0, v.optInt("mtal")))
                .put("merchant_pincode", field(1, "pin", true, 0, v.optString("mpin")))
                .put("merchant_location", field(1, "", false, 0, meta(store, mid, LOCATION)))
                .put("merchant_gstin", field(1, "gstin", false, 0, meta(store, mid, GSTIN)));
    }

    /** A merchant's meta value for the property, or "". */
    static String meta(Store store, int mid, int propertyId) throws JSONException {
        for (int i = 0; i < store.table("merchantmeta").length(); i++) {
            JSONObject row = store.table("merchantmeta").getJSONObject(i);
            if (row.getInt("rfid") == mid && row.getInt("rpid") == propertyId) {
                return row.getString("pval");
            }
        }
        return "";
    }

    /** Sets a merchant's meta value for the property, adding the row when it has none. */
    static void setMeta(Store store, int mid, int propertyId, String value) throws JSONException {
        for (int i = 0; i < store.table("merchantmeta").length(); i++) {
            JSONObject row = store.table("merchantmeta").getJSONObject(i);
            if (row.getInt("rfid") == mid && row.getInt("rpid") == propertyId) {
                row.put("pval", value);
                return;
            }
        }
        store.table("merchantmeta").put(new JSONObject().put("meta_id", store.nextId("merchantmeta", "meta_id"))
                .put("rfid", mid).put("rpid", propertyId).put("pval", value));
    }
}
