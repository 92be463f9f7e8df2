/* STAND-IN SERVER: the start-up sync of master data (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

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
    }
}
