package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ss.krishidesk.R;

/** On a phone-sized screen: the booking form, its items and the submit button fit on it at once. */
@Config(qualifiers = "w360dp-h800dp")
public class TokenTest extends StandInTest {
    /**
     * The application context used for the preference edits and for the intents built below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static String tomorrow() {
        // Tomorrow in the device's calendar as dd/MM/yyyy, a date that stays in the future
        // whenever the test runs; the stored token and the form both use this format.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.getTime());
    }

    /** A token of Asha's with merchant 1 (Tomato 20 Kg, Potato 1.5 Quintal), as a booking stores it. */
    private JSONObject storeToken(int status) throws Exception {
        // The first history line is the request itself, type 4 to match status 4; a status of 2
        // also gets an acceptance line of type 2, so history holds one or two lines.
        JSONArray history = new JSONArray().put(new JSONObject().put("confirm_type", "4").put("confirm_date", "2026-01-05 10:00:00").put("confirm_remarks", "Morning please"));
        if (status == 2) {
            history.put(new JSONObject().put("confirm_type", "2").put("confirm_date", "2026-01-05 11:00:00").put("confirm_remarks", ""));
        }
        // Item units differ on purpose: Tomato uses unit 1 (Kg), Potato unit 2 (Quintal); actqty
        // and actprice stay empty until a sale is confirmed.
        JSONObject token = new JSONObject().put("token_id", 1).put("token_code", "M001-0001").put("uid", 1).put("cid", 1).put("mid", 1)
                .put("date", tomorrow()).put("time", "09AM - 10AM").put("remarks", "Morning please").put("status", status)
                .put("inserted_date", "2026-01-05 10:00:00").put("updated", "2026-01-05 10:00:00").put("history", history)
                .put("items", new JSONArray()
                        .put(new JSONObject().put("ctitem_id", 1).put("item_id", 1).put("item_name", "Tomato").put("item_munit", 1)
                                .put("unit_name", "Kg").put("apxqty", "20").put("actqty", "").put("actprice", ""))
                        .put(new JSONObject().put("ctitem_id", 2).put("item_id", 3).put("item_name", "Potato").put("item_munit", 2)
                                .put("unit_name", "Quintal").put("apxqty", "1.5").put("actqty", "").put("actprice", "")));
        // The returned object is the one put into the table, and the tests below read the server's
        // later status and history changes off it.
        server.store.table("tokens").put(token);
        return token;
    }

