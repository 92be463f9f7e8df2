/*
 * Holds two string helpers. One reads the hardware address of the wlan0 network interface and
 * formats it as colon-separated hex pairs; the other title-cases words separated by spaces.
 */
package api;

import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceUtils {
    public static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null){
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%2s", Integer.toHexString(aMac & 0xFF)).replace(' ', '0')).append(":");
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) { }
        // Returned when no interface is named wlan0 or when the catch above swallows an exception.
        return "02:00:00:00:00:00";
    }

    public String toTitleCase(String original) {
        String[] fields = original.split(" ");
        String[] titleCases = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Empty fields from repeated spaces stay empty, so the join keeps the original
            // spacing.
            if ("".equals(fields[i])) {
                titleCases[i] = "";
            } else {
                String first = fields[i].substring(0, 1);
                String rest = (fields[i].length() > 1) ? fields[i].substring(1) : fields[i].toUpperCase();
                // Words of one or two characters are fully upper-cased, and longer ones get a
                // capital first letter with the rest in lower case; e.g. "hELLo ab" gives "Hello
                // AB".
                String titleCase = (fields[i].length() > 2) ? (first.toUpperCase() + rest.toLowerCase()) : fields[i].toUpperCase();
                titleCases[i] = titleCase;
            }
        }
        return TextUtils.join(" ", titleCases);
    }
}
