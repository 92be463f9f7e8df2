package api;

import android.util.Log;

public final class LogUtils {
    public static String logWtfAndReturn(String url, String body, String tag) {
        // Makes the request first and logs the reply under the tag at wtf level, then returns it.
        String result = new ApiClient().post(url, body);
        Log.wtf(tag, result);
        return result;
    }
}
