/*
 * Holds the activity and the number given when the dialog is built. On the button press it dials
 * that number directly with ACTION_CALL, and the CALL_PHONE permission is checked at tap time, not
 * at construction.
 */
package api;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.e.krishidesk.homePageActivity;

/**
 * "CALL NOW" of the home page's call dialog: dials the number, or does nothing while CALL_PHONE is
 * not granted.
 */
public class CallNowListener implements DialogInterface.OnClickListener {
    public homePageActivity activity;
    public String mobile;

    public CallNowListener(homePageActivity activity, String mobile) {
        this.activity = activity;
        this.mobile = mobile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + mobile));
        // ACTION_CALL needs CALL_PHONE, and starting it without the grant throws
        // SecurityException, so the check comes first. Nothing here asks for the permission.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        activity.startActivity(intent);
    }
}
