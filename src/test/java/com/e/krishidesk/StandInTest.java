package com.e.krishidesk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.AgriDatabaseHelper;
import standin.StandInServer;

/** Starts a fresh stand-in server for each test, points the app at it, and drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Material's snackbar queue is a process-wide singleton: a snackbar an earlier test left
        // showing would hold back this test's snackbars.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // Each test starts from the seed file, so rows a test adds or changes are gone in the next
        // one.
        server = StandInServer.start(0, "stubs/server/seed.json");
        // Must be set before any activity starts, since it is what points the app at this server.
        System.setProperty("krishidesk.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that nothing after this test reaches a server that has stopped.
        System.clearProperty("krishidesk.server");
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The ten seconds are wall-clock time, not looper time, so background replies have real
        // time to arrive.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every task already posted to the main looper, so reply callbacks land before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Gives background threads time to post their results before the next idle.
            Thread.sleep(20);
        }
        // Fails rather than returning, so a test never carries on past a condition that never
        // held.
        assertTrue("timed out", false);
    }

    protected static SQLiteDatabase db() {
        // Same database name the app opens; if the app has not created it yet, this opens an empty
        // one.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
    }

    /** Starts the splash screen, lets its start-up sync run and returns the screen it opens next. */
    protected static Intent startUp() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda keep the intent it consumes.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it has to be kept on the
        // first non-null call.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Stores the seed's user with that id as the signed-in user, as registration does. */
    protected void signIn(int userId) throws Exception {
        org.json.JSONObject user = server.store.find("users", "uid", userId);
        // The mid fills both merchant_id and def_merchant_id, and status is always stored as 1.
        new AgriDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("INSERT INTO users (userid, usertype, displayname, apikey, mobpin, status, mobile_no, hskey, customer_id, merchant_id, def_merchant_id)"
                        + " VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?)",
                new Object[]{userId, user.getInt("usertype"), user.getString("name"), user.getString("apikey"), user.getString("mobpin"),
                        user.getString("mobile"), user.getString("hsk"), user.getInt("cid"), user.getInt("mid"), user.getInt("mid")});
        // commit rather than apply, so the user type is written before the next screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("propsdetails", Context.MODE_PRIVATE).edit()
                .putInt("user_type", user.getInt("usertype")).commit();
    }

    /** The first column of the query's first row in the app's database, or null. */
    protected static String query(String sql) {
        try (Cursor cursor = db().rawQuery(sql, null)) {
            // Returns null both for no rows and for a NULL in the first column.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The text of the newest snackbar the screen shows (an older one may still be leaving), or null. */
    protected static String snackbar(Activity activity) {
        List<View> found = views(activity.getWindow().getDecorView(), v -> v.getId() == com.google.android.material.R.id.snackbar_text);
        // The last match in layout order is the newest snackbar.
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    /** The views under root that match, in layout order. */
    protected static List<View> views(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) {
            found.add(root);
        }
        // Depth-first and parent first; a view that is not a ViewGroup adds only itself.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), match));
        }
        return found;
    }

    /** Selects the spinner's row with that text and lets its listener run. */
    protected static void choose(Spinner spinner, String item) throws InterruptedException {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Rows must equal the text exactly; if nothing matches, the AssertionError below is
            // thrown.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // The selection listener runs from the looper, not inside setSelection.
                waitFor(() -> item.equals(spinner.getSelectedItem()));
                return;
            }
        }
        throw new AssertionError("no " + item + " in the list");
    }

    /** The activity an intent names, created and resumed. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
