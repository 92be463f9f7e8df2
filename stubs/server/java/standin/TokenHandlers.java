/* STAND-IN SERVER: see StandInServer. */
package standin;

import java.util.Map;

class TokenHandlers {
    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
    }
}
