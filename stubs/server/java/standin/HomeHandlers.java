/* STAND-IN SERVER: see StandInServer. */
package standin;

import java.util.Map;

class HomeHandlers {
    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
    }
}
