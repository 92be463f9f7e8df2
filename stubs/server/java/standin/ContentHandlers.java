/* STAND-IN SERVER: terms, FAQ and contact details (see StandInServer). */
package standin;

import org.json.JSONObject;

import java.util.Map;

class ContentHandlers {
    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // [0] userid, [1] apikey, [2] mobpin, [3] usertype, [4] 1 terms, 2 FAQ, 3 contact details
        handlers.put("qdOTOAAZNZwcNwuZV5VpvTb8iB", payload -> {
            switch (payload.getInt(4)) {
                case 1:
                    return new JSONObject().put("s", true).put("toc", store.data.getString("terms"));
                case 2:
                    return new JSONObject().put("s", true).put("faq", store.table("faq"));
                case 3:
                    return new JSONObject().put("s", true).put("contact", store.data.getJSONObject("contact"));
                default:
                    return new JSONObject().put("s", false).put("m", "Unknown content type");
            }
        });
    }
}
