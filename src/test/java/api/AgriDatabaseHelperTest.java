/*
 * Checks that upgrading the local database from version 15 to 16 keeps only the active user row,
 * with its key fields intact, and empties the merchants and territorydetails tables. Robolectric
 * supplies an application context and SQLite, so the helper creates the current schema, the test
 * seeds rows, and onUpgrade is then called directly on that same database.
 */
package api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgriDatabaseHelperTest {

    @Test
    public void upgradeKeepsTheActiveUserAndEmptiesTheMasterData() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new AgriDatabaseHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO users (userid, usertype, apikey, status, merchant_id, bg_gender) VALUES (7, 2, 'key', 1, 3, 'F')");
        // An inactive user (status 0), which the upgrade must drop.
        db.execSQL("INSERT INTO users (userid, usertype, status) VALUES (8, 1, 0)");
        db.execSQL("INSERT INTO merchants (merchant_id, merchant_code) VALUES (3, 'M3')");
        db.execSQL("INSERT INTO territorydetails (ter_id, ter_typeid, ter_name) VALUES (1, 2, 'Karnataka')");

        new AgriDatabaseHelper(context).onUpgrade(db, 15, 16);

        assertEquals(1, count(db, "users"));
        assertEquals(1, count(db, "users WHERE userid=7 AND usertype=2 AND apikey='key' AND merchant_id=3 AND status=1 AND bg_gender='F'"));
        assertEquals(0, count(db, "merchants"));
        assertEquals(0, count(db, "territorydetails"));
        db.close();
    }

    /**
     * countRows takes the text after FROM, so a WHERE clause can ride along, as in the second
     * users check.
     */
    private static int count(SQLiteDatabase db, String from) {
        return new AgriDatabaseHelper(RuntimeEnvironment.getApplication()).countRows(db, from);
    }
}
