/*
 * Covers the customer and merchant profile screens and their editors, walking from screen to
 * screen one started intent at a time. profile opens an activity with a bare intent and polls
 * until a given field is filled. next polls for the following started intent, checks its class and
 * opens it. Edits are verified in the server's store, in local tables through query, and on the
 * reopened profile. editMerchant rewrites the form description kept in the "propsdetails"
 * preferences file before opening the merchant editor, so tests can vary field settings and stored
 * values.
 */
package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ss.krishidesk.R;

public class ProfileTest extends StandInTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Opens the profile screen, waits for its reply and returns it. */
    private static <T extends Activity> T profile(Class<T> type, int field) throws InterruptedException {
        T activity = open(type, new Intent(RuntimeEnvironment.getApplication(), type));
        // A non-empty text in the chosen field is taken as the sign that the screen's reply has
        // been applied.
        waitFor(() -> !text(activity, field).isEmpty());
        return activity;
    }

    /** The screen the activity opened next, created and resumed. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-slot array keeps the polled intent, because getNextStartedActivity removes it
        // once read.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Checking the class first makes a wrong navigation fail here, before a wrong activity is
        // opened.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return open(type, next[0]);
    }

    @Test
    public void theCustomerProfileShowsTheStoredFieldsWithNames() throws Exception {
        signIn(1);
        startUp();

        userProfileActivity profile = profile(userProfileActivity.class, R.id.customer_name);

        // The profile shows names. The edit test shows the store keeps codes instead: Kerala as
        // "2", Kasaragod district as "21" and Kasaragod taluk as "211".
        assertEquals("Asha Rao", text(profile, R.id.customer_name));
        assertEquals("Female", text(profile, R.id.customer_gender));
        assertEquals("asha@example.org", text(profile, R.id.customer_email));
        assertEquals("Karnataka", text(profile, R.id.customer_state));
        assertEquals("Bengaluru Urban", text(profile, R.id.customer_district));
        assertEquals("Bengaluru North", text(profile, R.id.customer_taluk));
        assertEquals("560001", text(profile, R.id.customer_pincode));
    }

    @Test
    public void anEditedCustomerProfileIsStoredAndShown() throws Exception {
        signIn(1);
        startUp();
        userProfileActivity profile = profile(userProfileActivity.class, R.id.customer_name);
        profile.findViewById(R.id.edit_type1).performClick();
        editUserProfileActivity edit = next(profile, editUserProfileActivity.class);
        assertEquals("Asha Rao", text(edit, R.id.customer_name));
        assertEquals("green traders yeshwanthpur", text(edit, R.id.customer_branch));
        // The taluk spinner opens already set to the stored taluk's name.
        assertEquals("Bengaluru North", ((Spinner) edit.findViewById(R.id.customer_taluk)).getSelectedItem());

        type(edit, R.id.customer_name, "Asha Ramesh");
        type(edit, R.id.customer_address, "9 Beach Road");
        choose(edit.findViewById(R.id.customer_state), "Kerala");
        choose(edit.findViewById(R.id.customer_district), "Kasaragod");
        choose(edit.findViewById(R.id.customer_taluk), "Kasaragod");
        type(edit, R.id.customer_pincode, "671121");
        edit.findViewById(R.id.edit_user_profile).performClick();
        userProfileActivity shown = next(edit, userProfileActivity.class);

        JSONObject stored = server.store.find("customers", "cid", 1);
        assertEquals("Asha Ramesh", stored.getString("customer_name"));
        assertEquals("2", stored.getString("customer_state"));
        assertEquals("21", stored.getString("customer_district"));
        assertEquals("211", stored.getString("customer_taluk"));
        assertEquals("671121", stored.getString("customer_pincode"));
        // Without a branch change, the local default merchant stays 1.
        assertEquals("1", query("SELECT def_merchant_id FROM users WHERE status=1"));
        waitFor(() -> "Asha Ramesh".equals(text(shown, R.id.customer_name)));
        assertEquals("9 Beach Road", text(shown, R.id.customer_address));
        assertEquals("Kerala", text(shown, R.id.customer_state));
        assertEquals("Kasaragod", text(shown, R.id.customer_taluk));
    }

    @Test
    public void theBranchPickerKeepsWhatWasTypedAndBecomesTheDefaultMerchant() throws Exception {
        signIn(1);
        startUp();
        userProfileActivity profile = profile(userProfileActivity.class, R.id.customer_name);
        // A registration form saved under the "propsdetails" key must come back unchanged after
        // the branch picker round trip.
        String registration = "{\"customer_name\":{\"cv\":\"from registration\"}}";
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("propsdetails", Context.MODE_PRIVATE).edit().putString("propsdetails", registration).commit();
        profile.findViewById(R.id.edit_type1).performClick();
        editUserProfileActivity edit = next(profile, editUserProfileActivity.class);

        type(edit, R.id.customer_name, "Asha Ramesh");
        edit.findViewById(R.id.customer_branch).performClick();
        merchantActivity picker = next(edit, merchantActivity.class);
        ListView list = picker.findViewById(R.id.branchitem);
        // Walks the picker's merchants to find the position holding merchant id 2 and taps that
        // position.
        for (int i = 0; i < list.getCount(); i++) {
            if (picker.merchants.get(i).merchantId == 2) {
                list.performItemClick(null, i, i);
            }
        }
        editUserProfileActivity back = next(picker, editUserProfileActivity.class);

        // The name typed before opening the picker survives the trip out and back. The branch now
        // shows the picked merchant in lower case.
        assertEquals("Asha Ramesh", text(back, R.id.customer_name));
        assertEquals("krishna agro market", text(back, R.id.customer_branch));
        assertEquals(registration, app.getSharedPreferences("propsdetails", Context.MODE_PRIVATE).getString("propsdetails", ""));
        back.findViewById(R.id.edit_user_profile).performClick();
        next(back, userProfileActivity.class);
        // Submitting after the pick makes merchant 2 the local default.
        assertEquals("2", query("SELECT def_merchant_id FROM users WHERE status=1"));
        assertEquals("Asha Ramesh", server.store.find("customers", "cid", 1).getString("customer_name"));
    }

    @Test
    public void aRequiredFieldLeftEmptyIsNamedAndNothingIsSent() throws Exception {
        signIn(1);
        startUp();
        profile(userProfileActivity.class, R.id.customer_name);
        editUserProfileActivity edit = open(editUserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), editUserProfileActivity.class));

        type(edit, R.id.customer_name, "");
        edit.findViewById(R.id.edit_user_profile).performClick();
        // Idling the main looper lets the posted snackbar appear before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Name required", snackbar(edit));
        assertEquals("Name required", ((EditText) edit.findViewById(R.id.customer_name)).getError().toString());
        assertNull(shadowOf(edit).getNextStartedActivity());
        // The stored name is unchanged, so the empty field stopped the request from being sent.
        assertEquals("Asha Rao", server.store.find("customers", "cid", 1).getString("customer_name"));
    }

    @Test
    public void anEmptyOrMalformedReplyToAnEditLeavesTheFormUsable() throws Exception {
        String[] replies = {"[]", "not json"};
        signIn(1);
        startUp();
        profile(userProfileActivity.class, R.id.customer_name);
        editUserProfileActivity edit = open(editUserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), editUserProfileActivity.class));

        for (String reply : replies) {
            // The reply under this key is replaced with an empty array and then with text that is
            // not JSON. Each shows a toast, so two toasts in all.
            server.fixedReplies.put("VBZb5W4hhphZYbYcAGeI6eKNGI_2", reply);
            edit.submitButton.performClick();
            // The submit button being enabled again marks the request as finished. The loading
            // dialog must be closed by then.
            waitFor(() -> edit.submitButton.isEnabled());
            assertFalse(edit.loadingDialog.isShowing());
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("something went wrong try again..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void theMerchantProfileShowsItsFieldsOrganisationAndGstin() throws Exception {
        signIn(2);
        startUp();

        merchantProfileActivity profile = profile(merchantProfileActivity.class, R.id.merchant_branchname);

        assertEquals("Green Traders", text(profile, R.id.merchant_orgname));
        assertEquals("Wholesale market", text(profile, R.id.merchant_category));
        assertEquals("green traders yeshwanthpur", text(profile, R.id.merchant_branchname));
        assertEquals("9000000101", text(profile, R.id.merchant_mobile));
        assertEquals("Bengaluru North", text(profile, R.id.merchant_taluk));
        assertEquals("29ABCDE1234F1Z5", text(profile, R.id.merchant_gstin));
        // With a stored GSTIN the number is shown and the add-GST button is hidden. The no-GSTIN
        // test shows the reverse.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.merchant_gstin).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.add_gst).getVisibility());
    }

    @Test
    public void editedMerchantContactDetailsAreStoredCopiedLocallyAndShown() throws Exception {
        signIn(2);
        startUp();
        merchantProfileActivity profile = profile(merchantProfileActivity.class, R.id.merchant_branchname);
        profile.findViewById(R.id.edit_type2).performClick();
        editMerchantProfileActivity edit = next(profile, editMerchantProfileActivity.class);
        // The contact edit button opens the editor with only the contact section visible and the
        // GST section hidden.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linearcontact).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.lineargst).getVisibility());
        assertEquals("Ravi Kumar", text(edit, R.id.merchant_contactname));

        type(edit, R.id.merchant_contactname, "Ravi Shankar");
        type(edit, R.id.merchant_mobile, "9000000199");
        choose(edit.findViewById(R.id.merchant_taluk), "Bengaluru South");
        edit.findViewById(R.id.btn_update).performClick();
        merchantProfileActivity shown = next(edit, merchantProfileActivity.class);

        // The new mobile goes to meta row 3 in the store and the taluk code 112 to the merchant's
        // mtal. Locally, prop 4 of field 1 holds the contact name.
        assertEquals("9000000199", server.store.find("merchantmeta", "meta_id", 3).getString("pval"));
        assertEquals(112, server.store.find("merchants", "mid", 1).getInt("mtal"));
        assertEquals("Ravi Shankar", query("SELECT prop_value FROM merchantmeta WHERE rel_fieldid=1 AND rel_propid=4"));
        assertEquals("112", query("SELECT merchant_taluk FROM merchants WHERE merchant_id=1"));
        // Pinning field 1 at eight local meta rows means a copy that added rows instead of
        // replacing them would fail.
        assertEquals("8", query("SELECT count(*) FROM merchantmeta WHERE rel_fieldid=1"));
        waitFor(() -> "Ravi Shankar".equals(text(shown, R.id.merchant_contactname)));
        assertEquals("9000000199", text(shown, R.id.merchant_mobile));
        assertEquals("Bengaluru South", text(shown, R.id.merchant_taluk));
    }

    @Test
    public void aMerchantWithoutGstinAddsOneFromTheAddGstButton() throws Exception {
        // The GSTIN is blanked in the store before startUp, so the profile loads without one.
        server.store.find("merchantmeta", "meta_id", 29).put("pval", "");
        signIn(2);
        startUp();
        merchantProfileActivity profile = profile(merchantProfileActivity.class, R.id.merchant_branchname);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.add_gst).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.merchant_gstin).getVisibility());

        profile.findViewById(R.id.add_gst).performClick();
        editMerchantProfileActivity edit = next(profile, editMerchantProfileActivity.class);
        // The add-GST button opens the same editor with only the GST section visible.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lineargst).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.linearcontact).getVisibility());
        type(edit, R.id.merchant_gstin, "29AAAAA1111A1Z5");
        edit.findViewById(R.id.btn_update).performClick();
        merchantProfileActivity shown = next(edit, merchantProfileActivity.class);

        assertEquals("29AAAAA1111A1Z5", server.store.find("merchantmeta", "meta_id", 29).getString("pval"));
        assertEquals("29AAAAA1111A1Z5", query("SELECT prop_value FROM merchantmeta WHERE rel_fieldid=1 AND rel_propid=10"));
        waitFor(() -> "29AAAAA1111A1Z5".equals(text(shown, R.id.merchant_gstin)));
        assertEquals(View.GONE, shown.findViewById(R.id.add_gst).getVisibility());
    }

    /** Opens the merchant profile editor after changing the stored form as the server could send it: field, key, value, ... */
    private static editMerchantProfileActivity editMerchant(Object... changes) throws Exception {
        merchantProfileActivity profile = profile(merchantProfileActivity.class, R.id.merchant_branchname);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
        JSONObject props = new JSONObject(prefs.getString("propdetails", ""));
        // Changes come in triples of field name, key and value, so i steps by 3. A length that is
        // not a multiple of three would overrun the array.
        for (int i = 0; i < changes.length; i += 3) {
            props.getJSONObject((String) changes[i]).put((String) changes[i + 1], changes[i + 2]);
        }
        prefs.edit().putString("propdetails", props.toString()).commit();
        profile.findViewById(R.id.edit_type2).performClick();
        return next(profile, editMerchantProfileActivity.class);
    }

    @Test
    public void aFailedRefusedOrMalformedMerchantUpdateSaysSoAndFreesTheScreen() throws Exception {
        signIn(2);
        startUp();
        editMerchantProfileActivity edit = editMerchant();

        // Four replies are tried in turn: "0", an empty array, s false, and s true with a merchant
        // entry holding only mid. Each one must show the same toast, close the dialog and
        // re-enable update.
        for (String reply : new String[]{"0", "[]", "[{\"s\":false}]", "[{\"s\":true,\"merchant\":[{\"mid\":1}]}]"}) {
            server.fixedReplies.put("VBZb5W4hhphZYbYcAGeI6eKNGI_2", reply);
            // The toast text is the same every time, so the count taken before the tap is what
            // shows a new toast appeared.
            int toasts = ShadowToast.shownToastCount();
            edit.updateButton.performClick();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("something went wrong try again..", ShadowToast.getTextOfLatestToast());
            assertFalse(edit.syncProgressDialog.isShowing());
            assertTrue(edit.updateButton.isEnabled());
        }
        // No database transaction may be left open after the failed replies.
        assertFalse(edit.database.inTransaction());

        // With the fixed replies cleared, the update goes through and the profile opens again.
        server.fixedReplies.clear();
        edit.updateButton.performClick();
        next(edit, merchantProfileActivity.class);
        assertFalse(edit.syncProgressDialog.isShowing());
    }

    @Test
    public void aRealAddressAndAWellFormedDatePassTheMerchantFormsPatterns() throws Exception {
        signIn(2);
        startUp();
        // Sets the address field's p to "address" and the location field's ft to 3. The typed
        // date-shaped value must then pass the form's checks and be stored under prop 13, and the
        // address under prop 9.
        editMerchantProfileActivity edit = editMerchant("merchant_address", "p", "address", "merchant_location", "ft", 3);

        type(edit, R.id.merchant_location, "15/08/1990");
        edit.updateButton.performClick();
        next(edit, merchantProfileActivity.class);

        assertEquals("15/08/1990", query("SELECT prop_value FROM merchantmeta WHERE rel_fieldid=1 AND rel_propid=13"));
        assertEquals("12 APMC Yard, Yeshwanthpur", query("SELECT prop_value FROM merchantmeta WHERE rel_fieldid=1 AND rel_propid=9"));
    }

    @Test
    public void emptyStoredListValuesOpenTheMerchantFormWithNothingChosen() throws Exception {
        signIn(2);
        startUp();
        editMerchantProfileActivity edit = editMerchant("merchant_district", "cv", "");
        // An empty stored district opens its spinner on the placeholder, and the taluk spinner
        // then holds a single entry. Updating is refused with "district required".
        waitFor(() -> "--Select district--".equals(edit.districtSpinner.getSelectedItem()));
        assertEquals(1, edit.talukSpinner.getCount());
        edit.updateButton.performClick();
        waitFor(() -> "district required".equals(snackbar(edit)));

        // The taluk field gets ptid 7 and an empty value. Its spinner then opens on the
        // placeholder with nothing chosen.
        editMerchantProfileActivity types = editMerchant("merchant_taluk", "ptid", 7, "merchant_taluk", "cv", "");
        assertEquals("--Select Taluk--", types.talukSpinner.getSelectedItem());
    }
}
