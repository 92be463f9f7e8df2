/*
 * Exercises the background sync end to end against the test server's store, by both the alarm path
 * and the connectivity broadcast. The helpers make the system report that the app was left, fire
 * the scheduled alarm and drain the main looper, and read a notification's title, text and tap
 * target from Robolectric's shadows. The first test shows the alarm only copies the database while
 * the app is in front, then, once the app is in the background, posts the update, price and token
 * notifications for a customer. The second shows that a merchant user's first poll posts nothing
 * and a later poll reports only tokens for that user's merchant.
 */
package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Collections;

import standin.Store;

public class BackgroundSyncTest extends StandInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's record of posted notifications, read by id in the assertions.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** What the system reports once the user has left the app: its process is no longer in the foreground. */
    private void leaveTheApp() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.pkgList = new String[]{app.getPackageName()};
        // IMPORTANCE_CACHED places the process out of the foreground for any check of the running
        // processes.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Fires the alarm the splash screen scheduled, as the alarm manager does. */
    private void fireTheAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Fails the test if the next scheduled alarm targets any component other than
        // alarmReceiver.
        assertEquals(alarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        // The receiver runs on the main looper, so its results exist only after the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The last intent a notification's tap starts. */
    private static Intent target(Notification n) {
        // A notification's PendingIntent may hold a stack of intents; the last one is the one
        // started on tap.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private File[] copies() {
        // Copies are named db_ followed by fourteen digits; a missing folder makes listFiles
        // return null, which counts as no copies.
        File[] files = new File(app.getFilesDir(), "Krishidesk").listFiles((dir, name) -> name.matches("db_\\d{14}\\.db"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void theAlarmCopiesTheDatabaseAndInTheBackgroundPostsTheCustomersNews() throws Exception {
        signIn(1);
        startUp();

        // While the app is on screen the alarm only makes the copy.
        fireTheAlarm();
        // Exactly one copy after one alarm while the app is in front, and it holds user 1 as the
        // active (status 1) row.
        assertEquals(1, copies().length);
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(copies()[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor users = copy.rawQuery("SELECT userid FROM users WHERE status=1", null)) {
            assertTrue(users.moveToFirst());
            assertEquals(1, users.getInt(0));
        }
        copy.close();
        // No poll reached the server: in the foreground the alarm stops after making the copy.
        assertEquals(0, server.store.table("polls").length());

        // News for Asha: a newer app, new prices from her default merchant (1) and none from
        // merchant 3, and her token that merchant 1 accepted.
        synchronized (server.store) {
            // A higher latest_version is what the update notification under id 10 reports.
            server.store.data.put("latest_version", 2);
            server.store.table("prices").put(new JSONObject().put("mid", 1).put("item_id", 1).put("date", "02/12/2026")
                    .put("min_mprice", "21").put("max_mprice", "29").put("is_trading", 1).put("mprice_var", 1).put("published", Store.now()));
            server.store.table("prices").put(new JSONObject().put("mid", 3).put("item_id", 7).put("date", "02/12/2026")
                    .put("min_mprice", "40").put("max_mprice", "45").put("is_trading", 1).put("mprice_var", 1).put("published", Store.now()));
            server.store.table("tokens").put(new JSONObject().put("token_id", 1).put("token_code", "TK0001").put("uid", 1).put("cid", 1)
                    .put("mid", 1).put("date", "03/12/2026").put("time", "10:00 - 11:00").put("remarks", "").put("status", 2)
                    .put("inserted_date", Store.now()).put("updated", Store.now()).put("items", new JSONArray()).put("history", new JSONArray()));
        }
        leaveTheApp();
        fireTheAlarm();
        // The sync runs off the main thread, so the test waits until all three notifications are
        // posted.
        waitFor(() -> notifications.size() == 3);

        // At least one copy, since the second alarm may add another.
        assertTrue(copies().length >= 1);
        Notification update = notifications.getNotification(10);
        assertEquals("Update available", title(update));
        assertEquals("2", update.getChannelId());
        assertEquals(Intent.ACTION_VIEW, target(update).getAction());
        assertEquals("market://details?id=ss.krishidesk", target(update).getDataString());

        Notification prices = notifications.getNotification(0);
        assertEquals("New prices", title(prices));
        // Only the default merchant's one new price is counted; merchant 3's row is left out.
        assertEquals("green traders yeshwanthpur (1 item)", text(prices));
        assertEquals(SplashScreenActivity.class.getName(), target(prices).getComponent().getClassName());
        // Types 2 and 3 share one PendingIntent (request code 0, same component), so the later
        // one's extra shows here too; the splash screen reads the key and drops the value.
        assertTrue(target(prices).hasExtra("notification"));

        Notification token = notifications.getNotification(999);
        assertEquals("Token update", title(token));
        // Token status 2 shows as Accepted in the notification text.
        assertEquals("TK0001: Accepted", text(token));
        assertEquals("2", token.getChannelId());
        assertEquals(SplashScreenActivity.class.getName(), target(token).getComponent().getClassName());
        assertEquals(1, target(token).getIntExtra("notification", 0));
        // The poll recorded for user 1 confirms that the background run reached the server.
        assertNotNull(server.store.find("polls", "uid", 1));
    }

    @Test
    public void theConnectivityBroadcastPostsTheMerchantsNewTokensAndASyncWithoutNewsPostsNone() throws Exception {
        signIn(2);
        startUp();

        // Nothing new for Ravi on his first poll: no notification.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The store gains its polls table once the first poll is recorded, so the first sync has
        // finished.
        waitFor(() -> server.store.data.has("polls"));

        // A second later (the stamps count whole seconds) a customer books a token with Ravi's
        // merchant (1) and another with merchant 2.
        Thread.sleep(1100);
        synchronized (server.store) {
            server.store.table("tokens").put(new JSONObject().put("token_id", 1).put("token_code", "TK0001").put("uid", 1).put("cid", 1)
                    .put("mid", 1).put("date", "03/12/2026").put("time", "10:00 - 11:00").put("remarks", "").put("status", 4)
                    .put("inserted_date", Store.now()).put("updated", Store.now())
                    .put("items", new JSONArray()).put("history", new JSONArray()));
            server.store.table("tokens").put(new JSONObject().put("token_id", 2).put("token_code", "TK0002").put("uid", 1).put("cid", 1)
                    .put("mid", 2).put("date", "03/12/2026").put("time", "10:00 - 11:00").put("remarks", "").put("status", 4)
                    .put("inserted_date", Store.now()).put("updated", Store.now())
                    .put("items", new JSONArray()).put("history", new JSONArray()));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The syncs run one after the other, so once the second has posted, the first is done.
        waitFor(() -> notifications.size() > 0);

        // Exactly one notification: merchant 2's token is not reported to this user, and no update
        // notification appears.
        assertEquals(1, notifications.size());
        Notification token = notifications.getNotification(999);
        assertEquals("New token requests", title(token));
        // Only TK0001, booked with merchant 1, counts as new.
        assertEquals("1 new: TK0001", text(token));
        assertEquals(SplashScreenActivity.class.getName(), target(token).getComponent().getClassName());
        assertNull(notifications.getNotification(10));
    }
}
