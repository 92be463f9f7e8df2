package api;

import android.view.View;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarUtils {
    /**
     * Anchors the snackbar to the button, with str as message and str2 as the action label.
     */
    public static void showSnackbar(Button button, String str, int length, String str2, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(button, str, length);
        snackbar.setAction(str2, listener);
        snackbar.show();
    }
}