    /** The row's values of those fields, space-separated. */
    private static String text(JSONObject row, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // No separator goes before the first value; a missing field prints as null, since opt
            // returns null and StringBuilder appends it as the word. Example: mid 1 and cid 1 give
            // "1 1".
            text.append(text.length() == 0 ? "" : " ").append(row.opt(field));
        }
        return text.toString();
    }

    /** Seed synced, the merchant user signed in, and the request detail screen for token 1 (as a list row tap leaves it). */
    private tokenRequestDetailsActivity openDetails() throws Exception {
        // User 2 is the merchant and user 1 the customer.
        signIn(2);
        startUp();
        // The details screen takes customer_id and token_id from the MyToken preferences, not from
        // its intent, so they are written before it opens.
        app.getSharedPreferences("MyToken", Context.MODE_PRIVATE).edit().putInt("customer_id", 1).putInt("token_id", 1).commit();
        tokenRequestDetailsActivity details = open(tokenRequestDetailsActivity.class, new Intent(app, tokenRequestDetailsActivity.class));
        // Loading is over when the progress dialog closes; settle then lets the item list attach
        // its rows, header and footer.
        waitFor(() -> !details.progressDialog.isShowing());
        settle();
        return details;
    }

    /** Seed synced, the customer signed in, and the booking form for the shop of the last booking, loaded. */
    private tokenActivity openBooking() throws Exception {
        signIn(1);
        startUp();
        // home_merchantid 1 is read as the shop of the last booking, so the form opens with that
        // shop chosen.
        app.getSharedPreferences("homepage", Context.MODE_PRIVATE).edit().putInt("home_merchantid", 1).commit();
        tokenActivity booking = open(tokenActivity.class, new Intent(app, tokenActivity.class));
        waitFor(() -> !booking.progressDialog.isShowing());
        return booking;
    }

    /** Lets the screen lay out what it changed (the lists attach their rows, header and footer). */
    private static void settle() {
        // Advances the main looper's clock by 100 ms and runs every task that falls due in that
        // time, including delayed posts a plain idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The snackbar's text, once an earlier snackbar has made way for it. */
    private static String latestSnackbar(Activity activity) {
        // A second of looper time lets an earlier snackbar leave and the next one show; trim drops
        // whitespace around the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String text = snackbar(activity);
        return text == null ? null : text.trim();
    }

    /** The edit boxes of the list's item row, scrolled into view (the adapters renumber their ids). */
    private static List<View> boxes(ListView list, int row) {
        // Header views come first in adapter positions, so item row r sits at headers + r, and its
        // child index is that position minus the first visible one. Example: one header and row 1
        // give position 2; with position 1 first on screen, the row is child 1.
        int position = list.getHeaderViewsCount() + row;
        // Scrolling the row on screen is needed because getChildAt only returns views for visible
        // rows.
        list.setSelection(position);
        settle();
        return views(list.getChildAt(position - list.getFirstVisiblePosition()), v -> v instanceof EditText);
    }

    /** Scrolls the list to its footer, where the buttons are. */
    private static void toFooter(ListView list) {
        // The last adapter position is the footer, since footers follow all the items.
        list.setSelection(list.getCount() - 1);
        settle();
    }

    /** Every plain text under root reads dark (the sheet and the picker are light). */
    private static void assertReadable(View root) {
        // Buttons are left out, and at least one text must match so an empty view tree cannot
        // pass.
        List<View> texts = views(root, v -> v instanceof TextView && !(v instanceof Button));
        assertTrue(texts.size() > 0);
        for (View text : texts) {
            int colour = ((TextView) text).getCurrentTextColor();
            // Red, green and blue must sum below 384, an average channel under 128: black sums to
            // 0 and passes, a grey of 128 in each channel sums to 384 and fails.
            assertTrue(((TextView) text).getText() + " is light", Color.red(colour) + Color.green(colour) + Color.blue(colour) < 384);
        }
    }

    private static void pickDate(EditText field, String ddMMyyyy) {
        // Clicking the field opens the DatePickerDialog, read back as the latest dialog.
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] d = ddMMyyyy.split("/");
        // DatePicker months count from zero, so an MM of 03 becomes 2; day and year pass
        // unchanged.
        picker.updateDate(Integer.parseInt(d[2]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[0]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's date callback, which fills the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addItem(tokenActivity booking, String name) {
        // Opens the item dialog; dialogItems holds its rows in list order, so index i is both the
        // click position and the id.
        booking.addItemsButton.performClick();
        for (int i = 0; i < booking.dialogItems.size(); i++) {
            if (booking.dialogItems.get(i).itemName.equals(name)) {
                // Every row whose name matches is clicked, which adds it to the form's item list.
                booking.dialogListView.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void aCustomerPicksTheShopAndBooksATokenWithEachItemsOwnUnit() throws Exception {
        // No home_merchantid is stored here, so the form opens without a shop and submit stops at
        // the shop check.
        signIn(1);
        startUp();
        tokenActivity first = open(tokenActivity.class, new Intent(app, tokenActivity.class));
        waitFor(() -> !first.progressDialog.isShowing());
        first.submitButton.performClick();
        assertEquals("Select Shop Name", latestSnackbar(first));

        // the shop comes from the merchant picker
        first.branchField.performClick();
        // Tapping the shop field starts merchantActivity; the test opens it from that intent and
        // taps the row whose merchantId is 1.
        Intent pickerIntent = shadowOf(first).getNextStartedActivity();
        merchantActivity picker = open(merchantActivity.class, pickerIntent);
        for (int i = 0; i < picker.merchants.size(); i++) {
            if (picker.merchants.get(i).merchantId == 1) {
                picker.listView.performItemClick(null, i, i);
            }
        }
        // The picker answers with a new tokenActivity intent, so the booking goes on in a fresh
        // form that shows the chosen shop.
        tokenActivity booking = open(tokenActivity.class, shadowOf(picker).getNextStartedActivity());
        waitFor(() -> !booking.progressDialog.isShowing());
        assertEquals("green traders yeshwanthpur", booking.branchField.getText().toString());

        pickDate(booking.dateField, tomorrow());
        // Spinner position 4 is the slot the server then stores as 09AM - 10AM.
        booking.timeSpinner.setSelection(4);
        addItem(booking, "Tomato");
        // The item dialog's list and the views beside it must read dark on the light dialog.
        assertReadable((View) booking.alertDialog.findViewById(R.id.tokennamelist).getParent());
        addItem(booking, "Potato");
        ((EditText) boxes(booking.itemListView, 0).get(0)).setText("20");
        ((EditText) boxes(booking.itemListView, 1).get(0)).setText("1.5");
        ((EditText) booking.findViewById(R.id.token_remarks)).setText("Morning please");
        // Submit sends the booking; the success bottom sheet appearing marks the server's reply.
        booking.submitButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);

        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your token is booked", ((TextView) sheet.findViewById(R.id.success_msg)).getText().toString());
        assertEquals("M001-0001", ((TextView) sheet.findViewById(R.id.token_code)).getText().toString());
        assertReadable((View) sheet.findViewById(R.id.token_code).getParent());
        // Read from the server store: merchant 1, customer 1, status 4, and the date, slot and
        // remarks as entered.
        JSONObject token = server.store.find("tokens", "token_code", "M001-0001");
        assertEquals("1 1 4 " + tomorrow() + " 09AM - 10AM Morning please", text(token, "mid", "cid", "status", "date", "time", "remarks"));
        // each item with its own unit
        JSONArray items = token.getJSONArray("items");
        // Each item keeps its own unit: Tomato with unit 1 (Kg) and 20, Potato with unit 2
        // (Quintal) and 1.5.
        assertEquals("Tomato 1 Kg 20", text(items.getJSONObject(0), "item_name", "item_munit", "unit_name", "apxqty"));
        assertEquals("Potato 2 Quintal 1.5", text(items.getJSONObject(1), "item_name", "item_munit", "unit_name", "apxqty"));
        assertEquals("4 Morning please", text(token.getJSONArray("history").getJSONObject(0), "confirm_type", "confirm_remarks"));

        // both buttons open the price board
        sheet.findViewById(R.id.go_to_home).performClick();
        // getNextStartedActivity removes each intent it returns, so the second button's intent is
        // checked on its own.
        assertEquals(MainActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
        sheet.findViewById(R.id.done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
        assertTrue(booking.isFinishing());
    }

    @Test
    public void theFieldChecksStopABookingWithoutDateTimeOrItems() throws Exception {
        // Each missing field gives its own snackbar, in order: date, then time, then items.
        tokenActivity booking = openBooking();
        booking.submitButton.performClick();
        assertEquals("Expected date required", latestSnackbar(booking));
        pickDate(booking.dateField, tomorrow());
        booking.submitButton.performClick();
        assertEquals("Select expected time required", latestSnackbar(booking));
        booking.timeSpinner.setSelection(2);
        toFooter(booking.itemListView);
        booking.submitButton.performClick();
        assertEquals("Please Add Your Items", latestSnackbar(booking));
        // A booking that fails these checks never reaches the server's tokens table.
        assertEquals(0, server.store.table("tokens").length());
    }

    @Test
    public void aFailedBookingLetsTheCustomerSendAgain() throws Exception {
        tokenActivity booking = openBooking();
        pickDate(booking.dateField, tomorrow());
        booking.timeSpinner.setSelection(4);
        addItem(booking, "Tomato");
        ((EditText) boxes(booking.itemListView, 0).get(0)).setText("20");
        // The reply under this key becomes "0"; the app shows the error toast and must leave
        // submit enabled so the customer can send again.
        server.fixedReplies.put("FvhCtrdk7JiXueL8zvZJP4oM4h_2", "0");
        booking.submitButton.performClick();
        waitFor(() -> !booking.progressDialog.isShowing());

        assertEquals("something went wrong try again..", ShadowToast.getTextOfLatestToast());
        assertTrue(booking.submitButton.isEnabled());
    }

    @Test
    public void backAfterTheItemPickerClosesStillLeadsToTheMainScreen() throws Exception {
        tokenActivity booking = openBooking();
        // closed with its close button
        booking.addItemsButton.performClick();
        // Back is checked after both ways of closing the item dialog, its close button and picking
        // an item.
        booking.alertDialog.findViewById(R.id.btn_close).performClick();
        booking.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
        // closed by picking an item
        addItem(booking, "Tomato");
        booking.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMerchantSeesTheTokensBookedWithThemOrTheEmptyText() throws Exception {
        signIn(2);
        startUp();
        tokenRequestActivity none = open(tokenRequestActivity.class, new Intent(app, tokenRequestActivity.class));
        // The adapter is set once the list reply is handled; with no tokens on the server the
        // empty view shows.
        waitFor(() -> none.adapter != null);
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());

        // The token is planted only after the first screen loaded, so the second list holds
        // exactly this one token.
        storeToken(4);
        tokenRequestActivity list = open(tokenRequestActivity.class, new Intent(app, tokenRequestActivity.class));
        waitFor(() -> list.adapter != null);
        // getView builds row 0 straight from the adapter, without laying out the list.
        View row = list.adapter.getView(0, null, list.tokenListView);
        assertEquals(1, list.adapter.getCount());
        assertEquals("Asha Rao", ((TextView) row.findViewById(R.id.customer_name)).getText().toString());
        assertEquals("9000000001", ((TextView) row.findViewById(R.id.customer_mobile)).getText().toString());
        assertEquals("M001-0001", ((TextView) row.findViewById(R.id.token_code)).getText().toString());
        // The count is that of the two items planted with the token.
        assertEquals("Item Count: 2", ((TextView) row.findViewById(R.id.item_count)).getText().toString());
        TextView status = row.findViewById(R.id.item_status);
        assertEquals("Requested", status.getText().toString());
        // Status 4 reads Requested on an amber background.
        assertEquals(Color.parseColor("#F9A825"), ((ColorDrawable) status.getBackground()).getColor());
        assertEquals(tomorrow() + " 09AM - 10AM", ((TextView) row.findViewById(R.id.item_date_time)).getText().toString());
    }

    @Test
    public void aRowOpensTheRequestWithItsItemsAndHistory() throws Exception {
        storeToken(4);
        signIn(2);
        startUp();
        tokenRequestActivity list = open(tokenRequestActivity.class, new Intent(app, tokenRequestActivity.class));
        waitFor(() -> list.adapter != null);
        // Tapping the row starts the details screen; the test opens it from that intent.
        list.tokenListView.performItemClick(null, 0, 0);
        tokenRequestDetailsActivity details = open(tokenRequestDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        waitFor(() -> !details.progressDialog.isShowing());

        assertEquals("M001-0001", details.tokenCodeView.getText().toString());
        assertEquals("Asha Rao Female 9000000001 5 Temple Street Morning please", details.customerNameView.getText() + " " + details.genderView.getText()
                + " " + details.mobileView.getText() + " " + details.customerAddressView.getText() + " " + details.tokenRemarksView.getText());
        assertEquals("Requested", details.tokenStatusView.getText().toString());
        assertEquals(tomorrow(), details.requestDateInput.getText().toString());
        assertEquals("09AM - 10AM", details.requestTimeSpinner.getSelectedItem().toString());
        // Row 1 is Potato, shown with its quantity and its own unit in brackets.
        View row = details.itemAdapter.getView(1, null, details.tokenDetailList);
        assertEquals("Potato 1.5 (in Quintal)", ((TextView) row.findViewById(R.id.items_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.items_qty)).getText() + " " + ((TextView) row.findViewById(R.id.unit_name)).getText());
        // Expected quantities are summed across units to three decimals: 20 + 1.5 = 21.500.
        assertEquals("21.500", details.totalExpectedQtyView.getText().toString());
        // log4 is the footer's line for history type 4; log2 below holds the type 2 line.
        assertEquals("\u26AB Requested on 2026-01-05 10:00:00, Remarks: Morning please", ((TextView) details.footerView.findViewById(R.id.log4)).getText().toString());
        // A requested token offers accept and reject but not confirm.
        assertEquals(View.VISIBLE, details.acceptButton.getVisibility());
        assertEquals(View.VISIBLE, details.rejectButton.getVisibility());
        assertEquals(View.GONE, details.confirmButton.getVisibility());
    }

    @Test
    public void aFailedOrMalformedReplyClosesTheRequestsLoadingDialog() throws Exception {
        signIn(2);
        startUp();
        app.getSharedPreferences("MyToken", Context.MODE_PRIVATE).edit().putInt("customer_id", 1).putInt("token_id", 1).commit();
        // Both a bare "0" and text that does not parse as JSON must close the loading dialog and
        // show the error toast; resetting toasts keeps the earlier round's toast from matching.
        for (String reply : new String[]{"0", "not json"}) {
            ShadowToast.reset();
            server.fixedReplies.put("IqZnjX4upm4L3VQZqYA2moE32j_3", reply);
            tokenRequestDetailsActivity details = open(tokenRequestDetailsActivity.class, new Intent(app, tokenRequestDetailsActivity.class));
            waitFor(() -> !details.progressDialog.isShowing());
            assertEquals("something went wrong try again..", ShadowToast.getTextOfLatestToast());
        }
        // A reply with s false shows its m text in a dialog rather than a toast.
        server.fixedReplies.put("IqZnjX4upm4L3VQZqYA2moE32j_3", "[{\"s\":false,\"m\":\"Token not found\"}]");
        tokenRequestDetailsActivity details = open(tokenRequestDetailsActivity.class, new Intent(app, tokenRequestDetailsActivity.class));
        waitFor(() -> !details.progressDialog.isShowing());
        assertEquals("Token not found", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aStatusWithoutALocalLabelStillShowsTheRequest() throws Exception {
        storeToken(4);
        signIn(2);
        startUp();
        // Removing the local label for status 4 leaves it unmapped; list and details then read Not
        // Yet Added and the details still show both items.
        db().execSQL("DELETE FROM userdefinedtypes WHERE par_typeid=3 AND rel_typeid=4");
        tokenRequestActivity list = open(tokenRequestActivity.class, new Intent(app, tokenRequestActivity.class));
        waitFor(() -> list.adapter != null);
        assertEquals("Not Yet Added", ((TextView) list.adapter.getView(0, null, list.tokenListView).findViewById(R.id.item_status)).getText().toString());

        list.tokenListView.performItemClick(null, 0, 0);
        tokenRequestDetailsActivity details = open(tokenRequestDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        waitFor(() -> !details.progressDialog.isShowing());
        assertEquals("Not Yet Added", details.tokenStatusView.getText().toString());
        assertEquals(2, details.itemAdapter.getCount());
    }

    @Test
    public void theMerchantAcceptsARequest() throws Exception {
        JSONObject token = storeToken(4);
        tokenRequestDetailsActivity details = openDetails();
        // Spinner position 5 is the slot the server stores as token_time 10AM - 11AM.
        details.requestTimeSpinner.setSelection(5);
        details.merchantRemarkView.setText("Come at ten");
        details.acceptButton.performClick();
        waitFor(() -> "Token accepted".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, token.getInt("status"));
        assertEquals("10AM - 11AM", token.getString("token_time"));
        JSONObject line = token.getJSONArray("history").getJSONObject(1);
        assertEquals("2 Come at ten", text(line, "confirm_type", "confirm_remarks"));
        assertEquals("Accepted", details.tokenStatusView.getText().toString());
        assertEquals("\u26AB Accepted on " + line.getString("confirm_date") + ", Remarks: Come at ten",
                ((TextView) details.footerView.findViewById(R.id.log2)).getText().toString());
        assertEquals(View.VISIBLE, details.confirmButton.getVisibility());
        assertEquals(View.GONE, details.acceptButton.getVisibility());
    }

    @Test
    public void aRejectNeedsARemark() throws Exception {
        JSONObject token = storeToken(4);
        tokenRequestDetailsActivity details = openDetails();
        // Scrolling to the footer puts the reject button on screen; with no remark the server's
        // status and history stay as planted.
        toFooter(details.tokenDetailList);
        details.rejectButton.performClick();

        assertEquals("Please select your remarks", latestSnackbar(details));
        assertEquals(4, token.getInt("status"));
        assertEquals(1, token.getJSONArray("history").length());
    }

    @Test
    public void confirmingTheActualsRecordsTheSaleInTheCustomersHistory() throws Exception {
        JSONObject token = storeToken(2);
        tokenRequestDetailsActivity details = openDetails();
        // each row: actual price, actual quantity
        List<View> tomato = boxes(details.tokenDetailList, 0);
        ((EditText) tomato.get(0)).setText("25");
        ((EditText) tomato.get(1)).setText("19.5");
        toFooter(details.tokenDetailList);
        // Potato has no price yet, so confirm stops with a snackbar.
        details.confirmButton.performClick();
        assertEquals("Please enter the Actual Price", latestSnackbar(details));
        List<View> potato = boxes(details.tokenDetailList, 1);
        ((EditText) potato.get(0)).setText("1200");
        // The total follows each box as it changes: 25 × 19.5 = 487.50 while Potato's quantity
        // counts as zero; 1.5 then adds 1200 × 1.5 = 1800, giving 2287.50, and the actual quantity
        // is 19.5 + 1.5 = 21.000.
        assertEquals("487.50", details.totalAmountView.getText().toString());
        ((EditText) potato.get(1)).setText("1.5");
        assertEquals("2287.50", details.totalAmountView.getText().toString());
        assertEquals("21.000", details.totalActualQtyView.getText().toString());
        toFooter(details.tokenDetailList);
        details.merchantRemarkView.setText("Paid in cash");
        details.confirmButton.performClick();
        waitFor(() -> "Sale recorded".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(details.progressDialog.isShowing());

        assertEquals(1, token.getInt("status"));
        assertEquals("19.5 25", text(token.getJSONArray("items").getJSONObject(0), "actqty", "actprice"));
        assertEquals("1.5 1200", text(token.getJSONArray("items").getJSONObject(1), "actqty", "actprice"));
        assertEquals("1 Paid in cash", text(token.getJSONArray("history").getJSONObject(2), "confirm_type", "confirm_remarks"));
        // After the sale the screen returns to the token list.
        assertEquals(tokenRequestActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // the customer's sale history shows the sale
        db().execSQL("DELETE FROM users");
        // With the merchant removed from the users table, signIn stores the customer as the only
        // signed-in user, whose sale history then lists both sold items under the token's code.
        signIn(1);
        saleHistoryActivity history = open(saleHistoryActivity.class, new Intent(app, saleHistoryActivity.class));
        waitFor(() -> history.saleItems.size() == 2);
        assertEquals("Tomato", history.saleItems.get(0).itemName);
        assertEquals("M001-0001", history.saleItems.get(0).itemCode);
    }

    @Test
    public void aPriceOrQuantityThatIsNotYetANumberCountsAsZero() throws Exception {
        storeToken(2);
        tokenRequestDetailsActivity details = openDetails();
        List<View> tomato = boxes(details.tokenDetailList, 0);
        ((EditText) tomato.get(1)).setText("2");
        ((EditText) tomato.get(0)).setText(".");
        // A lone "." or "-" is not yet a number, so it counts as zero and the total shows 0.00
        // whichever box holds it.
        assertEquals("0.00", details.totalAmountView.getText().toString());
        ((EditText) tomato.get(0)).setText("25");
        ((EditText) tomato.get(1)).setText("-");
        assertEquals("0.00", details.totalAmountView.getText().toString());
    }
}
