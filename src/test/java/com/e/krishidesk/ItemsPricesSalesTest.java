/*
 * Exercises the merchant-side screens under Robolectric: the shop's item list and its active
 * switches, the add and edit item form, daily price publishing, and the sale history. Each test
 * signs in, opens a screen with an explicit intent, waits for its asynchronous load, and acts on
 * the views directly. It then checks the server store's tables, toasts, snackbars, dialogs and
 * started intents. Fixed replies keyed per request make the server answer with failures or
 * malformed bodies, so tests can check that loading dialogs close and buttons stay usable.
 */
package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ss.krishidesk.R;

public class ItemsPricesSalesTest extends StandInTest {
    /**
     * The date is computed once when the class loads, in the same dd/MM/yyyy form the price rows
     * use, so todaysPrice matches rows published during the run.
     */
    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    private static Intent screen(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The list's row at that position, laid out as on screen. */
    private static View row(ListView list, int position) {
        // A ListView creates row views only after measure and layout. A 1080 by 5000 pixel area
        // fits every row these tests use, so child index equals position while the list starts at
        // its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String selected(Activity activity, int spinner) {
        // String.valueOf turns a null selection into the text "null" instead of throwing.
        return String.valueOf(((Spinner) activity.findViewById(spinner)).getSelectedItem());
    }

    /** The signed-in merchant's (Ravi, shop 1) item list, loaded. */
    private manageItemActivity itemList() throws Exception {
        // The adapter is set only once the item list reply has been handled.
        manageItemActivity list = open(manageItemActivity.class, screen(manageItemActivity.class));
        waitFor(() -> list.listView.getAdapter() != null);
        return list;
    }

    /** The item form as the list's button or a row's Edit button opens it, loaded. */
    private static addItemActivity itemForm(Intent intent) throws Exception {
        addItemActivity form = open(addItemActivity.class, intent);
        // The form counts as loaded once the product spinner holds more than one entry and the
        // loading dialog has closed.
        waitFor(() -> form.productSpinner.getCount() > 1 && !form.progressDialog.isShowing());
        return form;
    }

    private static JSONObject todaysPrice(JSONArray prices, int itemId) throws Exception {
        for (int i = 0; i < prices.length(); i++) {
            JSONObject price = prices.getJSONObject(i);
            // Both the item id and today's date must match. This picks the row that publishing
            // created rather than the seeded ones.
            if (price.getInt("item_id") == itemId && TODAY.equals(price.getString("date"))) {
                return price;
            }
        }
        return null;
    }

    @Test
    public void theItemListShowsTheShopsItemsWithTheirState() throws Exception {
        signIn(2);
        // Item 3 is switched off before loading; it shows as Potato at row 2, unchecked and with
        // its Edit button gone.
        server.store.find("items", "item_id", 3).put("astat", 0);

        manageItemActivity list = itemList();

        // The signed-in shop has three items.
        assertEquals(3, list.listView.getAdapter().getCount());
        View onion = row(list.listView, 1), potato = row(list.listView, 2);
        assertEquals("Onion", text(onion, R.id.itemlist_name));
        assertTrue(((Switch) onion.findViewById(R.id.itemlist_active)).isChecked());
        assertEquals("Potato", text(potato, R.id.itemlist_name));
        assertFalse(((Switch) potato.findViewById(R.id.itemlist_active)).isChecked());
        assertEquals(View.GONE, potato.findViewById(R.id.itemlist_edit).getVisibility());
    }

    @Test
    public void switchingAnItemOffStoresItAndTheRowShowsIt() throws Exception {
        signIn(2);
        manageItemActivity list = itemList();

        // Row 1 is Onion, item 2; clicking its switch sends the change and shows a toast once
        // answered.
        row(list.listView, 1).findViewById(R.id.itemlist_active).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Onion is inactive", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.find("items", "item_id", 2).getInt("astat"));
        // The row is laid out again after the change, and a freshly opened list also shows it off,
        // so the state comes from storage.
        assertFalse(((Switch) row(list.listView, 1).findViewById(R.id.itemlist_active)).isChecked());
        manageItemActivity again = itemList();
        assertFalse(((Switch) row(again.listView, 1).findViewById(R.id.itemlist_active)).isChecked());
    }

    @Test
    public void addingAnItemOfANewProductStoresItAndTheListShowsIt() throws Exception {
        signIn(2);
        startUp();
        manageItemActivity list = itemList();
        list.findViewById(R.id.btn_additem).performClick();
        addItemActivity form = itemForm(shadowOf(list).getNextStartedActivity());

        // Choosing Other reveals the fields for a new product name and prefix.
        choose(form.productSpinner, "Other");
        assertEquals(View.VISIBLE, form.findViewById(R.id.other_organisation).getVisibility());
        assertEquals("Product Prefix*", text(form.findViewById(R.id.linear), R.id.item_prprefix_label));
        form.prnameEdit.setText("Ginger");
        form.prefixEdit.setText("GING");
        ((EditText) form.findViewById(R.id.item_name)).setText("Ginger (fresh)");
        choose(form.typeSpinner, "Vegetable");
        choose(form.categorySpinner, "Grade B");
        choose(form.unitSpinner, "Kg");
        form.addButton.performClick();
        // A successful submit starts the next screen, which marks the end of the save.
        waitFor(() -> shadowOf(form).getNextStartedActivity() != null);

        JSONObject product = server.store.find("products", "prprefix", "GING");
        assertEquals("Ginger", product.getString("pname"));
        JSONObject item = server.store.find("items", "item_name", "Ginger (fresh)");
        assertEquals(1, item.getInt("mid"));
        assertEquals(product.getInt("pid"), item.getInt("product_id"));
        // The chosen spinner entries are stored as ids: Vegetable as type 1, Grade B as category
        // 2, Kg as unit 1.
        assertEquals(1, item.getInt("item_type"));
        assertEquals(2, item.getInt("item_category"));
        assertEquals(1, item.getInt("item_munit"));
        // An item created from this form is marked as the shop's own item.
        assertEquals(1, item.getInt("is_selfitem"));
        manageItemActivity again = itemList();
        // The new item follows the shop's three existing items, at row 3.
        View added = row(again.listView, 3);
        assertEquals("Ginger (fresh)", text(added, R.id.itemlist_name));
        assertEquals(View.VISIBLE, added.findViewById(R.id.itemlist_edit).getVisibility());
    }

    @Test
    public void anItemWithoutItsNameIsNotSent() throws Exception {
        signIn(2);
        startUp();
        // An item_id extra of 0 opens the form for a new item.
        addItemActivity form = itemForm(screen(addItemActivity.class).putExtra("item_id", 0));

        choose(form.productSpinner, "Tomato");
        choose(form.typeSpinner, "Vegetable");
        choose(form.categorySpinner, "Grade A");
        choose(form.unitSpinner, "Kg");
        form.addButton.performClick();
        // Idling the main looper lets the posted snackbar appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Item Name required", snackbar(form));
        assertEquals("Item Name required", ((EditText) form.findViewById(R.id.item_name)).getError().toString());
        // The items table still has its seven seeded rows, so nothing was sent.
        assertEquals(7, server.store.table("items").length());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void editingAnOwnItemFillsTheFormAndStoresTheChange() throws Exception {
        signIn(2);
        // An own item of the shop is added before the start-up sync so the list includes it.
        server.store.table("items").put(new JSONObject("{item_id: 8, mid: 1, item_name: 'Cherry tomato', astat: 1, is_selfitem: 1,"
                + " product_id: 1, item_type: 2, item_category: 3, item_description: 'small', item_munit: 2, prefix: ''}"));
        startUp();
        manageItemActivity list = itemList();

        row(list.listView, 3).findViewById(R.id.itemlist_edit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(8, edit.getIntExtra("item_id", 0));
        addItemActivity form = itemForm(edit);

        assertEquals("Cherry tomato", ((EditText) form.findViewById(R.id.item_name)).getText().toString());
        assertEquals("Tomato", selected(form, R.id.item_productid));
        // On edit, the product spinner is preset and disabled.
        assertFalse(form.productSpinner.isEnabled());
        // The stored ids map back to labels: type 2 as Fruit, category 3 as Ungraded, unit 2 as
        // Quintal.
        assertEquals("Fruit", selected(form, R.id.item_type));
        assertEquals("Ungraded", selected(form, R.id.item_category));
        assertEquals("Quintal", selected(form, R.id.item_munit));
        assertEquals("Update", form.addButton.getText().toString());
        ((EditText) form.findViewById(R.id.item_name)).setText("Cherry tomato (red)");
        choose(form.unitSpinner, "Kg");
        form.addButton.performClick();
        waitFor(() -> shadowOf(form).getNextStartedActivity() != null);

        JSONObject item = server.store.find("items", "item_id", 8);
        assertEquals("Cherry tomato (red)", item.getString("item_name"));
        assertEquals(1, item.getInt("item_munit"));
        assertEquals(1, item.getInt("product_id"));
        // The count stays at eight, so the edit updated item 8 in place rather than adding a row.
        assertEquals(8, server.store.table("items").length());
    }

    @Test
    public void publishedPricesAreStoredForTodayAndThePreviousDaysReload() throws Exception {
        signIn(2);
        // the seed's prices, as of yesterday whatever the clock
        String yesterday = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        for (int i = 0; i < server.store.table("prices").length(); i++) {
            server.store.table("prices").getJSONObject(i).put("date", yesterday);
        }
        itemPriceActivity prices = open(itemPriceActivity.class, screen(itemPriceActivity.class));
        waitFor(() -> prices.adapter != null);
        // Row 0 is Tomato, item 1, prefilled with the previous day's minimum of 20.
        View tomato = row(prices.mList_priceitems, 0);
        assertEquals("Tomato", text(tomato, R.id.priceitem_name));
        assertEquals("20", text(tomato, R.id.priceitem_min));

        ((EditText) tomato.findViewById(R.id.priceitem_min)).setText("24");
        ((EditText) tomato.findViewById(R.id.priceitem_max)).setText("31.5");
        prices.mBtn_publishitemprice.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !prices.progress.isShowing());

        JSONObject stored = todaysPrice(server.store.table("prices"), 1);
        assertEquals("24", stored.getString("min_mprice"));
        assertEquals("31.5", stored.getString("max_mprice"));
        assertFalse(stored.getString("published").isEmpty());
        // Item 2 was not edited, yet it also gets a row for today carrying its previous minimum of
        // 30.
        assertEquals("30", todaysPrice(server.store.table("prices"), 2).getString("min_mprice"));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Prices published for " + TODAY, ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the done dialog returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(prices).getNextStartedActivity().getComponent().getClassName());

        itemPriceActivity again = open(itemPriceActivity.class, screen(itemPriceActivity.class));
        waitFor(() -> again.adapter != null);
        // Reopening shows today's stored maximum, 31.5.
        assertEquals("31.5", text(row(again.mList_priceitems, 0), R.id.priceitem_max));
        Spannable link = (Spannable) again.mText_samevalue.getText();
        // The same-value link reloads the previous day's prices into the rows, replacing today's
        // 31.5 with 28 and keeping 20.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(again.mText_samevalue);
        waitFor(() -> "28".equals(text(row(again.mList_priceitems, 0), R.id.priceitem_max)));
        assertEquals("20", text(row(again.mList_priceitems, 0), R.id.priceitem_min));
    }

    @Test
    public void aMaxBelowTheMinOrNoPricesAreNotPublished() throws Exception {
        signIn(2);
        itemPriceActivity prices = open(itemPriceActivity.class, screen(itemPriceActivity.class));
        waitFor(() -> prices.adapter != null);

        ((EditText) row(prices.mList_priceitems, 0).findViewById(R.id.priceitem_min)).setText("50");
        ((EditText) row(prices.mList_priceitems, 0).findViewById(R.id.priceitem_max)).setText("40");
        prices.mBtn_publishitemprice.performClick();
        // Validation runs synchronously on the click, so the toast is readable without waiting.
        assertEquals("Max price of Tomato Should be greater then or equal to min price", ShadowToast.getTextOfLatestToast());

        // All three rows are cleared, leaving no item with a price.
        for (int i = 0; i < 3; i++) {
            ((EditText) row(prices.mList_priceitems, i).findViewById(R.id.priceitem_min)).setText("");
            ((EditText) row(prices.mList_priceitems, i).findViewById(R.id.priceitem_max)).setText("");
        }
        prices.mBtn_publishitemprice.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Update price for atleast one item!", snackbar(prices).trim());
        // The prices table keeps its six seeded rows.
        assertEquals(6, server.store.table("prices").length());
    }

    @Test
    public void theSaleHistoryListsTheCompletedSales() throws Exception {
        signIn(1);
        startUp();
        saleHistoryActivity none = open(saleHistoryActivity.class, screen(saleHistoryActivity.class));
        // With no tokens yet, the no-data view is shown.
        waitFor(() -> none.noDataView.getVisibility() == View.VISIBLE);

        server.store.table("tokens").put(new JSONObject("{token_id: 1, token_code: 'TK0001', uid: 1, cid: 1, mid: 1, date: '05/12/2026',"
                + " time: '10:00 AM', remarks: '', status: 1, inserted_date: '2026-12-04 09:00:00', updated: '2026-12-05 11:00:00',"
                + " items: [{ctitem_id: 1, item_id: 1, item_name: 'Tomato', item_munit: 1, unit_name: 'Kg', apxqty: '12', actqty: '10', actprice: '25'}],"
                + " history: [{confirm_type: '1', confirm_date: '2026-12-05 11:00:00', confirm_remarks: ''}]}"));
        server.store.table("tokens").put(new JSONObject("{token_id: 2, token_code: 'TK0002', uid: 1, cid: 1, mid: 2, date: '06/12/2026',"
                + " time: '10:00 AM', remarks: '', status: 4, inserted_date: '2026-12-06 09:00:00', updated: '2026-12-06 09:00:00',"
                + " items: [{ctitem_id: 2, item_id: 5, item_name: 'Onion', item_munit: 2, unit_name: 'Quintal', apxqty: '3', actqty: '', actprice: ''}],"
                + " history: []}"));
        saleHistoryActivity history = open(saleHistoryActivity.class, screen(saleHistoryActivity.class));
        waitFor(() -> history.saleListView.getAdapter() != null);

        // Only the completed token 1 is listed; token 2, with status 4 and no actual quantity, is
        // left out.
        assertEquals(1, history.saleListView.getAdapter().getCount());
        assertEquals(View.GONE, history.noDataView.getVisibility());
        View sale = row(history.saleListView, 0);
        assertEquals("Tomato", text(sale, R.id.item_name));
        assertEquals("TK0001", text(sale, R.id.item_code));
        assertEquals("05/12/2026", text(sale, R.id.selling_date));
        // The row shows quantity, unit and price as 10Kg*25, and the total 10 × 25 = 250.
        assertEquals("10Kg*25", text(sale, R.id.total_weight));
        assertEquals("₹ 250", text(sale, R.id.total_amount));
        assertEquals("green traders yeshwanthpur", text(sale, R.id.branch_name));
        assertEquals("Completed", text(sale, R.id.item_status));
        assertEquals(Color.parseColor("#2E7D32"), ((ColorDrawable) sale.findViewById(R.id.item_status).getBackground()).getColor());
    }

    @Test
    public void theSaleHistoryClosesItsLoadingDialogOnAnyReplyAndShowsAStatusWithoutLabel() throws Exception {
        signIn(1);
        startUp();
        // The replies are a bare 0, an empty array and a failure object; each one must close the
        // loading dialog.
        for (String reply : new String[]{"0", "[]", "[{\"s\":false,\"m\":\"Please register first\"}]"}) {
            server.fixedReplies.put("IqZnjX4upm4L3VQZqYA2moE32j", reply);
            saleHistoryActivity history = open(saleHistoryActivity.class, screen(saleHistoryActivity.class));
            waitFor(() -> !history.progressDialog.isShowing());
        }

        // a sale whose status has no local label
        server.fixedReplies.clear();
        // Removing the local status labels for type 3 makes the row fall back to "Not Yet Added".
        db().execSQL("DELETE FROM userdefinedtypes WHERE par_typeid=3");
        server.store.table("tokens").put(new JSONObject("{token_id: 1, token_code: 'TK0001', cid: 1, mid: 1, date: '05/12/2026', status: 1,"
                + " items: [{item_id: 1, item_name: 'Tomato', unit_name: 'Kg', actqty: '10', actprice: '25'}]}"));
        saleHistoryActivity history = open(saleHistoryActivity.class, screen(saleHistoryActivity.class));
        waitFor(() -> history.saleListView.getAdapter() != null);
        assertEquals("Not Yet Added", text(row(history.saleListView, 0), R.id.item_status));
    }

    @Test
    public void offlineTheSaleHistoryShowsItsMessage() throws Exception {
        signIn(1);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        saleHistoryActivity history = open(saleHistoryActivity.class, screen(saleHistoryActivity.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(snackbar(history));
        assertTrue(snackbar(history).startsWith("You are offline."));
    }

    @Test
    public void aFailedItemSubmitLetsTheUserSendAgain() throws Exception {
        signIn(2);
        startUp();
        server.store.find("items", "item_id", 1).put("is_selfitem", 1);
        addItemActivity form = itemForm(screen(addItemActivity.class).putExtra("item_id", 1));
        // A reply of 0 to the item submit is handled as a failure; afterwards the dialog is closed
        // and the button is enabled again.
        server.fixedReplies.put("dkKiwOTQEDbslwQhhErKTSO61T_3", "0");
        form.addButton.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertFalse(form.progressDialog.isShowing());
        assertTrue(form.addButton.isEnabled());
    }

    @Test
    public void aFailedOrMalformedItemListReplyClosesTheLoadingDialog() throws Exception {
        signIn(2);
        // A reply of 0 to the list request must still close the dialog, with one toast.
        server.fixedReplies.put("dkKiwOTQEDbslwQhhErKTSO61T", "0");
        manageItemActivity failed = open(manageItemActivity.class, screen(manageItemActivity.class));
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(failed.progressDialog.isShowing());

        // This reply reports success but its item lacks every field except the id; reading it
        // fails and shows a second toast.
        server.fixedReplies.put("dkKiwOTQEDbslwQhhErKTSO61T", "[{\"s\": true, \"itemlist\": [{\"item_id\": 1}]}]");
        manageItemActivity malformed = open(manageItemActivity.class, screen(manageItemActivity.class));
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(malformed.progressDialog.isShowing());
    }

    @Test
    public void aPriceThatIsNoNumberOrAFailedPublishLeavesThePricesScreenUsable() throws Exception {
        signIn(2);
        itemPriceActivity prices = open(itemPriceActivity.class, screen(itemPriceActivity.class));
        waitFor(() -> prices.adapter != null);
        View tomato = row(prices.mList_priceitems, 0);
        ((EditText) tomato.findViewById(R.id.priceitem_min)).setText(".");
        ((EditText) tomato.findViewById(R.id.priceitem_max)).setText("30");
        prices.mBtn_publishitemprice.performClick();
        assertEquals("Invalid price of Tomato", ShadowToast.getTextOfLatestToast());

        ((EditText) tomato.findViewById(R.id.priceitem_min)).setText("24");
        // A failed publish reply must close the progress dialog and leave the publish button
        // enabled.
        server.fixedReplies.put("ubZK8DuqJq15rXAfsuzmNb0NR2_2", "0");
        prices.mBtn_publishitemprice.performClick();
        waitFor(() -> !prices.progress.isShowing());
        assertTrue(prices.mBtn_publishitemprice.isEnabled());

        // An empty-array reply also closes the dialog, and the prices table keeps its six rows.
        server.fixedReplies.put("ubZK8DuqJq15rXAfsuzmNb0NR2_2", "[]");
        prices.mBtn_publishitemprice.performClick();
        waitFor(() -> !prices.progress.isShowing());
        assertEquals(6, server.store.table("prices").length());
    }
}
