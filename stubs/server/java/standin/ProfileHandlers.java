/* STAND-IN SERVER: customer and merchant profiles (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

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
    }
}
