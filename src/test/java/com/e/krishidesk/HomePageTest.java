/*
 * Drives the home page activity under Robolectric and checks what it shows and stores against the
 * seeded server store and the local database. Each test opens the page after the start-up sync,
 * then acts on its views directly: clicks, text, touch events and taps on link spans. It then
 * reads back the merchant rows, pincode chips, district label, saved configuration and started
 * intents. A reload replaces the merchant adapter instead of changing it in place, so the helpers
 * detect a finished load by a new adapter instance.
 */
package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import api.MerchantAdapter;
import api.MerchantItem;
import ss.krishidesk.R;

public class HomePageTest extends StandInTest {

    /** The home page the start-up sync opens, once its first list has loaded. */
    private static homePageActivity home() throws InterruptedException {
        // The list loads asynchronously after the activity opens, so a null adapter means the
        // first load has not finished yet.
        homePageActivity home = open(homePageActivity.class, startUp());
        waitFor(() -> home.merchantAdapter != null);
        return home;
    }

    /** Runs the action and waits for the list it reloads. */
    private static void reload(homePageActivity home, Runnable action) throws InterruptedException {
        // The adapter is compared by identity, so this only completes when the action makes the
        // page build a new adapter. An action that leaves the adapter in place gives the condition
        // nothing to change to.
        MerchantAdapter before = home.merchantAdapter;
        action.run();
        waitFor(() -> home.merchantAdapter != before);
    }

    private static List<Integer> ids(homePageActivity home) {
        List<Integer> ids = new ArrayList<>();
        // Ids come out in the order of the activity's merchants list, which the tests compare with
        // the server's ordering.
        for (MerchantItem item : home.merchants) {
            ids.add(item.merchantId);
        }
        return ids;
    }

    /** The row the list shows for the merchant at that position. */
    private static View row(homePageActivity home, int position) {
        // Passing a null convertView inflates a fresh row on each call, so a row read before a
        // change does not reflect it.
        return home.merchantAdapter.getView(position, null, home.merchantListView);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> chips(homePageActivity home) {
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < home.linear_pincode.getChildCount(); i++) {
            // The container holds other children besides chips, so only ClearableEditText children
            // count, in their child order.
            if (home.linear_pincode.getChildAt(i) instanceof ClearableEditText) {
                chips.add(((ClearableEditText) home.linear_pincode.getChildAt(i)).getText().toString());
            }
        }
        return chips;
    }

    private static void search(homePageActivity home, String pincode) {
        // It does not wait for anything; tests wrap it in reload when the search is expected to
        // succeed.
        home.pincodeEditText.setText(pincode);
        home.pincodeSearch.performClick();
    }

    /** Taps the link (the clickable span) of the text view. */
    private static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Only the first ClickableSpan is tapped; the cast fails if the text view holds plain text
        // with no spans.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    /** The next screen or intent the activity started. */
    private static Intent started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // A one-slot array lets the lambda keep the intent it reads. Each read takes an intent off
        // the queue, so successive calls return successive started intents.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void theListShowsTheFoundMerchantsInTheServersOrderWithTheirLatestPrices() throws Exception {
        // the server orders by branch name: merchant 4 comes first under this name
        server.store.find("merchantmeta", "meta_id", 20).put("pval", "aadi fresh produce");
        // This is an older price row for merchant 1. The row's expected text below shows only the
        // later date's prices, so the older one must not appear.
        server.store.table("prices").put(new JSONObject("{mid:1, item_id:1, date:'30/11/2026', min_mprice:'5', max_mprice:'6'}"));

        homePageActivity home = home();

