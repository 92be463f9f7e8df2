/*
 * Drives registration end to end under Robolectric: picking user or vendor on the login chooser,
 * entering a mobile number on the validation screen, typing the OTP the server recorded and
 * filling the customer or merchant form until the home page opens. The helpers chain these
 * screens, each opening the next activity from the intent the previous one started, so a test can
 * begin at any step. Assertions check the screens as well as the rows in the server's store and
 * the local database. Several tests put fixed replies under a request key to check that failed or
 * malformed answers leave each screen usable.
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
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import ss.krishidesk.R;

public class RegistrationTest extends StandInTest {

    /**
     * Takes the next intent the activity started, or null if none is pending; the Robolectric
     * shadow removes it as it returns it, so a second call for the same start gets null.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent waitForNext(Activity activity) throws InterruptedException {
        // The one-element array lets the lambda keep the intent it polled, since a lambda may only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        // Polling is needed where the start follows a network reply; the first non-null intent
        // ends the wait and is kept, not consumed and lost.
        waitFor(() -> (next[0] = next(activity)) != null);
        return next[0];
    }

    /** The validation screen, as loginImageActivity's user (btn_user) or vendor (btn_vendor) button opens it. */
    private static userRegisterValidation validation(int button) {
        // A fresh chooser each time, so the button clicked decides the kind of registration the
        // validation screen opens for.
        loginImageActivity chooser = open(loginImageActivity.class, new Intent(RuntimeEnvironment.getApplication(), loginImageActivity.class));
        chooser.findViewById(button).performClick();
        // The chooser starts the validation screen at once on the click, so its intent is taken
        // without waiting.
        return open(userRegisterValidation.class, next(chooser));
    }

    /** Asks for an OTP for the mobile (a vendor with the activation code) and opens the OTP screen. */
    private static userRegisterActivation askOtp(int button, String mobile, String code) throws InterruptedException {
        userRegisterValidation validation = validation(button);
        validation.mblnumber.setText(mobile);
        // A null code means a customer; for a vendor the agree box is ticked before the activation
        // code is typed.
        if (code != null) {
            validation.agreeCheckBox.performClick();
            validation.activationCode.setText(code);
        }
        // The terms box is ticked for both kinds, and the OTP screen only starts after the verify
        // request returns, hence the wait.
        validation.termsCheckBox.performClick();
        validation.verifyButton.performClick();
        return open(userRegisterActivation.class, waitForNext(validation));
    }

    private String issuedOtp(String mobile) throws Exception {
        // Reads the OTP from the server's otps table by mobile, because the tests check that no
        // screen ever shows it.
        return server.store.find("otps", "mobile", mobile).getString("otp");
    }

    /** Types the OTP the server issued and returns the form screen's intent. */
    private Intent confirmOtp(userRegisterActivation activation) throws Exception {
        // MobileNumber is the number carried to the OTP screen, so the OTP is looked up for the
        // same number that asked for it.
        activation.otpEditText.setText(issuedOtp(activation.MobileNumber));
        activation.submitButton.performClick();
        // The next screen depends on the kind: the customer form for a user, the merchant form for
        // a vendor.
        return waitForNext(activation);
    }

    /**
     * Throws ClassCastException if the id does not belong to an EditText.
     */
    private static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    @Test
    public void aNewMobileGetsAnOtpThatNeitherTheReplyNorTheOtpScreenShows() throws Exception {
        userRegisterActivation activation = askOtp(R.id.btn_user, "9876543210", null);

        // The server keeps a six-digit OTP while both the screen's OTP field and its message text
        // stay empty, so the code only reaches the user outside the app.
        assertEquals(6, issuedOtp("9876543210").length());
        assertEquals("", activation.OTP);
        assertEquals("", activation.valText1.getText().toString());
        // The user button gives type 1, both on the screen and in the server's OTP row.
        assertEquals(1, activation.userType);
        assertEquals(1, server.store.find("otps", "mobile", "9876543210").getInt("usertype"));
    }

    @Test
    public void theRightOtpOpensTheCustomerForm() throws Exception {
        Intent form = confirmOtp(askOtp(R.id.btn_user, "9876543210", null));

        assertEquals(userRegisterDetailsActivity.class.getName(), form.getComponent().getClassName());
        // A correct OTP marks the server's row verified.
        assertTrue(server.store.find("otps", "mobile", "9876543210").getBoolean("verified"));
        Context app = RuntimeEnvironment.getApplication();
        // The OTP reply leaves the form's field settings as JSON in the propsdetails preferences;
        // here customer_name's r entry is true.
        JSONObject props = new JSONObject(app.getSharedPreferences("propsdetails", 0).getString("propsdetails", ""));
        assertTrue(props.getJSONObject("customer_name").getBoolean("r"));
        // The confirmed mobile is saved beside those settings for the form to use.
        assertEquals("9876543210", app.getSharedPreferences("propsdetails", 0).getString("mobile_number", ""));
    }

    @Test
    public void resendAfterTheCountdownGivesANewOtpThatIsChecked() throws Exception {
        userRegisterActivation activation = askOtp(R.id.btn_user, "9876543210", null);
        String first = issuedOtp("9876543210");
        // Right after the request the resend button counts down with WAIT text; idling the main
        // looper for 60 seconds runs the countdown out, and the text turns to RESEND OTP.
        assertTrue(activation.resendButton.getText().toString().startsWith("WAIT "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("RESEND OTP", activation.resendButton.getText().toString());

        activation.resendButton.performClick();
        waitFor(() -> "A new OTP has been sent".equals(snackbar(activation)));

        String second = issuedOtp("9876543210");
        // Resending replaces the OTP row, so the second code differs from the first and is the one
        // the final confirm must use.
        assertFalse(first.equals(second));
        assertEquals("", activation.valText1.getText().toString());
        assertEquals(userRegisterDetailsActivity.class.getName(), confirmOtp(activation).getComponent().getClassName());
    }

    @Test
    public void aNewCustomerRegistersFromLoginToTheHomePage() throws Exception {
        startUp();
        userRegisterDetailsActivity form = open(userRegisterDetailsActivity.class, confirmOtp(askOtp(R.id.btn_user, "9876543210", null)));
        // filled in its shown order; the branch, right after gender, goes through the picker and back
        List<View> fields = views(form.findViewById(R.id.c1), v -> v instanceof EditText || v instanceof Spinner);
        // The first four inputs of the form's layout, by resource name, must be name, gender,
        // branch and email.
        assertEquals("customer_name customer_gender customer_branch customer_email", fields.stream().limit(4)
                .map(v -> v.getResources().getResourceEntryName(v.getId())).collect(Collectors.joining(" ")));
        type(form, R.id.customer_name, "Meena Gowda");
        choose(form.findViewById(R.id.customer_gender), "Female");
        // Tapping the branch input starts merchantActivity to pick a branch.
        form.branchInput.performClick();
        merchantActivity picker = open(merchantActivity.class, next(form));
        // Finds the row of merchant 1 instead of assuming its position; if no such merchant is
        // listed, get throws IndexOutOfBoundsException.
        int row = 0;
        while (picker.merchants.get(row).merchantId != 1) {
            row++;
        }
        // A null view with the row as position is enough to fire the list's item click.
        picker.listView.performItemClick(null, row, 0);
        // The picker returns by starting a new form, so the variable now points at a fresh
        // instance.
        form = open(userRegisterDetailsActivity.class, next(picker));
        assertEquals("green traders yeshwanthpur", form.branchInput.getText().toString());
        // Name and gender typed before the picker must survive that restart.
        assertEquals("Meena Gowda Female", ((EditText) form.findViewById(R.id.customer_name)).getText() + " " + ((Spinner) form.findViewById(R.id.customer_gender)).getSelectedItem());

        choose(form.findViewById(R.id.customer_state), "Karnataka");
        choose(form.findViewById(R.id.customer_district), "Bengaluru Urban");
        choose(form.findViewById(R.id.customer_taluk), "Bengaluru North");
        type(form, R.id.customer_pincode, "560064");
        form.confirmButton.performClick();

        // Confirm posts the form; the home page starts only after the server accepts it.
        assertEquals(homePageActivity.class.getName(), waitForNext(form).getComponent().getClassName());
        JSONObject user = server.store.find("users", "mobile", "9876543210");
        JSONObject customer = server.store.find("customers", "uid", user.getInt("uid"));
        assertEquals("Meena Gowda", customer.getString("customer_name"));
        // The branch is stored as the merchant's id 1, not as its shown name.
        assertEquals("1", customer.getString("customer_branch"));
        // Spinner choices are stored as ids: Female as 2, Karnataka as 1, Bengaluru Urban as 11,
        // Bengaluru North as 111, then the pincode as typed.
        assertEquals("2 1 11 111 560064", customer.getString("customer_gender") + " " + customer.getString("customer_state") + " "
                + customer.getString("customer_district") + " " + customer.getString("customer_taluk") + " " + customer.getString("customer_pincode"));
        // The status=1 row must mirror the server: its uid, type 1, apikey, mobpin, customer id,
        // and default merchant 1 from the picked branch.
        try (Cursor local = db().rawQuery("SELECT userid, usertype, apikey, mobpin, customer_id, def_merchant_id FROM users WHERE status=1", null)) {
            assertTrue(local.moveToFirst());
            assertEquals(user.getInt("uid"), local.getInt(0));
            assertEquals(1, local.getInt(1));
            assertEquals(user.getString("apikey"), local.getString(2));
            assertEquals(user.getString("mobpin"), local.getString(3));
            assertEquals(customer.getInt("cid"), local.getInt(4));
            assertEquals(1, local.getInt(5));
        }
    }

    @Test
    public void aNewVendorRegistersAndItsShopIsPendingAfterTheNextStart() throws Exception {
        startUp();
        // The vendor path also sends the activation code, and the confirmed OTP leads to the
        // merchant form instead.
        Intent next = confirmOtp(askOtp(R.id.btn_vendor, "9123456780", "KA-2026-0001"));
        assertEquals(merchantRegistrationDetailsActivity.class.getName(), next.getComponent().getClassName());
        merchantRegistrationDetailsActivity form = open(merchantRegistrationDetailsActivity.class, next);

        type(form, R.id.merchant_branchname, "Sagar Krishna Agro");
        choose(form.findViewById(R.id.merchant_category), "Retail shop");
        type(form, R.id.merchant_contactname, "Mohan Das");
        type(form, R.id.merchant_mobile, "9123456780");
        type(form, R.id.merchant_address, "3 Fort Road, Sagar");
        choose(form.findViewById(R.id.merchant_state), "Karnataka");
        choose(form.findViewById(R.id.merchant_district), "Shivamogga");
        choose(form.findViewById(R.id.merchant_taluk), "Sagar");
        type(form, R.id.merchant_pincode, "577401");
        form.confirmButton.performClick();

        assertEquals(homePageActivity.class.getName(), waitForNext(form).getComponent().getClassName());
        JSONObject user = server.store.find("users", "mobile", "9123456780");
        JSONObject shop = server.store.find("merchants", "mid", user.getInt("mid"));
        // The new shop has mstatus 4 and oid 2, Retail shop is category 2, and Karnataka,
        // Shivamogga and Sagar are stored as 1, 12 and 122.
        assertEquals("4 2 2 1 12 122", shop.getInt("mstatus") + " " + shop.getInt("oid") + " " + shop.getInt("mcat") + " "
                + shop.getInt("mstate") + " " + shop.getInt("mdist") + " " + shop.getInt("mtal"));
        // Registration marks the activation code as used on the server.
        assertTrue(server.store.find("activation_codes", "code", "KA-2026-0001").getBoolean("used"));
        try (Cursor row = db().rawQuery("SELECT userid, usertype, apikey, merchant_id FROM users WHERE status=1", null)) {
            assertTrue(row.moveToFirst());
            // The four values are joined into one string so a mismatch shows them all; type 2
            // marks a vendor.
            assertEquals(user.getInt("uid") + " 2 " + user.getString("apikey") + " " + shop.getInt("mid"),
                    row.getInt(0) + " " + row.getInt(1) + " " + row.getString(2) + " " + row.getInt(3));
        }

        // Only a second start-up brings the new shop into the local merchants table.
        startUp();
        // The shop's merchantmeta row with property 5 holds the branch name typed in the form.
        try (Cursor local = db().rawQuery("SELECT merchant_status, prop_value FROM merchants JOIN merchantmeta"
                + " ON rel_fieldid=merchant_id AND rel_propid=5 WHERE merchant_id=" + shop.getInt("mid"), null)) {
            assertTrue(local.moveToFirst());
            assertEquals(4, local.getInt(0));
            assertEquals("Sagar Krishna Agro", local.getString(1));
        }
    }

    @Test
    public void theTermsLinkShowsTheTermsAndBackKeepsTheVendorType() throws Exception {
        startUp();
        userRegisterValidation validation = validation(R.id.btn_vendor);
        Spanned text = (Spanned) validation.termsTxtView.getText();
        // Calls the first ClickableSpan's onClick directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(validation.termsTxtView);
        termsAndConditionsActivity terms = open(termsAndConditionsActivity.class, next(validation));

        // The terms text arrives from the server after the screen opens, hence the wait.
        waitFor(() -> terms.termsView.getText().toString().contains("Prices shown are published by the merchants"));
        // Back starts a new validation screen and finishes the old one instead of returning to it.
        terms.onBackPressed();

        Intent back = next(terms);
        assertEquals(userRegisterValidation.class.getName(), back.getComponent().getClassName());
        assertTrue(validation.isFinishing());
        userRegisterValidation again = open(userRegisterValidation.class, back);
        // The new screen still shows the merchant layout, so the vendor kind travelled in the back
        // intent.
        assertEquals(View.VISIBLE, again.merchantInfoLayout.getVisibility());
    }

    @Test
    public void anEmptyMobileIsRefusedOnThePhoneAndARegisteredOneByTheServer() throws Exception {
        userRegisterValidation validation = validation(R.id.btn_user);
        validation.termsCheckBox.performClick();
        validation.verifyButton.performClick();
        // Idling runs the posted UI work so the error and snackbar can be read.
        shadowOf(Looper.getMainLooper()).idle();

        // An empty number is refused on the phone: the field error and snackbar are set, and no
        // OTP row reaches the server.
        assertEquals("Enter valid mobile number", validation.mblnumber.getError().toString());
        assertEquals("Enter valid mobile number", snackbar(validation));
        assertEquals(0, server.store.table("otps").length());

        validation.mblnumber.setText("9000000001");   // the seed's customer Asha
        validation.verifyButton.performClick();
        // A registered number passes the phone's check but the server refuses it, and no screen
        // starts.
        waitFor(() -> "This mobile number is already registered".equals(snackbar(validation)));
        assertNull(next(validation));
    }

    @Test
    public void aMalformedReplyToTheMobileNumberLeavesTheScreenUsable() throws Exception {
        // fixedReplies makes the server answer requests under this key with the given body;
        // non-JSON here must not leave the screen stuck.
        server.fixedReplies.put("N3105db850de1788d22389d7aa19a80eb", "not json");
        userRegisterValidation validation = validation(R.id.btn_user);
        validation.mblnumber.setText("9876543210");
        validation.termsCheckBox.performClick();
        validation.verifyButton.performClick();
        // The verify button is enabled again once the reply is handled, which marks the end of the
        // work.
        waitFor(() -> validation.verifyButton.isEnabled());

        assertEquals("Something Wrong1...", validation.validationText.getText().toString());
        assertFalse(validation.progressDialog.isShowing());
    }

    @Test
    public void aVendorsEmptyActivationCodeIsMarkedOnTheCodeField() {
        userRegisterValidation validation = validation(R.id.btn_vendor);
        validation.mblnumber.setText("9123456780");
        validation.agreeCheckBox.performClick();
        validation.termsCheckBox.performClick();
        validation.verifyButton.performClick();

        // The check stops at the empty activation code without a network call, so the error is set
        // at once while the valid mobile keeps none.
        assertEquals("Enter valid Activation code", validation.activationCode.getError().toString());
        assertNull(validation.mblnumber.getError());
    }

    @Test
    public void aWrongOtpIsRefusedByTheServer() throws Exception {
        userRegisterActivation activation = askOtp(R.id.btn_user, "9876543210", null);
        // An extra digit makes the OTP wrong.
        activation.otpEditText.setText(issuedOtp("9876543210") + "1");
        activation.submitButton.performClick();
        waitFor(() -> "Wrong OTP".equals(snackbar(activation)));

        // After a refusal the submit button works again, no screen starts and the server row stays
        // unverified.
        assertTrue(activation.submitButton.isEnabled());
        assertNull(next(activation));
        assertFalse(server.store.find("otps", "mobile", "9876543210").getBoolean("verified"));
    }

    @Test
    public void failedOrMalformedRepliesLeaveTheOtpScreenUsable() throws Exception {
        userRegisterActivation activation = askOtp(R.id.btn_user, "9876543210", null);
        activation.otpEditText.setText(issuedOtp("9876543210"));
        // An empty array, non-JSON and a bare 0 must each end in the same message.
        for (String reply : new String[]{"[]", "not json", "0"}) {
            server.fixedReplies.put("N3105db850de1788d22389d7aa19a80eb_2", reply);
            // Clearing the text first makes each round prove its own message.
            activation.validationText.setText("");
            activation.submitButton.performClick();
            waitFor(() -> activation.submitButton.isEnabled());
            assertEquals("Something Wrong...", activation.validationText.getText().toString());
        }

        // Runs the countdown out so resend can be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A reply with s false is shown by its m text, and resend is enabled again.
        server.fixedReplies.put("hafs37fvtacqs8lva7k9h7ee12RG6JTB", "[{\"s\":false,\"m\":\"Try again later\"}]");
        activation.resendButton.performClick();
        waitFor(() -> "Try again later".equals(snackbar(activation)));
        assertTrue(activation.resendButton.isEnabled());

        // With the server stopped and no active network, the failed submit must end with the
        // offline message and the dialog closed.
        server.stop();
        activation.submitButton.performClick();
        ConnectivityManager connectivity = (ConnectivityManager) activation.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        waitFor(() -> activation.validationText.getText().toString().startsWith("You are offline"));
        assertFalse(activation.progressDialog.isShowing());
    }

    @Test
    public void anAddressWithSpacesPassesItsPatternAndAMalformedReplyLeavesTheFormUsable() throws Exception {
        startUp();
        Intent next = confirmOtp(askOtp(R.id.btn_user, "9876543210", null));
        SharedPreferences props = RuntimeEnvironment.getApplication().getSharedPreferences("propsdetails", 0);
        JSONObject fields = new JSONObject(props.getString("propsdetails", ""));
        // Gives customer_address the p entry address before the form opens; commit writes it at
        // once, so the form reads the change.
        fields.getJSONObject("customer_address").put("p", "address");
        props.edit().putString("propsdetails", fields.toString()).commit();
        userRegisterDetailsActivity form = open(userRegisterDetailsActivity.class, next);
        type(form, R.id.customer_name, "Meena Gowda");
        choose(form.findViewById(R.id.customer_gender), "Female");
        // An address with spaces and a comma must pass that pattern, or the form would stop before
        // sending anything.
        type(form, R.id.customer_address, "12 Temple Street, Malleswaram");
        choose(form.findViewById(R.id.customer_state), "Karnataka");
        choose(form.findViewById(R.id.customer_district), "Bengaluru Urban");
        choose(form.findViewById(R.id.customer_taluk), "Bengaluru North");
        type(form, R.id.customer_pincode, "560064");
        // The form's submit gets non-JSON, which must end in a toast with the button enabled and
        // the dialog gone.
        server.fixedReplies.put("N3105db850de1788d22389d7aa19a80eb_3", "not json");
        form.confirmButton.performClick();
        waitFor(() -> "something went wrong try again..".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(form.confirmButton.isEnabled());
        assertFalse(form.progressDialog.isShowing());
    }

    @Test
    public void aRequiredFieldLeftEmptyStopsTheForm() throws Exception {
        startUp();
        userRegisterDetailsActivity form = open(userRegisterDetailsActivity.class, confirmOtp(askOtp(R.id.btn_user, "9876543210", null)));
        // Only the pincode is typed, leaving the required name empty.
        type(form, R.id.customer_pincode, "560064");
        form.confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Name required", snackbar(form));
        assertEquals("Name required", ((EditText) form.findViewById(R.id.customer_name)).getError().toString());
        assertNull(next(form));
        // The form stopped before any request, so no user exists on the server.
        assertNull(server.store.find("users", "mobile", "9876543210"));
    }
}
