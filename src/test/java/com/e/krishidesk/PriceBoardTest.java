/*
 * Exercises the price board activity and the screens its buttons open. board signs a seed user in,
 * opens the activity that startUp returns and waits for the progress bar to go away. rows reads
 * the list through its adapter, and pickDate drives the date link and its picker. publishToday
 * adds price rows to the server's store for today's date, so it has to run before board for those
 * prices to show. Started intents are read with getNextStartedActivity, which removes each intent
 * it returns, so tests read them in the order the taps happen.
 */
package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import api.AgriDatabaseHelper;
import ss.krishidesk.R;

public class PriceBoardTest extends StandInTest {

    /**
     * Formatted once when the class is initialised, with two-digit day and month. That happens
     * before the locale test switches the default locale, so it always holds ASCII digits.
     */
    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    /** Signs the seed user in, runs the start-up sync and opens the screen it leads to, loaded. */
    private MainActivity board(int userId) throws Exception {
        signIn(userId);
        MainActivity board = open(MainActivity.class, startUp());
        // The progress bar going to GONE is the signal that the board's load has finished.
        waitFor(() -> board.progressBar.getVisibility() == View.GONE);
        return board;
    }

    /** The board's price rows as "name: price", as the list shows them. */
    private static List<String> rows(MainActivity board) {
        ListView list = board.priceListView;
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Header and footer rows are skipped by index. For example, with one header, three prices
        // and one footer the adapter count is 5 and i runs over 1, 2 and 3.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The price column holds "min - max", so a row reads like "Onion: 31 - 35".
            rows.add(((TextView) row.findViewById(R.id.pricelist_name)).getText() + ": " + ((TextView) row.findViewById(R.id.pricelist_price)).getText());
        }
        return rows;
    }

    /**
     * The link's action is a ClickableSpan inside the view's text, and calling onClick on the
     * first span reproduces a tap on it. Text that is not Spanned would fail the cast.
     */
    private static void clickSpan(TextView view) {
        ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class)[0].onClick(view);
    }

    /** Picks the date in the board's date picker (month from 1) and waits for the reload. */
    private static void pickDate(MainActivity board, int day, int month, int year) throws Exception {
        clickSpan(board.dateView);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker allows no date after now.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // DatePicker months count from 0, so a month given from 1 is lowered by one. For example,
        // pickDate(board, 30, 11, 2026) calls updateDate(2026, 10, 30).
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> board.progressBar.getVisibility() == View.GONE);
    }

    /**
     * Asserting ACTION_CHOOSER first makes a share that skips the chooser fail before the wrapped
     * intent is read.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void publishToday(int mid, int itemId, String min, String max) throws Exception {
        // Min and max are strings, as the list shows them. The row is marked as trading, and its
        // published stamp is what the board's last-update line shows for today.
        server.store.table("prices").put(new JSONObject().put("mid", mid).put("item_id", itemId).put("date", TODAY)
                .put("min_mprice", min).put("max_mprice", max).put("is_trading", 1).put("mprice_var", 0)
                .put("published", "2026-12-12 08:15:00"));
    }

    @Test
    public void theBoardShowsTheShopAndTheDaysPrices() throws Exception {
        // Item ids 2 and 1 appear on the board as Onion and Tomato. Item 3 is Potato in the share
        // test.
        publishToday(1, 2, "31", "35");
        publishToday(1, 1, "21", "27");

        MainActivity board = board(2);

        assertEquals("green traders yeshwanthpur", board.userBranchView.getText().toString());
        assertEquals("Ravi Kumar", board.userNameView.getText().toString());
        assertEquals("9000000101", board.userMobileView.getText().toString());
        assertEquals("0802345601", board.userPhoneView.getText().toString());
        assertEquals(TODAY, board.dateView.getText().toString());
        assertEquals(List.of("Onion: 31 - 35", "Tomato: 21 - 27"), rows(board));
        assertEquals(View.GONE, board.noDataLayout.getVisibility());
        // Today's prices are labelled with their published stamp. A past date instead gets "Prices
        // of " plus that date, as the date test shows.
        assertEquals("Prices published on 2026-12-12 08:15:00", board.lastUpdateView.getText().toString());
        assertTrue(board.declarationView.getText().toString().startsWith("Disclaimer: the prices are published by the shop"));

        // The address starts hidden. The show link reveals it, and the hide link hides it again
        // and brings the show link back.
        assertEquals(View.GONE, board.userLocationView.getVisibility());
        clickSpan(board.showAddressLink);
        assertEquals(View.VISIBLE, board.userLocationView.getVisibility());
        assertEquals("12 APMC Yard, Yeshwanthpur\nBengaluru Urban\nKarnataka- 560001", board.userLocationView.getText().toString());
        clickSpan(board.hideAddressLink);
        assertEquals(View.GONE, board.userLocationView.getVisibility());
        assertEquals(View.VISIBLE, board.showAddressLink.getVisibility());
    }

    @Test
    public void pickingADateReloadsTheBoardAndTheNoDataPanelFollowsEachReply() throws Exception {
        MainActivity board = board(2);

        // No prices are seeded for this date, so the list is empty, the no-data panel shows and
        // the last-update line is hidden.
        pickDate(board, 30, 11, 2026);
        assertEquals("30/11/2026", board.dateView.getText().toString());
        assertEquals(List.of(), rows(board));
        assertEquals(View.VISIBLE, board.noDataLayout.getVisibility());
        assertEquals(View.GONE, board.lastUpdateView.getVisibility());

        // The next pick has seeded prices, and the panels swap back. This shows each reply resets
        // both panels.
        pickDate(board, 1, 12, 2026);
        assertEquals("01/12/2026", board.dateView.getText().toString());
        assertEquals(List.of("Onion: 30 - 36", "Potato: 1800 - 2100", "Tomato: 20 - 28"), rows(board));
        assertEquals(View.GONE, board.noDataLayout.getVisibility());
        assertEquals(View.VISIBLE, board.lastUpdateView.getVisibility());
        assertEquals("Prices of 01/12/2026", board.lastUpdateView.getText().toString());
    }

    @Test
    public void aFailedOrMalformedPriceReplyClosesTheLoadingDialog() throws Exception {
        // The reply under this key is replaced with "0" before the board loads. The loading dialog
        // must still be closed afterwards, and the same holds for an unparsable reply on a later
        // date pick.
        server.fixedReplies.put("QAPu0HNhfunuXQMEKz4KHac0Vt", "0");
        MainActivity board = board(2);
        assertFalse(board.progressDialog.isShowing());

        server.fixedReplies.put("QAPu0HNhfunuXQMEKz4KHac0Vt", "not json");
        pickDate(board, 1, 12, 2026);
        assertFalse(board.progressDialog.isShowing());
    }

    @Test
    public void theDateAskedForIsInAsciiDigitsWhateverTheLocale() throws Exception {
        publishToday(1, 2, "31", "35");
        Locale before = Locale.getDefault();
        // Under ar-EG, locale-sensitive formatting can give non-ASCII digits. The Onion row seeded
        // under TODAY still appears, so the date the board asked for matched it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals(List.of("Onion: 31 - 35"), rows(board(2)));
        } finally {
            // Restores the default locale, since it is JVM-wide and would otherwise leak into
            // later tests.
            Locale.setDefault(before);
        }
    }

    @Test
    public void theBoardIsSharedAndTheShopCalled() throws Exception {
        publishToday(1, 3, "1850", "2050");
        MainActivity board = board(2);

        board.shareButton.performClick();
        String text = chosen(shadowOf(board).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text carries the shop name, its coordinates and the date, each between
        // asterisks. Item lines follow the pattern "*name*  -  min - max".
        assertTrue(text, text.contains("Shop Name: *green traders yeshwanthpur*\nLocation: *13.0285,77.5409*\nDate: *" + TODAY + "*\n"));
        assertTrue(text, text.contains("*Potato*  -  1850 - 2050\n"));
        assertTrue(text, text.contains("Address: 12 APMC Yard, Yeshwanthpur\nBengaluru Urban\nKarnataka - 560001\nMobile Number: *9000000101*\nPhone: *0802345601*"));
        board.whatsappButton.performClick();
        // The WhatsApp button builds the same text into a chooser aimed at the com.whatsapp
        // package.
        Intent whatsapp = chosen(shadowOf(board).getNextStartedActivity());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(text, whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        board.callMobileButton.performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(board).getNextStartedActivity().getAction());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog button, so the call intent is
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9000000101", call.getDataString());
        board.callPhoneButton.performClick();
        // The permission-request intent from this second tap is read and discarded, so the next
        // read returns the office-phone call.
        shadowOf(board).getNextStartedActivity();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:0802345601", shadowOf(board).getNextStartedActivity().getDataString());
    }

    @Test
    public void theBranchButtonPicksAnotherShopForTheBoard() throws Exception {
        MainActivity board = board(2);

        board.branchNameButton.performClick();
        Intent pickerIntent = shadowOf(board).getNextStartedActivity();
        merchantActivity picker = open(merchantActivity.class, pickerIntent);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < picker.listView.getAdapter().getCount(); i++) {
            View row = picker.listView.getAdapter().getView(i, null, picker.listView);
            shown.add(row.findViewById(R.id.merchantentry_header).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.merchantentry_header)).getText().toString()
                    : ((TextView) row.findViewById(R.id.merchantentry_name)).getText() + " / " + ((TextView) row.findViewById(R.id.merchantentry_contact)).getText()
                    + " / " + ((TextView) row.findViewById(R.id.merchantentry_mobile)).getText());
        }
        // The picker interleaves one letter header per initial with merchant rows in title case,
        // whereas the board shows branch names in lower case.
        assertEquals(List.of("G", "Green Traders Yeshwanthpur / Ravi Kumar / 9000000101", "K", "Krishna Agro Market / Lakshmi Devi / 9000000102",
                "M", "Malnad Areca Mandi / Manjunath Hegde / 9000000103", "S", "Sagar Fresh Produce / Shreya Bhat / 9000000104"), shown);

        // Position 2 is the "K" header. Tapping it neither chooses a merchant nor closes the
        // picker.
        picker.listView.performItemClick(null, 2, 0);
        assertFalse(picker.isFinishing());
        // Position 3 is Krishna Agro Market. Tapping it stores merchant id 2 and the branch name
        // in "MyPref", finishes the picker and starts the board again, which then loads the new
        // shop.
        picker.listView.performItemClick(null, 3, 0);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(2, app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("merchant_id1", 0));
        assertEquals("Krishna Agro Market", app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("branch_name", ""));
        assertTrue(picker.isFinishing());
        MainActivity again = open(MainActivity.class, shadowOf(picker).getNextStartedActivity());
        waitFor(() -> again.progressBar.getVisibility() == View.GONE);
        assertEquals("krishna agro market", again.userBranchView.getText().toString());
        assertEquals("Lakshmi Devi", again.userNameView.getText().toString());

        // Going back from a picker opened by the board starts the board again. Opened with
        // user_path "editprofile", going back only finishes the picker and starts nothing.
        merchantActivity back = open(merchantActivity.class, pickerIntent);
        back.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        merchantActivity fromProfile = open(merchantActivity.class, new Intent(app, merchantActivity.class).putExtra("user_path", "editprofile"));
        fromProfile.onBackPressed();
        assertTrue(fromProfile.isFinishing());
        assertNull(shadowOf(fromProfile).getNextStartedActivity());
    }

    @Test
    public void logoutEmptiesTheLocalTablesAndOpensTheRegistrationChooser() throws Exception {
        MainActivity board = board(2);

        board.logoutButton.performClick();
        AgriDatabaseHelper helper = new AgriDatabaseHelper(RuntimeEnvironment.getApplication());
        // After logout the users, merchants and territorydetails tables all have no rows.
        assertEquals(0, helper.countRows(db(), "users"));
        assertEquals(0, helper.countRows(db(), "merchants"));
        assertEquals(0, helper.countRows(db(), "territorydetails"));
        Intent chooserIntent = shadowOf(board).getNextStartedActivity();
        loginImageActivity chooser = open(loginImageActivity.class, chooserIntent);
        // The chooser's two buttons both open userRegisterValidation, with user_type 1 for the
        // user button and 2 for the vendor button.
        chooser.mButton_user.performClick();
        Intent user = shadowOf(chooser).getNextStartedActivity();
        assertEquals(userRegisterValidation.class.getName(), user.getComponent().getClassName());
        assertEquals(1, user.getIntExtra("user_type", 0));
        chooser.mButton_vendor.performClick();
        assertEquals(2, shadowOf(chooser).getNextStartedActivity().getIntExtra("user_type", 0));
    }

    /**
     * Gives the class name of the next started activity, or null when nothing was started. It
     * removes the intent it reads.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theBoardsButtonsOpenTheirScreens() throws Exception {
        MainActivity board = board(2);
        board.profileButton.performClick();
        assertEquals(merchantProfileActivity.class.getName(), next(board));
        board.notificationButton.performClick();
        assertEquals(tokenRequestActivity.class.getName(), next(board));
        board.addPriceButton.performClick();
        assertEquals(itemPriceActivity.class.getName(), next(board));
        board.manageItemButton.performClick();
        assertEquals(manageItemActivity.class.getName(), next(board));
        board.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(), next(board));
        board.toolbarShareButton.performClick();
        // The toolbar share text carries a link containing the app's package id.
        assertTrue(chosen(shadowOf(board).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT).contains("id=ss.krishidesk"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once offline, the add-price button shows a snackbar that begins "You are offline" and
        // starts no screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        board.addPriceButton.performClick();
        waitFor(() -> board.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertTrue(((TextView) board.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString().startsWith("You are offline"));
        assertNull(next(board));
    }

    @Test
    public void aCustomersBoardOpensBookingHistoryAndTheUserProfile() throws Exception {
        signIn(1);
        startUp();
        // as tokenActivity leaves it after a booking at merchant 2
        RuntimeEnvironment.getApplication().getSharedPreferences("homepage", Context.MODE_PRIVATE).edit().putInt("home_merchantid", 2).commit();
        MainActivity board = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitFor(() -> board.progressBar.getVisibility() == View.GONE);

        assertEquals("krishna agro market", board.userBranchView.getText().toString());
        // On a customer's board the notification button is hidden. The booking, history and
        // profile buttons lead to the customer screens.
        assertEquals(View.GONE, board.notificationButton.getVisibility());
        board.bookingButton.performClick();
        assertEquals(tokenActivity.class.getName(), next(board));
        board.itemHistoryButton.performClick();
        assertEquals(saleHistoryActivity.class.getName(), next(board));
        board.profileButton.performClick();
        assertEquals(userProfileActivity.class.getName(), next(board));
    }

    @Test
    public void theGpsAndTestScreensAreRegisteredAndTheTestCardExpands() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // PackageManager.getActivityInfo throws NameNotFoundException for an activity missing from
        // the manifest, so these two calls pass only if both screens are declared.
        app.getPackageManager().getActivityInfo(new ComponentName(app, gpsLocationActivity.class), 0);
        app.getPackageManager().getActivityInfo(new ComponentName(app, testActivity.class), 0);
        gpsLocationActivity gps = open(gpsLocationActivity.class, new Intent(app, gpsLocationActivity.class));
        assertFalse(gps.isFinishing());

        testActivity test = open(testActivity.class, new Intent(app, testActivity.class));
        // Each tap on the arrow toggles the hidden part of the card between GONE and VISIBLE,
        // starting from GONE.
        assertEquals(View.VISIBLE, test.baseCardView.getVisibility());
        assertEquals(View.GONE, test.hiddenView.getVisibility());
        test.arrowButton.performClick();
        assertEquals(View.VISIBLE, test.hiddenView.getVisibility());
        test.arrowButton.performClick();
        assertEquals(View.GONE, test.hiddenView.getVisibility());
    }
}
