/*
 * Keeps a list of package names in the WhiteList table of an SQLite database named "Clean", one
 * row per inserted name, each with an auto-incremented id. insertApp and deleteApp write rows, and
 * getAllWhiteListApps reads every row. isIn asks searchAppInWhiteList for substring matches and
 * then keeps only exact ones. SQLiteOpenHelper calls onCreate the first time the database is
 * opened, and onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package com.soltanor.cleaner.system.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.soltanor.cleaner.system.Object.WhiteListApp;

import java.util.ArrayList;
import java.util.List;

public class WhiteListDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on the next open, which drops the table and with it every
     * stored package name.
     */
    private static final int DATABASE_VERSION = 1;

    public WhiteListDatabaseHelper(Context context) {
        super(context, "Clean", null, DATABASE_VERSION);
        //2nd argument is the name of the database
        //3rd arg is an optional cursor factory
        //4th argument is an integer to specify the version of the database schema
    }

    public void deleteApp(WhiteListApp app) {
        Log.i("SQLite", "MyDatabaseHelper.deleteApp ... " + app.getPackageName());

        SQLiteDatabase db = this.getWritableDatabase();

        // Nothing in the schema makes names unique, so every row holding this name is removed, not
        // just one.
        db.delete("WhiteList", "App_Package_Name = ?",
                new String[]{String.valueOf(app.getPackageName())});
        db.close();
    }

    public List<WhiteListApp> getAllWhiteListApps() {
        Log.i("SQLite", "MyDatabaseHelper.getAllTasks ... ");

        List<WhiteListApp> whiteListApps = new ArrayList<>();
        String selectQuery = "SELECT  * FROM WhiteList";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                WhiteListApp whiteListApp = new WhiteListApp();
                // Column 0 is App_Id and column 1 is App_Package_Name, the order onCreate declares
                // and SELECT * keeps; the integer id is read back as text and parsed.
                whiteListApp.setId(Integer.parseInt(cursor.getString(0)));
                whiteListApp.setPackageName(cursor.getString(1));
                whiteListApps.add(whiteListApp);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return whiteListApps;
    }

    public void insertApp(WhiteListApp whiteListApp) {
        Log.i("SQLite", "MyDatabaseHelper.addWhiteList ... " + whiteListApp.getPackageName());

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Only the name is put, and SQLite fills App_Id. Inserting a name that is already stored
        // adds a second row, since nothing checks for it first.
        values.put("App_Package_Name", whiteListApp.getPackageName());

        // insert row
        db.insert("WhiteList", null, values);
        db.close();
    }

    /**
     * searchAppInWhiteList matches by substring, so only a stored name equal to packageName counts.
     */
    public boolean isIn(String packageName) {
        List<WhiteListApp> appList = this.searchAppInWhiteList(packageName);
        for (WhiteListApp app : appList) {
            // For example, searching "com.foo" also returns a stored "com.foo.bar". Because
            // SQLite's LIKE ignores ASCII case, it returns a stored "Com.Foo" too. The equals
            // check drops both.
            if (app.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("SQLite", "MyDatabaseHelper.onCreate ... ");
        String CREATE_APPS_TABLE = "CREATE TABLE WhiteList("
                + "App_Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "App_Package_Name TEXT NOT NULL" + ")";
        db.execSQL(CREATE_APPS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("SQLite", "MyDatabaseHelper.onUpgrade ... ");
        // Drops the table with all its rows before rebuilding it empty, so stored entries do not
        // survive a version change.
        db.execSQL("DROP TABLE IF EXISTS WhiteList");
        // Create tables again
        onCreate(db);
    }

    public List<WhiteListApp> searchAppInWhiteList(String packageName) {
        Log.i("SQLite", "MyDatabaseHelper.searchTasks ... ");

        List<WhiteListApp> whiteListApps = new ArrayList<>();

        String selectQuery = "SELECT  * FROM WhiteList WHERE App_Package_Name LIKE ?";

        SQLiteDatabase db = this.getWritableDatabase();
        // The % on both sides lets LIKE match anywhere in the stored name; a % or _ inside
        // packageName also acts as a wildcard.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + packageName + "%"});

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WhiteListApp whiteListApp = new WhiteListApp();
            whiteListApp.setId(Integer.parseInt(cursor.getString(0)));
            whiteListApp.setPackageName(cursor.getString(1));
            whiteListApps.add(whiteListApp);
            cursor.moveToNext();
        }
        cursor.close();
        return whiteListApps;
    }

}
