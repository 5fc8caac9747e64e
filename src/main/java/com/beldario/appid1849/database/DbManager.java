/*
 * Base SQLiteOpenHelper for the table classes: a subclass names its table and create statement,
 * and each helper here runs against that one table through the handle kept in db. The constructors
 * open the writable database at once, so onCreate or onUpgrade runs during construction and db is
 * ready afterwards. Tables in user_db.sqlite use the plain Context constructor with an explicit
 * version, while the others go through DbContext at version 1. closeDatabase clears db and
 * initDatabase reopens it, and most helpers read db without a null check.
 */
package com.beldario.appid1849.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {
    static final int MY_DB_VER = 1;

    String LOG_TAG = "DbManager";
    /**
     * Shared open handle, set by the constructors and initDatabase and set to null by
     * closeDatabase.
     */
    SQLiteDatabase db = null;
    String dbName = "";
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();

    private Context context;

    public abstract String getTableName();

    /**
     * getWritableDatabase creates or upgrades the file here, and several table classes share
     * user_db.sqlite, so onCreate, which runs only on a new file, builds just the table of the
     * first class to be constructed; tables of the other classes come from createTableIfNotExists
     * or isTableExists.
     */
    public DbManager(Context context, String dbName, int dbVersion) {
        super(context, dbName, null, dbVersion);
        this.dbName = dbName;
        Log.d(LOG_TAG, "constructor called");
        this.context = context;
        db = this.getWritableDatabase();
    }

    public DbManager(DbContext context, String dbName, int dbVersion) {
        // A file that isn't there opens as an empty database in memory, so no empty file is left
        // where the installed database is looked for.
        super(context, context.getDatabasePath(dbName).isFile() ? dbName : null, null, dbVersion);
        this.dbName = dbName;
        Log.d(LOG_TAG, "constructor called");
        this.context = context;
        // For the in-memory case the helper still calls onCreate, which creates nothing unless
        // dbName is user_db.sqlite.
        db =  this.getWritableDatabase();
    }

    public DbManager(DbContext context, String dbName) {
        this(context, dbName, MY_DB_VER);
    }

    /**
     * Creates this subclass's table only in user_db.sqlite and does nothing for any other name.
     * Besides the helper, isTableExists and createTableIfNotExists call it directly with the held
     * handle.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (dbName.equals("user_db.sqlite")) {
            db.execSQL(getCreateTable());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
        // Only the step from version 4 exists: a file stored at 4 and opened at 5 gets app_id
        // added to markers, while a file stored at 3 matches no case and keeps its columns, though
        // the helper still records the new version.
        if (dbName.equals("user_db.sqlite")) {
            switch (oldVersion) {
                case 4:
                    Log.d(LOG_TAG, "Alter table call");
                    db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
                    break;
            }
        }
    }

    public void initDatabase() {
        if (db == null) {
            db = getWritableDatabase();
        }
    }

    /**
     * After this, the helpers that use db without a check throw a NullPointerException until
     * initDatabase runs.
     */
    public void closeDatabase() {
        if (db != null) {
            Log.d(LOG_TAG, "Закрыли DB");
            db.close();
            db = null;
        }
    }

    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    public abstract String getCreateTable();

    /**
     * Returns the new row id, or -1 when db.insert reports failure or an exception is caught and
     * logged. nullColumnHack names a column to fill with NULL when cv is empty, since an INSERT
     * needs at least one column.
     */
    public long insert(ContentValues cv, String nullColumnHack) {
        readLock.lock();
        try {
            return db.insert(getTableName(), nullColumnHack, cv);
        } catch (SQLiteException e) {
            Log.d(LOG_TAG, "SQLiteException= " + e.toString());
        } catch (Exception e) {
            Log.d(LOG_TAG, "1 Exception= " + e.toString());
        } finally {
            readLock.unlock();
        }
        return -1;
    }

    public long insert(ContentValues cv) {
        return insert(cv, null);
    }

    /**
     * Runs the create statement without looking for the table first and returns false only when no
     * handle is open. If the table already exists, SQLite raises an error that reaches the caller.
     */
    public boolean createTable() {
        if (db == null) {
            Log.d(LOG_TAG, "DB IS NULL!!!!");
            return false;
        }
        db.execSQL(getCreateTable());
        return true;
    }

    /**
     * Looks the name up in sqlite_master. When it is missing, onCreate runs as a side effect and
     * false is still returned, so in user_db.sqlite a second call returns true once the create
     * succeeded.
     */
    public boolean isTableExists() {
        if (db == null) {
            return false;
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        onCreate(db);
        return false;
    }

    private boolean isTableExistsWithoutCreating(SQLiteDatabase db) {
        if (db == null) {
            return false;
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public boolean isTableExistsWithoutCreating() {
        return isTableExistsWithoutCreating(db);
    }

    /**
     * Same lookup followed by onCreate when the table is missing, but unlike isTableExists it
     * reads db without a null check.
     */
    public void createTableIfNotExists() {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }
        onCreate(db);
    }

    public int delete() {
        return delete(null, null);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return db.delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * Failures are logged and swallowed, and the affected-row count is not returned, so the caller
     * can't tell whether anything changed.
     */
    public void update(ContentValues cv, String where, String[] whereArgs) {
        try {
            db.update(getTableName(), cv, where, whereArgs);
        } catch (Exception e) {
            Log.d(LOG_TAG, "2 Exception= " + e.toString());
        }
    }

    /**
     * Returns rows keyed 0, 1, 2… in cursor order, each a map from column name to its value read
     * as a string. Example: columns {"name","map_id"} with two matching rows give {0: {name,
     * map_id}, 1: {name, map_id}}, and no match gives an empty array. SQLite and argument errors
     * are logged, passed to FlurryUtil.onError, and whatever rows were collected so far are
     * returned.
     */
    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SparseArray<HashMap<String, String>> rowsSA = new SparseArray<HashMap<String, String>>();
        HashMap<String, String> row;
        try {
            Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = 0;
                    do {
                        row = new HashMap<String, String>();
                        // Values are read back by the names passed to the query, so columns must
                        // be non-null; a name the table lacks already fails the query with an
                        // SQLiteException, leaving the result empty.
                        for (int i=0, colsLength=columns.length; i<colsLength; i++) {
                            row.put(columns[i], cursor.getString(cursor.getColumnIndex(columns[i])));
                        }
                        rowsSA.put(index, row);
                        ++index;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, e.getMessage());
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "IllegalArgumentException select");
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        }
        return rowsSA;
    }

    public Cursor selectCursor(String[] columnsCursor) {
        return selectCursor(columnsCursor, null);
    }

    /**
     * The cursor is returned open over all rows, and the caller must close it.
     */
    public Cursor selectCursor(String[] columnsCursor, String orderBy) {
        return db.query(getTableName(), columnsCursor, null, null, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String columns[], String selection, String[] selectionArgs) {
        return select(columns, selection, selectionArgs, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return select(columns, selection, selectionArgs, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns) {
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
        return select(columns, null, null, null, null, orderBy, null);
    }

    public int getVersion() {
        return db.getVersion();
    }

    /**
     * Writes the stored schema version that the helper compares with the requested one, so it
     * decides whether the next open runs onUpgrade.
     */
    public void setVersion(int version) {
        db.setVersion(version);
    }

    /**
     * Copies the bundled asset main.sqlite into the folder that holds user_db.sqlite, under the
     * name from Settings.getDbFileNameIfDbNotExisting, overwriting any file of that name. An
     * IOException is only logged, so the caller sees no failure.
     */
    public void copyDatabaseFromAsset() {
        try {
            String DB_PATH = context.getDatabasePath("user_db.sqlite").getParent();
            Settings settings = new Settings();
            String dbMainSqlite = settings.getDbFileNameIfDbNotExisting(context);

            InputStream myInput = context.getAssets().open("main.sqlite");

            String outFileName = DB_PATH + "/" + dbMainSqlite;
            Log.d(LOG_TAG, "outputFileName= " + outFileName);
            OutputStream myOutput = new FileOutputStream(outFileName);

            byte[] bufferBytes = new byte[1024];
            int bytesRead = 0;
            // read returns -1 at end of stream, which ends the loop, and each pass writes up to
            // 1024 bytes.
            while ((bytesRead = myInput.read(bufferBytes)) > 0) {
                myOutput.write(bufferBytes, 0, bytesRead);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException");
        }
    }

    public boolean inTransaction() {
        if (null == this.db) {
            return false;
        }
        return db.inTransaction();
    }

    /**
     * Rolls back unless setTransactionSuccessful ran after beginTransaction. The order is
     * beginTransaction, setTransactionSuccessful, endTransaction, and each wrapper does nothing
     * when no handle is open.
     */
    public void endTransaction() {
        if (null != this.db) {
            db.endTransaction();
        }
    }

    public void beginTransaction() {
        if (null != this.db) {
            db.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (null != this.db) {
            db.setTransactionSuccessful();
        }
    }
}
