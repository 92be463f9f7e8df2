package api;

import android.view.View;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarUtils {
    /**
     * Anchors the snackbar to the button, with the given message and action label.
     */
    public static void showSnackbar(Button button, String message, int length, String actionLabel, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(button, message, length);
        snackbar.setAction(actionLabel, listener);
        snackbar.show();
    }
}
