/*
 * Appends a value to a builder holding a prefix and shows the result in a view.
 */
package api;

import android.widget.TextView;

public final class TextViewUtils {
    public static void appendAndShow(StringBuilder sb, String value, TextView textView) {
        sb.append(value);
        textView.setText(sb.toString());
    }
}
