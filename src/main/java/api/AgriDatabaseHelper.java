/*
 * Creates and maintains the local SQLite database "erp_agri" through SQLiteOpenHelper, and offers
 * small lookups over its reference tables. onCreate builds nine tables only where they are absent,
 * so it can also be rerun after an upgrade. onUpgrade drops the reference tables, rebuilds the
 * users table while keeping its active row, and then reruns onCreate to restore the rest. Each
 * lookup takes a database the caller has already opened, runs one query, and returns the value
 * from the last matching row, or 0 or "" when nothing matches.
 */
package api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AgriDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to the superclass as the schema version; when the version stored in the file differs,
     * SQLiteOpenHelper calls onUpgrade, so raising this number triggers the rebuild.
     */
    public static final int databseVersion = 16;
    /**
     * Holds the helper that getInstance creates on first use; being public and non-final, other
     * code can also read or replace it directly.
     */
    public static AgriDatabaseHelper instance;

    // method to prevent memory leak while handling static instances inside a class
    public static AgriDatabaseHelper getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing helper whatever
        // context they pass.
        if(instance==null)
            instance = new AgriDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    public AgriDatabaseHelper(Context context)
    {
        // A null cursor factory selects the default cursors; the file name must match the one
        // UserSyncManager opens with openOrCreateDatabase, since both read the same tables.
        super(context, "erp_agri", null, databseVersion);
        Log.d("g", "DatabaseHandler constructor called\n");
    }

    /**
     * The argument is appended straight after FROM, so it carries the table name plus any WHERE
     * clause; for example "users WHERE status=1" runs "SELECT Count() as c FROM users WHERE
     * status=1".
     */
    public int countRows(SQLiteDatabase db,String condition)
    {
        String countQuery = "SELECT Count() as c FROM "+condition;
        int realcount=0;
        Cursor mcursor = db.rawQuery(countQuery, null);
        // An aggregate query always yields one row, so the result is 0 only when the count is 0.
        if(mcursor.moveToFirst()) {
            realcount = mcursor.getInt(mcursor.getColumnIndex("c"));
        }
        mcursor.close();
        return realcount;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // This runs on first creation and again at the end of every onUpgrade, so each statement
        // uses IF NOT EXISTS to leave existing tables and their rows untouched.
        Log.d("l", "onCreate called\n");

        // The INSERT in upgradeTables fills this table by position, so its 20-column order must
        // stay in step with that statement's values.
        db.execSQL("CREATE TABLE IF NOT EXISTS users"+
                "(userid INTEGER, username VARCHAR, password VARCHAR, usertype INTEGER, displayname VARCHAR,  apikey" +
                " VARCHAR, mobpin VARCHAR, status TINYINT,activation_code VARCHAR, mobile_no VARCHAR, remember TINYINT, " +
                "sync TINYINT, lastsync VARCHAR,  hskey VARCHAR, activation_status TINYINT, " +
                "bg_gender VARCHAR,customer_id INTEGER,merchant_id INTEGER,def_merchant_id INTEGER,pincode INTEGER)" );

        db.execSQL("CREATE TABLE IF NOT EXISTS userdefinedtypes" +
                "(udt_id INTEGER, udt_desc VARCHAR, udt_desc_kn VARCHAR, udt_code VARCHAR, par_typeid INTEGER, rel_typeid INTEGER, udt_order INTEGER);" );

        db.execSQL("CREATE TABLE IF NOT EXISTS updatedinfo(is_updated TINYINT, usercode VARCHAR, updated_on VARCHAR)");

        // UserSyncManager reads masterdata_flag from the first row of this table; a new row gets 0
        // when no value is given.
        db.execSQL("CREATE TABLE IF NOT EXISTS configurations"+
                "(masterdata_flag VARCHAR default 0,lastsync VARCHAR,state VARCHAR,district VARCHAR,taluk VARCHAR,pincode VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS territorydetails"+
                "(ter_id INTEGER,ter_typeid INTEGER,parent_terid INTEGER,ter_name VARCHAR,ter_code VARCHAR,ph_code VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS generalconfigurations1"+
                "(uuid VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS userinteractions"+
                "(userid INTEGER,rel_fieldid INTEGER,type INTEGER,view_date VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS merchants"+
                "(merchant_id INTEGER, merchant_category INTEGER, merchant_code VARCHAR, org_id INTEGER," +
                " merchant_state INTEGER, merchant_district INTEGER,merchant_taluk INTEGER," +
                "merchant_pincode VARCHAR,merchant_status INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS merchantmeta "+
                "(meta_id INTEGER, rel_fieldid INTEGER, rel_propid INTEGER, prop_value VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS measurementunits "+
                "(id INTEGER, unit_name VARCHAR, unit_type INTEGER, unit_symbol VARCHAR, unit_alias VARCHAR," +
                " dec_position INTEGER, conversion_value VARCHAR, std_unit INTEGER, parent_id INTEGER)");
    }


    /**
     * Drops the five reference tables on every call and then applies the branch chosen by version;
     * the dropped tables come back only when onCreate runs afterwards, which onUpgrade does.
     */
    public void upgradeTables(SQLiteDatabase db, int version) {

        db.execSQL("DROP table IF EXISTS configurations");

        db.execSQL("DROP table IF EXISTS userdefinedtypes");

        db.execSQL("DROP table IF EXISTS merchants");

        db.execSQL("DROP table IF EXISTS merchantmeta");

        db.execSQL("DROP table IF EXISTS territorydetails");

        // A version other than 1, 2 or 3 performs only the drops above.
        switch (version)
        {
            case 1:
                // Keeps the users but clears their sync markers.
                db.execSQL("UPDATE users SET sync=0, lastsync=0");
                break;
            case 2:
                // Removes the user and update tables outright; onCreate then recreates them empty,
                // so the stored login is lost.
                db.execSQL("DROP table IF EXISTS users");
                db.execSQL("DROP table IF EXISTS updatedinfo");
                break;
            case 3:

                // Keep the active user across the recreated users table
                Cursor mcursor = db.rawQuery("SELECT * FROM users where status=1", null);
                // These defaults are what gets written back when a column is absent from the old
                // table.
                int userId=0,userType=0,bgProfId=0,customerId=0,merchantId=0,defMerchantId=0,pincode=0;
                boolean moveToFirst = mcursor.moveToFirst();
                String username="",password="",displayName="",apiKey="",mobPin="",activationCode="",mobileNo="",hsKey="",bgGender="";
                int status=0,remember=0,sync=0,activation_status=0;
                String lastsync="";
                // Only the first row with status=1 is carried over; every other user row is lost
                // when the table is dropped below.
                if(moveToFirst)
                {
                    // Each read checks getColumnIndex against -1 first, so an older table without
                    // that column yields the default instead of failing.
                    userId = mcursor.getColumnIndex("userid")!=-1?mcursor.getInt(mcursor.getColumnIndex("userid")):0;
                    username = mcursor.getColumnIndex("username")!=-1?mcursor.getString(mcursor.getColumnIndex("username")):"";
                    password = mcursor.getColumnIndex("password")!=-1?mcursor.getString(mcursor.getColumnIndex("password")):"";
                    userType = mcursor.getColumnIndex("usertype")!=-1?mcursor.getInt(mcursor.getColumnIndex("usertype")):0;
                    displayName = mcursor.getColumnIndex("displayname")!=-1?mcursor.getString(mcursor.getColumnIndex("displayname")):"";
                    apiKey = mcursor.getColumnIndex("apikey")!=-1?mcursor.getString(mcursor.getColumnIndex("apikey")):"";
                    mobPin = mcursor.getColumnIndex("mobpin")!=-1?mcursor.getString(mcursor.getColumnIndex("mobpin")):"";
                    status = mcursor.getColumnIndex("status")!=-1?mcursor.getInt(mcursor.getColumnIndex("status")):0;
                    bgProfId = mcursor.getColumnIndex("bg_profileid")!=-1?mcursor.getInt(mcursor.getColumnIndex("bg_profileid")):0;
                    activationCode = mcursor.getColumnIndex("activation_code")!=-1?mcursor.getString(mcursor.getColumnIndex("activation_code")):"";
                    mobileNo = mcursor.getColumnIndex("mobile_no")!=-1?mcursor.getString(mcursor.getColumnIndex("mobile_no")):"";
                    remember = mcursor.getColumnIndex("remember")!=-1?mcursor.getInt(mcursor.getColumnIndex("remember")):0;
                    sync = mcursor.getColumnIndex("sync")!=-1?mcursor.getInt(mcursor.getColumnIndex("sync")):0;
                    // The column name "lastsync " carries a space, so it never matches a column
                    // and always falls back to "" (lastsync is reset to '0' below anyway).
                    lastsync = mcursor.getColumnIndex("lastsync ")!=-1?mcursor.getString(mcursor.getColumnIndex("lastsync ")):"";
                    hsKey = mcursor.getColumnIndex("hskey")!=-1?mcursor.getString(mcursor.getColumnIndex("hskey")):"";
                    activation_status = mcursor.getColumnIndex("activation_status")!=-1?mcursor.getInt(mcursor.getColumnIndex("activation_status")):0;
                    bgGender = mcursor.getColumnIndex("bg_gender")!=-1?mcursor.getString(mcursor.getColumnIndex("bg_gender")):"";
                    customerId = mcursor.getColumnIndex("customer_id")!=-1?mcursor.getInt(mcursor.getColumnIndex("customer_id")):0;
                    merchantId = mcursor.getColumnIndex("merchant_id")!=-1?mcursor.getInt(mcursor.getColumnIndex("merchant_id")):0;
                    defMerchantId = mcursor.getColumnIndex("def_merchant_id")!=-1?mcursor.getInt(mcursor.getColumnIndex("def_merchant_id")):0;
                    pincode = mcursor.getColumnIndex("pincode")!=-1?mcursor.getInt(mcursor.getColumnIndex("pincode")):0;
                }

                // The cursor is closed before its table is dropped.
                mcursor.close();
                db.execSQL("DROP table IF EXISTS users");

                db.execSQL("CREATE TABLE IF NOT EXISTS users"+
                        "(userid INTEGER, username VARCHAR, password VARCHAR, usertype INTEGER, displayname VARCHAR,  apikey" +
                        " VARCHAR, mobpin VARCHAR, status TINYINT,activation_code VARCHAR, mobile_no VARCHAR, remember TINYINT, " +
                        "sync TINYINT, lastsync VARCHAR,  hskey VARCHAR, activation_status TINYINT, " +
                        "bg_gender VARCHAR,customer_id INTEGER,merchant_id INTEGER,def_merchant_id INTEGER,pincode INTEGER)" );

                // A userid of 0 stands for no active row, and the new table is left empty.
                if(userId!=0) {
                    // Positions 8, 11, 12 and 13 are fixed literals: status becomes 1, remember
                    // and sync become 0, and lastsync becomes '0'. The other 16 placeholders take
                    // the values below in column order.
                    String query =  "INSERT INTO users VALUES(?,?,?,?,?,?,?, 1,?,?,0,0,'0', ?, ?,?,?,?,?,?);";
                    db.execSQL(query, new Object[]{userId, username, password, userType, displayName, apiKey, mobPin,
                            activationCode, mobileNo, hsKey, activation_status, bgGender,
                            customerId, merchantId, defMerchantId, pincode});
                }

                break;
                 }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        Log.d("m", "onUpgrade called\n");

        if(oldVersion!=newVersion){
            // Any version change passes 3 whatever oldVersion was, so each upgrade keeps the
            // active user and resets its sync fields.
            upgradeTables(sqLiteDatabase, 3);
        }
        // This recreates the five tables dropped in upgradeTables; users already exists from case
        // 3 and is skipped.
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns the id of the last unit row whose unit_name equals the argument, or 0 when none
     * matches; for example, a name with no row gives 0.
     */
    public Integer getUnitId(SQLiteDatabase db, String unit) {
        Integer index = 0;
        String selectQuery = "SELECT id  FROM measurementunits where unit_name=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(unit)});
        if (cursor.getCount() != 0)
            while (cursor.moveToNext()) {
                index = cursor.getInt(0);
            }
        cursor.close();
        return index;
    }

    public String getTerritoryName(SQLiteDatabase db, String terId, int typeId) {
        String ter_name = "";
        // The type id is concatenated as an integer, and the territory id is bound as a parameter.
        String selectQuery = "SELECT ter_name FROM territorydetails where ter_typeid=" + typeId + " and ter_id=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(terId)});
        if (cursor.getCount() != 0)
            while (cursor.moveToNext()) {
                ter_name = cursor.getString(0);
            }
        cursor.close();
        return ter_name;
    }


    /**
     * Reverse of getTerritoryName: finds the id of the last territory with this name and type, or
     * 0 when none matches.
     */
    public Integer getTerritoryId(SQLiteDatabase db, String terName, int typeId) {
        Integer ter_id = 0;
        // Quoting the type id makes it a text value; SQLite applies the column's integer affinity
        // to it, so '3' still matches a stored 3.
        String selectQuery = "SELECT ter_id  FROM territorydetails where ter_name=? and ter_typeid='" + typeId + "'";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(terName)});

        if (cursor.getCount() != 0)
            while (cursor.moveToNext()) {
                ter_id = cursor.getInt(0);
            }
        cursor.close();
        return ter_id;
    }

    public Integer getUserDefinedTypeId(SQLiteDatabase db, String typeDescr,int typeId) {
        Integer rel_typeid = 0;

        // Single quotes in the description are doubled so the literal stays well formed; for
        // example, Farmer's becomes 'Farmer''s'.
        String selectString = "SELECT rel_typeid FROM userdefinedtypes where par_typeid=" + typeId + " and udt_desc='" + typeDescr.replace("'", "''") + "'";

        Cursor cursor = db.rawQuery(selectString, null);

        while (cursor.moveToNext()) {
            rel_typeid = cursor.getInt(0);
        }
        cursor.close();
        // "Any" maps to 999 even when a row matched, and this replaces the value from the query.
        if("Any".equals(typeDescr))
        {
            rel_typeid = 999;
        }
        return rel_typeid;
    }

    public String getUserDefinedTypeName(SQLiteDatabase db, String typeId,int par_id) {
        String udt_desc= "";
        String selectQuery = "SELECT udt_desc FROM userdefinedtypes where par_typeid="+par_id+" and rel_typeid=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(typeId)});
        if(cursor.getCount()!=0)
            while (cursor.moveToNext()) {
                udt_desc = cursor.getString(0);
            }
        cursor.close();

        // Mirrors getUserDefinedTypeId: the id string "999" always yields "Any", whatever the
        // table holds.
        if("999".equals(typeId))
        {
            udt_desc = "Any";
        }
       return udt_desc;
    }

}
