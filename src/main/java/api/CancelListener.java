package api;

import android.content.DialogInterface;

import com.e.krishidesk.homePageActivity;

/** "CANCEL" of the home page's call dialog: closes the dialog. */
public class CancelListener implements DialogInterface.OnClickListener {
    public homePageActivity activity;

    public CancelListener(homePageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() also runs any OnCancelListener set on the dialog, which dismiss() would not.
        dialog.cancel();
    }
}