        assertEquals(List.of(4, 1, 2, 3), ids(home));
        // Position 1 is merchant 1 under the order 4, 1, 2, 3.
        View green = row(home, 1);
        assertEquals("Green Traders Yeshwanthpur", text(green, R.id.merchantitem_name));
        assertEquals("Prices of 01/12/2026", text(green, R.id.merchantitem_ldate));
        assertEquals("Onion: 30 - 36\nPotato: 1800 - 2100\nTomato: 20 - 28", text(green, R.id.merchantitem_prices));
        // Position 0 is merchant 4, which has no price rows.
        assertEquals("No prices yet", text(row(home, 0), R.id.merchantitem_prices));
        assertTrue(home.textViewNoMerchant.getText().toString().startsWith("Disclaimer: the prices are published"));
        assertEquals(View.VISIBLE, home.registerButton.getVisibility());
    }

    @Test
    public void aPincodeAddsAChipAndFiltersTheListAndTheChipsIconRemovesIt() throws Exception {
        homePageActivity home = home();

        // Pincode 577201 alone leaves merchant 3. Adding 560001 gives 1, 2, 3, so the chips
        // together widen the list rather than narrow it.
        reload(home, () -> search(home, "577201"));
        assertEquals(List.of(3), ids(home));
        reload(home, () -> search(home, "560001"));
        assertEquals(List.of(1, 2, 3), ids(home));
        assertEquals(List.of("577201", "560001"), chips(home));

        // Child 0 of the container is not a chip, so child 1 is the first chip, 577201; that is
        // the one removed below.
        ClearableEditText chip = (ClearableEditText) home.linear_pincode.getChildAt(1);
        // Touching at the chip's right edge lands on its clear icon.
        float x = chip.getRight();
        // The arguments are downTime 0, current event time, ACTION_DOWN, x at the right edge, y 5
        // and meta state 0.
        reload(home, () -> chip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0)));

        assertEquals(List.of(1, 2), ids(home));
        assertEquals(List.of("560001"), chips(home));
        // The saved pincode column holds a JSON string, hence the quotes.
        assertEquals("\"560001\"", query("SELECT pincode FROM configurations"));

        // a chip whose text matches no saved pincode removes none
        ClearableEditText left = (ClearableEditText) home.linear_pincode.getChildAt(1);
        // A fresh callback is attached to the remaining chip. Its text 999999 matches no entry, so
        // clearing it leaves the saved array as it was.
        left.setClearButtonListener(new HomePageCallback(home));
        left.setText("999999");
        left.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, left.getRight(), 5, 0));
        assertEquals("[\"560001\"]", home.pincodes.toString());
    }

    @Test
    public void aReplyWithoutMerchantIdsStillListsTheMerchantsAndAMalformedOneSaysSo() throws Exception {
        homePageActivity home = home();

        // This fixed reply holds no merchant ids, yet the list still filters to merchant 3 and the
        // loading dialog closes.
        server.fixedReplies.put("QAPu0HNhfunuXQMEKz4KHac0Vt_2", "[{\"s\":true}]");
        reload(home, () -> search(home, "577201"));
        assertEquals(List.of(3), ids(home));
        assertFalse(home.progressDialog.isShowing());

        // No new adapter is expected here, so the test waits for the dialog to close rather than
        // for a reload.
        server.fixedReplies.put("QAPu0HNhfunuXQMEKz4KHac0Vt_2", "not json");
        search(home, "560001");
        waitFor(() -> !home.progressDialog.isShowing());
        assertEquals("something went wrong try again..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyOrMalformedPincodeIsRefused() throws Exception {
        homePageActivity home = home();
        // It is kept to prove below that neither refused search reloaded the list.
        MerchantAdapter before = home.merchantAdapter;

        // An empty pincode and one with a letter each get their own snackbar message.
        search(home, "");
        waitFor(() -> "Pincode Required".equals(snackbar(home)));
        search(home, "5600a1");
        waitFor(() -> "Invalid pincode".equals(snackbar(home)));

        // The error text has a double space, exactly as the activity sets it.
        assertEquals("Invalid  Pincode", home.pincodeEditText.getError().toString());
        assertEquals(0, home.pincodes.length());
        assertTrue(home.merchantAdapter == before);
    }

    @Test
    public void theDistrictFilterReloadsIsKeptForTheNextStartAndResetClearsIt() throws Exception {
        homePageActivity home = home();
        // The link in the empty-state text opens the filter dialog.
        tapLink(home.emptyStateText);
        choose(home.filterDialog.findViewById(R.id.filter_state), "Karnataka");
        choose(home.filterDialog.findViewById(R.id.filter_district), "Shivamogga");
        reload(home, () -> home.filterDialog.findViewById(R.id.btn_apply).performClick());

        assertEquals(List.of(3, 4), ids(home));
        assertEquals("District: Shivamogga", home.chooseLocation.getText().toString());
        // Applying stores the district id 12 in configurations.
        assertEquals("12", query("SELECT district FROM configurations"));

        // A second start reads the saved district, so it opens already filtered.
        homePageActivity again = home();
        assertEquals("District: Shivamogga", again.chooseLocation.getText().toString());
        assertEquals(List.of(3, 4), ids(again));
        // The change link reopens the dialog, whose second button reads Reset while a district is
        // set.
        tapLink(again.changeLabel);
        Button reset = again.filterDialog.findViewById(R.id.btn_reset);
        assertEquals("Reset", reset.getText().toString());
        reload(again, reset::performClick);

        assertEquals(List.of(1, 2, 3, 4), ids(again));
        assertEquals(View.VISIBLE, again.emptyStateText.getVisibility());
        // A district of -1 is the stored value for no district filter.
        assertEquals("-1", query("SELECT district FROM configurations"));
    }

    @Test
    public void aRowCallsMessagesAndOpensTheProfileAndTheNextStartUploadsThoseTaps() throws Exception {
        // Even with the permission granted, the call click first starts the permission request,
        // and a dialog must be confirmed before the call intent follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        homePageActivity home = home();
        // With no rename here, the order is 1, 2, 3, 4, so position 0 is merchant 1.
        View green = row(home, 0);

        green.findViewById(R.id.merchantitem_call).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(home).getAction());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = started(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9000000101", call.getDataString());

        green.findViewById(R.id.merchantitem_whatsapp).performClick();
        // The WhatsApp link prefixes the country code 91 to the merchant's number.
        assertTrue(started(home).getDataString().startsWith("https://wa.me/919000000101?text="));

        green.findViewById(R.id.merchantitem_profile).performClick();
        assertEquals(merchantProfileView.class.getName(), started(home).getComponent().getClassName());
        // Opening the profile stores the merchant id under home_merchantid.
        assertEquals(1, home.getSharedPreferences("homepage", 0).getInt("home_merchantid", 0));
        // Call, WhatsApp and profile each record one interaction for merchant 1, giving 3.
        assertEquals("3", query("SELECT count(*) FROM userinteractions WHERE rel_fieldid=1"));

        // The next start uploads the three interactions in tap order, 'at' 1 to 3, and empties the
        // local table.
        startUp();

        JSONArray uploaded = server.store.table("interactions");
        assertEquals(3, uploaded.length());
        for (int i = 0; i < 3; i++) {
            assertEquals(1, uploaded.getJSONObject(i).getInt("b"));
            assertEquals(i + 1, uploaded.getJSONObject(i).getInt("at"));
        }
        assertEquals("0", query("SELECT count(*) FROM userinteractions"));
    }

    @Test
    public void shareExitAndTheNavigationButtonsOpenTheirScreens() throws Exception {
        // Signing in as user 1 lets the token, sale history and profile buttons open their
        // screens.
        signIn(1);
        homePageActivity home = home();

        home.shareButton.performClick();
        // Share starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent.
        Intent share = started(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=ss.krishidesk"));

        // Each pair is a button and the activity class its click is expected to start.
        Object[][] buttons = {{home.settingsImageButton, SettingsActivity.class}, {home.tokenButton, tokenActivity.class},
                {home.saleHistoryButton, saleHistoryActivity.class}, {home.profileButton, userProfileActivity.class}};
        for (Object[] button : buttons) {
            ((View) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), started(home).getComponent().getClassName());
        }
        // Navigating away records "home" under the key home in Pref_activity.
        assertEquals("home", home.getSharedPreferences("Pref_activity", 0).getString("home", ""));

        // Back asks for confirmation; the positive button finishes the activity.
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to Exit App ", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(home::isFinishing);
    }
}
