/*
 * Opens the details screen for a tapped token request. It writes the customer id and token id of
 * the request at that position into the "MyToken" shared preferences, then starts
 * tokenRequestDetailsActivity. The intent carries no extras, so the ids travel only through those
 * preferences.
 */
package api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.e.krishidesk.tokenRequestActivity;
import com.e.krishidesk.tokenRequestDetailsActivity;

public class TokenRequestItemClickListener implements AdapterView.OnItemClickListener {
    public final tokenRequestActivity activity;

    public TokenRequestItemClickListener(tokenRequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SharedPreferences tokendetails;
        tokendetails = activity.getApplicationContext().getSharedPreferences("MyToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tokendetails.edit();

        editor.putInt("customer_id", activity.tokenList.get(position).customerId);
        editor.putInt("token_id", activity.tokenList.get(position).tokenId);

        // commit writes synchronously, so the values are stored before the next screen starts.
        editor.commit();

        Intent intent = new Intent(activity, tokenRequestDetailsActivity.class);
        activity.startActivity(intent);
    }
}
