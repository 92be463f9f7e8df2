package api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.e.krishidesk.MainActivity;
import com.e.krishidesk.editUserProfileActivity;
import com.e.krishidesk.merchantActivity;
import com.e.krishidesk.tokenActivity;
import com.e.krishidesk.userRegisterDetailsActivity;

/**
 * Row tap in the merchant picker. The chosen merchant is saved in "MyPref" as merchant_id1 and
 * branch_name, then the screen that opened the picker (by its user_path) is opened again, so that
 * it reads the choice in onCreate, and the picker closes. Letter header rows do nothing.
 */
public class MerchantClickListener implements AdapterView.OnItemClickListener {
    public final merchantActivity activity;

    public MerchantClickListener(merchantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes activity.merchants, which must be the same list, in the same order,
        // that the adapter shows.
        MerchantEntry entry = activity.merchants.get(position);
        if (entry.isHeader) {
            return;
        }

        // The application context gives the same "MyPref" file that the other screens read.
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putInt("merchant_id1", entry.merchantId);
        editor.putString("branch_name", entry.branchName);
        // commit, not apply: the next screen reads these in its onCreate.
        editor.commit();

        // MainActivity and tokenActivity use merchant_id1 only when profile_path is non-empty;
        // editUserProfileActivity and userRegisterDetailsActivity always read it. The registration
        // screen opens the picker with no user_path.
        Intent intent;
        // equals on the literal also copes with a null userPath, which falls to the registration
        // screen.
        if ("main".equals(activity.userPath)) {
            intent = new Intent(activity, MainActivity.class);
        } else if ("token".equals(activity.userPath)) {
            intent = new Intent(activity, tokenActivity.class);
        } else if ("editprofile".equals(activity.userPath)) {
            intent = new Intent(activity, editUserProfileActivity.class);
        } else {
            intent = new Intent(activity, userRegisterDetailsActivity.class);
        }
        // Always set, so MainActivity and tokenActivity do read merchant_id1 on this return.
        intent.putExtra("profile_path", "merchant");
        // The screen that opened the picker is still below it: it is closed and opened afresh
        // with the choice, instead of a second copy being stacked on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Also closes the picker when the target was not in the task and CLEAR_TOP had nothing to
        // clear.
        activity.finish();
    }
}
