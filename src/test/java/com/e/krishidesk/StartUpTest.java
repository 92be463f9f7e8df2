package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import api.AgriDatabaseHelper;
import ss.krishidesk.R;

public class StartUpTest extends StandInTest {

    /**
     * from is a table name, optionally followed by a WHERE clause, as the tests below pass it.
     */
    private static int count(String from) {
        return new AgriDatabaseHelper(RuntimeEnvironment.getApplication()).countRows(db(), from);
    }

    @Test
    public void withoutNetworkTheSplashScreenAsksToConnect() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline before the splash screen's setup runs,
        // so the connect panel replaces the logo.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.internet_connection).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.sc_logo).getVisibility());
    }

    @Test
    public void aGuestGetsTheSeedAndTheHomePage() throws Exception {
        Intent next = startUp();

        assertEquals(homePageActivity.class.getName(), next.getComponent().getClassName());
        // These counts are what the seed file syncs into the local tables for a guest.
        assertEquals(4, count("merchants"));
        assertEquals(10, count("territorydetails"));
        assertEquals(1, count("merchantmeta WHERE rel_fieldid=3 AND rel_propid=5 AND prop_value='malnad areca mandi'"));
        assertEquals(1, count("configurations WHERE masterdata_flag='1'"));
    }

    @Test
    public void aStoredMerchantUserGetsThePriceBoard() throws Exception {
        signIn(2);

        Intent next = startUp();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aMerchantRowMissingAFieldLeavesNoTransactionOpen() throws Exception {
        // The server answers the request under this key with one merchant row that holds only mid.
        server.fixedReplies.put("aAHjg82ls4ixzw7oGm4GN2vukc", "[{\"s\":true,\"merchant\":[{\"mid\":9}]}]");

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The progress bar going invisible marks the end of the sync attempt; the database must
        // then be out of its transaction and the error toast shown.
        waitFor(() -> splash.progressBar.getVisibility() == View.INVISIBLE);

        assertFalse(splash.database.inTransaction());
        assertEquals("something went wrong try again..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOldVersionShowsTheUpdatePanelAndGoesNoFurther() throws Exception {
        // Raising min_version in the server's data to 2 is what marks this app as too old here.
        server.store.data.put("min_version", 2);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.update).getVisibility() == View.VISIBLE);

        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // No merchants are stored, so the sync stops before the seed data arrives.
        assertEquals(0, count("merchants"));
        splash.findViewById(R.id.btn_update).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        // The update button starts an intent whose data ends with the app's package id.
        assertTrue(store.getData().toString().endsWith("id=ss.krishidesk"));
    }
}
