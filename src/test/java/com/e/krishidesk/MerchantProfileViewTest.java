/*
 * Drives the merchant profile screen with Robolectric, reaching it the way a user does, from a
 * merchant row on the home page. The profile helper runs startUp, finds the row whose item carries
 * the wanted merchant id, taps its profile control and opens the activity that tap started, then
 * polls until the organisation name is filled. review types a remark, taps an admin button and
 * polls the status label, so each status change is awaited before anything is asserted. Status
 * tests check the server's store, the screen and the local merchants table. Every test runs
 * startUp, either inside profile or directly, before the profile opens.
 */
package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.MerchantItem;
import ss.krishidesk.R;

public class MerchantProfileViewTest extends StandInTest {

    /** Opens the merchant's profile from its row on the home page, once the profile has loaded. */
    private static merchantProfileView profile(int merchantId) throws InterruptedException {
        // The intent returned by startUp is opened as the home page. The adapter is polled for
        // because the merchant list is only set once the home page has loaded; reading it earlier
        // would hit null.
        homePageActivity home = open(homePageActivity.class, startUp());
        waitFor(() -> home.merchantAdapter != null);
        int position = 0;
        // Linear search by merchant id with no bound check, so the id must be one of the merchants
        // the home list holds.
        while (((MerchantItem) home.merchantAdapter.getItem(position)).merchantId != merchantId) {
            position++;
        }
        // A fresh row view is built with a null convertView, and the click goes to the row's
        // profile control; the activity that click starts is read next.
        home.merchantAdapter.getView(position, null, home.merchantListView).findViewById(R.id.merchantitem_profile).performClick();
        merchantProfileView profile = open(merchantProfileView.class, shadowOf(home).getNextStartedActivity());
        // A non-empty organisation name is taken as the sign that the profile reply has been
        // applied to every field.
        waitFor(() -> !text(profile, R.id.merchant_orgname).isEmpty());
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns one of View's visibility constants, which the tests compare with View.GONE or
     * View.VISIBLE.
     */
    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Types the remark, taps the button and waits for the new status on the card. */
    private static void review(merchantProfileView profile, int remarkId, String remark, int buttonId, String status)
            throws InterruptedException {
        ((EditText) profile.findViewById(remarkId)).setText(remark);
        // The wait that follows only ends once the card's status label equals the expected text,
        // which keeps assertions from racing the server reply.
        profile.findViewById(buttonId).performClick();
        waitFor(() -> status.equals(text(profile, R.id.merchant_staus_label)));
    }

    @Test
    public void theProfileShowsTheRowsMerchantAndCallsItsMobile() throws Exception {
        // The call permission is granted up front, yet the mobile button still starts a
        // permission-request intent and shows an alert before any call intent appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        merchantProfileView profile = profile(1);

        // Expected values are merchant 1's seeded data as the card formats it. The address is
        // three lines: street, then taluk and district joined by a comma, then state and pin
        // joined by " - ".
        assertEquals("green traders yeshwanthpur", text(profile, R.id.merchant_orgname));
        assertEquals("Wholesale market", text(profile, R.id.merchant_caterogy));
        assertEquals("Ravi Kumar", text(profile, R.id.merchant_contactname));
        assertEquals("0802345601", text(profile, R.id.merchant_offphone));
        assertEquals("12 APMC Yard, Yeshwanthpur\nBengaluru North,Bengaluru Urban\nKarnataka - 560001", text(profile, R.id.merchant_address));
        // Without a signIn, the remark card and the admin panel stay hidden. The admin tests call
        // signIn(1) and see linearadmin visible.
        assertEquals(View.GONE, shown(profile, R.id.cardviewremark));
        assertEquals(View.GONE, shown(profile, R.id.linearadmin));

        profile.findViewById(R.id.btn_mobile).performClick();
        // The first started intent is the permission request. Confirming the alert's positive
        // button is what leads to the call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(profile).getNextStartedActivity().getAction());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent it returns, so the value must come from the same call that found it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(profile).getNextStartedActivity()) != null);
        Intent call = next[0];
        // The call goes to the mobile number, not the office phone shown on the card.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9000000101", call.getDataString());
    }

    @Test
    public void anAdminRejectsAPendingMerchantOnlyWithARemarkAndTheNextStartDropsIt() throws Exception {
        signIn(1);
        merchantProfileView profile = profile(4);
        // The store's mstatus codes map to labels this way across these tests: 4 is Pending, 3 is
        // Rejected, 1 is Active and 2 is Inactive.
        assertEquals("Pending", text(profile, R.id.merchant_staus_label));
        assertEquals(View.VISIBLE, shown(profile, R.id.linearadmin));

        // Rejecting with an empty remark only marks the field with an error. The following
        // assertion shows the stored status is still 4, so nothing was sent.
        profile.findViewById(R.id.btn_reject).performClick();
        assertEquals("Enter Your Remark", ((EditText) profile.findViewById(R.id.merchant_remarks)).getError().toString());
        assertEquals(4, server.store.find("merchants", "mid", 4).getInt("mstatus"));

        review(profile, R.id.merchant_remarks, "Address not found", R.id.btn_reject, "Rejected");

        // The stored record supplies the remark and confirm date that the card then echoes, with
        // the date behind a "Confirm On: " prefix.
        JSONObject stored = server.store.find("merchants", "mid", 4);
        assertEquals(3, stored.getInt("mstatus"));
        assertEquals("Address not found", stored.getString("remarks"));
        assertEquals("Address not found", text(profile, R.id.merchant_remarks_label));
        assertEquals("Confirm On: " + stored.getString("confirm_date"), text(profile, R.id.confirm_date_label));
        assertEquals(View.GONE, shown(profile, R.id.linearadmin));
        assertEquals("Merchant rejected", ShadowToast.getTextOfLatestToast());
        // The local row for merchant 4 becomes 3 while merchant 1 stays 1, so only the reviewed
        // merchant changed locally.
        assertEquals("3", query("SELECT merchant_status FROM merchants WHERE merchant_id=4"));
        assertEquals("1", query("SELECT merchant_status FROM merchants WHERE merchant_id=1"));

        // A further startUp leaves no local row for the rejected merchant: the count is 0.
        startUp();
        assertEquals("0", query("SELECT count(*) FROM merchants WHERE merchant_id=4"));
    }

    @Test
    public void anAdminApprovesAPendingMerchantAndThenDeactivatesIt() throws Exception {
        signIn(1);
        merchantProfileView profile = profile(4);

        // Approval passes with an empty remark, unlike rejection. It gives mstatus 1 and reveals
        // the separate inactive panel.
        review(profile, R.id.merchant_remarks, "", R.id.btn_approval, "Active");
        assertEquals(1, server.store.find("merchants", "mid", 4).getInt("mstatus"));
        assertEquals(View.VISIBLE, shown(profile, R.id.linearadmin_inactive));

        // Deactivation uses its own remark field and button. The remark is stored together with
        // mstatus 2, and the inactive panel is hidden afterwards.
        review(profile, R.id.inactive_remarks, "Closed for the season", R.id.btn_inactive, "Inactive");
        JSONObject stored = server.store.find("merchants", "mid", 4);
        assertEquals(2, stored.getInt("mstatus"));
        assertEquals("Closed for the season", stored.getString("remarks"));
        assertEquals(View.GONE, shown(profile, R.id.linearadmin_inactive));
    }

    @Test
    public void offlineTheProfileSaysSoInASnackbar() throws Exception {
        startUp();
        // The merchant id is put in the "homepage" preferences because the profile is opened below
        // with a plain intent that carries no extras.
        RuntimeEnvironment.getApplication().getSharedPreferences("homepage", 0).edit().putInt("home_merchantid", 1).commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device look offline to ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        merchantProfileView profile = open(merchantProfileView.class, new Intent(RuntimeEnvironment.getApplication(), merchantProfileView.class));

        // The snackbar's text view is searched from the decor view, since the snackbar is attached
        // inside the window's view tree rather than at a known parent. The wait ends once it
        // exists.
        waitFor(() -> profile.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView snackbar = profile.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(snackbar.getText().toString().startsWith("You are offline."));
    }
}
