package api;

import android.util.Log;

public final class LogUtils {
    public static String logWtfAndReturn(String str, String str2, String str3) {
        // Makes the request first and logs the reply under tag str3 at wtf level, then returns it.
        String result = new ApiClient().post(str, str2);
        Log.wtf(str3, result);
        return result;
    }
}
