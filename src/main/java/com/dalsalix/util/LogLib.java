/*
 * Persists app log messages and stack traces in a local SQLite table, and echoes direct inserts to
 * the Android log. initInstance builds the process-wide instance and Instance returns it. Readers
 * call beginIterateCache, walk the returned cursor, then call endIterateCache. In between, new
 * entries are buffered in memory and flushed afterwards, so the table doesn't change under the
 * cursor. Direct inserts keep a cached row count and, once it passes the cap, delete the oldest
 * rows in batches.
 */
package com.dalsalix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogLib extends SQLiteOpenHelper {
    /**
     * Its fields run from year to second and are zero-padded, so sorting the date_time text as
     * strings matches time order. The newest-first reads and the oldest-first trim depend on that.
     * Entries logged within the same second have no defined order between them.
     */
    static public final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static public final int LOG_TYPE_NORMAL = 1;
    static public final int LOG_TYPE_ERROR = 2;
    static public final String LOGS_FILE_EXTENSION = ".txt";

    static private LogLib _singleInstance = null;

    /**
     * Appended to a column name to make a one-parameter WHERE clause, such as history_id=?.
     */
    private static final String SQL_ASSIGN_BIND = "=?";
    private static final String TABLE_NAME = "log_history";
    private static final String TABLE_COLUMN_HISTORY_ID = "history_id";
    private static final String TABLE_COLUMN_LOG_TAG = "log_tag";
    private static final String TABLE_COLUMN_LOG_TYPE = "log_type";
    private static final String TABLE_COLUMN_DATE_TIME = "date_time";
    private static final String TABLE_COLUMN_LOG_MESSAGE = "log_message";

    /**
     * exportLogs reads cursor columns by position, so this order (id, tag, type, date, message)
     * must match its getInt and getString indexes.
     */
    static final private String[] TABLE_COLUMNS = new String[] {TABLE_COLUMN_HISTORY_ID, TABLE_COLUMN_LOG_TAG, TABLE_COLUMN_LOG_TYPE, TABLE_COLUMN_DATE_TIME, TABLE_COLUMN_LOG_MESSAGE}; 
    
    private static final String DEVICE_TABLE_NAME = "devices";
    private static final String DEVICE_TABLE_INDEX_COLUMN = "index_number";
    private static final String DEVICE_TABLE_BRAND_COLUMN = "brand";
    private static final String DEVICE_TABLE_DEVICE_COLUMN = "device";
    private static final String DEVICE_TABLE_DISPLAY_COLUMN = "display";
    private static final String DEVICE_TABLE_FINGERPRINT_COLUMN = "fingerprint";
    private static final String DEVICE_TABLE_HARDWARE_COLUMN = "hardware";
    private static final String DEVICE_TABLE_ID_COLUMN = "id";
    private static final String DEVICE_TABLE_MODEL_COLUMN = "model";
    private static final String DEVICE_TABLE_MANUFACTURER_COLUMN = "manufacturer";
    private static final String DEVICE_TABLE_PRODUCT_COLUMN = "product";
    private static final String DEVICE_TABLE_SERIAL_COLUMN = "serial";
    private static final String DEVICE_TABLE_TYPE_COLUMN = "type";
    private static final String DEVICE_TABLE_USER_COLUMN = "user";
    private static final String DEVICE_TABLE_APPLICATION_VERSION = "app_version";
    
    static private final String[] DEVICE_TABLE_COLUMNS = new String[] {DEVICE_TABLE_NAME, DEVICE_TABLE_INDEX_COLUMN, 
            DEVICE_TABLE_BRAND_COLUMN, DEVICE_TABLE_DEVICE_COLUMN, DEVICE_TABLE_DISPLAY_COLUMN, DEVICE_TABLE_FINGERPRINT_COLUMN, 
            DEVICE_TABLE_HARDWARE_COLUMN, DEVICE_TABLE_ID_COLUMN, DEVICE_TABLE_MODEL_COLUMN, DEVICE_TABLE_MANUFACTURER_COLUMN, 
            DEVICE_TABLE_PRODUCT_COLUMN, DEVICE_TABLE_SERIAL_COLUMN, DEVICE_TABLE_TYPE_COLUMN, DEVICE_TABLE_USER_COLUMN};

    
    static private final int OLD_LOGS_TO_DELETE = 100;
    /**
     * When the cached count exceeds MAX_LOGS_COUNT before a direct insert, the OLD_LOGS_TO_DELETE
     * oldest rows are removed. For example, at 5001 rows, 100 are deleted, the count is re-read as
     * 4901, and the insert then makes 4902.
     */
    static private final int MAX_LOGS_COUNT = 5000;
    static private final String TYPE_LOG_COUNT = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + TABLE_COLUMN_LOG_TYPE + SQL_ASSIGN_BIND;
    static private final String TOTAL_LOG_COUNT = "SELECT COUNT(*) FROM " + TABLE_NAME;
    static private final String CREATE_QUERY = "CREATE TABLE " + TABLE_NAME + " (" + TABLE_COLUMN_HISTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_COLUMN_LOG_TAG + " TEXT, " + TABLE_COLUMN_LOG_TYPE + " INTEGER," + TABLE_COLUMN_DATE_TIME + " DATE, " + TABLE_COLUMN_LOG_MESSAGE + " TEXT)";
    static private final String CREATE_DEVICE_TABLE_QUERY = "CREATE TABLE " + DEVICE_TABLE_NAME + " (" + DEVICE_TABLE_INDEX_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT , " + DEVICE_TABLE_BRAND_COLUMN + 
            " TEXT, " + DEVICE_TABLE_DEVICE_COLUMN + " TEXT, " + DEVICE_TABLE_DISPLAY_COLUMN + " TEXT, " + DEVICE_TABLE_FINGERPRINT_COLUMN + " TEXT, " + DEVICE_TABLE_HARDWARE_COLUMN + " TEXT, " +
            DEVICE_TABLE_ID_COLUMN + " TEXT, " + DEVICE_TABLE_MODEL_COLUMN + " TEXT, " + DEVICE_TABLE_MANUFACTURER_COLUMN + " TEXT, " + DEVICE_TABLE_PRODUCT_COLUMN + " TEXT, " +
            DEVICE_TABLE_SERIAL_COLUMN + " TEXT, " + DEVICE_TABLE_TYPE_COLUMN + " TEXT, " + DEVICE_TABLE_USER_COLUMN + " TEXT)";
    static private final String DATABASE_NAME = "m1movelog.db";
    /**
     * Raising this makes onUpgrade drop and recreate both tables, so stored history is lost.
     */
    static private final int DATABASE_VERSION = 3;

    private SQLiteDatabase _db; 
    /**
     * Both statements are compiled once in the constructor and closed in close(). _typeLogCount is
     * rebound on each use, and the bind and query run inside one synchronized method, so two
     * threads can't interleave a rebind.
     */
    private SQLiteStatement _typeLogCount;
    private SQLiteStatement _totalLogCount;
    /**
     * True between beginIterateCache and endIterateCache. While it is set, inserts go to
     * _temporaryList, and counting, clearing and trimming do nothing (counts return -1).
     */
    private boolean _isInIteration = false;
    /**
     * Cached row count that spares a COUNT(*) on each insert. Inserts and flushed entries
     * increment it, clearing resets it, and it is refreshed from the table after trimming.
     */
    private int _actualLogCount = 0;
    /**
     * Holds entries logged during iteration, in call order. Each keeps the time it was logged, so
     * the flushed row carries that time rather than the flush time.
     */
    private ArrayList<TemporaryLogEntry> _temporaryList = new ArrayList<TemporaryLogEntry>(); 
    private String _exportLogsDirectory;

    /**
     * Holds the fields of one row until endIterateCache writes it.
     */
    private static class TemporaryLogEntry {
        public Date logDate;
        public String logMessage;
        public String logTag;
        public int logType;
    }

    public LogLib(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);        
        // For example, package a.b gives /a.b/data/logs/; the value is only stored here and
        // returned by getExportLogsDir.
        _exportLogsDirectory = "/" + context.getPackageName() + "/data/logs/";
        // Opening the writable database runs onCreate on first use, or onUpgrade when the stored
        // version differs, before the statements below are compiled against the table.
        _db = this.getWritableDatabase();
        _typeLogCount = _db.compileStatement(TYPE_LOG_COUNT);
        _totalLogCount = _db.compileStatement(TOTAL_LOG_COUNT);
        // Seeds the cached count from the table; it is -1 if the database isn't open.
        _actualLogCount = countAllLogs();
    }

    @Override
    public void close() {
        // Closes both compiled statements before the database; any failure is only printed, so
        // close never throws.
        try {
            _typeLogCount.close();
            _totalLogCount.close();
            _db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    synchronized public String getExportLogsDir() {
        return _exportLogsDirectory;
    }

    synchronized public void insertLog(String logs) {
        insertLog(logs, this.getClass().getName());
    }

    /**
     * Buffers the message as a normal entry during iteration. Otherwise it trims if needed, echoes
     * to Log.i and inserts a row stamped with the current time. If the database is closed, the
     * message is dropped and the count is unchanged.
     */
    synchronized public void insertLog(String logs, String tag) {
        if (_isInIteration) {
            TemporaryLogEntry t = new TemporaryLogEntry();
            t.logMessage = logs;
            t.logTag = tag;
            t.logType = LogLib.LOG_TYPE_NORMAL;
            t.logDate = new Date();
            _temporaryList.add(t);
        } else {
            // Direct inserts alone keep the table at most one row above MAX_LOGS_COUNT; entries
            // flushed by endIterateCache skip this check.
            if (_actualLogCount > MAX_LOGS_COUNT) {
                clearOldLogNoSync();
            }
            if (_db.isOpen()) {
                Log.i(tag, logs);
                ContentValues args = new ContentValues();        
                args.put(TABLE_COLUMN_DATE_TIME, SIMPLE_DATE_FORMAT.format(new Date()));
                args.put(TABLE_COLUMN_LOG_TAG, tag);
                args.put(TABLE_COLUMN_LOG_TYPE, LOG_TYPE_NORMAL);
                args.put(TABLE_COLUMN_LOG_MESSAGE, logs);
                _db.insert(TABLE_NAME, null, args);
                _actualLogCount++;
            }
        }
    }

    synchronized public void insertLog(Throwable ex) {
        insertLog(ex, this.getClass().getName());
    }

    /**
     * Renders the throwable's full stack trace as text and stores it as an error entry. It follows
     * the same buffer-or-insert path as the message overload, but echoes with Log.e.
     */
    synchronized public void insertLog(Throwable ex, String tag) {
        // 512 bytes is only the starting capacity; longer traces grow the buffer.
        ByteArrayOutputStream outBuff = new ByteArrayOutputStream(512);
        PrintStream printStream = new PrintStream(outBuff);
        ex.printStackTrace(printStream);
        String logString = outBuff.toString();

        if (_isInIteration) {
            TemporaryLogEntry t = new TemporaryLogEntry();
            t.logMessage = logString;
            t.logTag = tag;
            t.logType = LogLib.LOG_TYPE_ERROR;
            t.logDate = new Date();
            _temporaryList.add(t);
        } else {
            if (_actualLogCount > MAX_LOGS_COUNT) {
                clearOldLogNoSync();
            }
            if (_db.isOpen()) {
                Log.e(tag, logString);
                ContentValues args = new ContentValues();        
                args.put(TABLE_COLUMN_DATE_TIME, SIMPLE_DATE_FORMAT.format(new Date()));
                args.put(TABLE_COLUMN_LOG_TAG, tag);
                args.put(TABLE_COLUMN_LOG_TYPE, LOG_TYPE_ERROR);
                args.put(TABLE_COLUMN_LOG_MESSAGE, logString);
                _db.insert(TABLE_NAME, null, args);
                try {
                    printStream.close();
                    outBuff.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                _actualLogCount++;
            }
        }
    }

    /**
     * Sets the iteration flag and returns all rows, newest first. When the database is closed, it
     * returns null without setting the flag. Each non-null result must be passed to
     * endIterateCache, or later inserts stay buffered and counts keep returning -1.
     */
    synchronized public Cursor beginIterateCache() {
        Cursor cursor = null;

        if (_db.isOpen()) {
            _isInIteration = true;
            cursor = _db.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, TABLE_COLUMN_DATE_TIME + " desc");
        }
        return cursor;
    }

    /**
     * Closes the cursor if still open, writes buffered entries in logging order with their saved
     * timestamps and types, then clears the flag. It accepts null, matching beginIterateCache's
     * closed-database result.
     */
    synchronized public void endIterateCache(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (_temporaryList.size() > 0) {
            // If the database is closed, the buffer is kept rather than cleared, while the flag is
            // still reset.
            if (_db.isOpen()) {
                for (int counter = 0; counter < _temporaryList.size(); counter++) {
                    TemporaryLogEntry t = _temporaryList.get(counter);
                    if (t != null) {
                        ContentValues args = new ContentValues();        
                        args.put(TABLE_COLUMN_DATE_TIME, SIMPLE_DATE_FORMAT.format(t.logDate));
                        args.put(TABLE_COLUMN_LOG_TAG, t.logTag);
                        args.put(TABLE_COLUMN_LOG_TYPE, t.logType);
                        args.put(TABLE_COLUMN_LOG_MESSAGE, t.logMessage);
                        _db.insert(TABLE_NAME, null, args);
                        _actualLogCount++;
                    }
                }
                _temporaryList.clear(); 
            }
        }
        _isInIteration = false;
    }

    /**
     * Writes each row, newest first, as an "id, tag, type, date, : message" line, overwriting the
     * file's contents. It returns false only when opening the file or a write fails. When destFile
     * doesn't exist or the database is closed, nothing is written and true is returned.
     */
    synchronized public boolean exportLogs(File destFile) {
        boolean isError = false;

        if (destFile.exists()) {
            FileOutputStream fo = null;
            OutputStreamWriter os = null;
            try {
                fo = new FileOutputStream(destFile);
                os = new OutputStreamWriter(fo);
            } catch (FileNotFoundException e) {
                Log.e(this.getClass().getName(), "Got exception when opening output file for logs", e);
                isError = true;
            }

            if (!isError && _db.isOpen()) {
                Cursor cursor = _db.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, TABLE_COLUMN_DATE_TIME + " desc");
                isError = false;
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            os.write(cursor.getInt(0) + ", ");
                            os.write(cursor.getString(1) + ", ");
                            os.write(String.valueOf(cursor.getInt(2)) + ", ");
                            os.write(cursor.getString(3) + ", ");
                            os.write(": " + cursor.getString(4));
                            os.write("\n");
                            // Flushing after each row means a failure leaves all earlier lines
                            // complete in the file; the loop condition then stops after the
                            // failing row.
                            os.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            isError = true;
                        }
                    } while (cursor.moveToNext() && !isError);
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "Got exception on closing stream", e);
                }
            }
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "Got exception on closing file", e);
                }
            }
        }
        return isError == false;
    }

    /**
     * Returns the number of error rows, or -1 while iterating or when the database is closed.
     */
    synchronized public int countErrorLog() {
        int retVal = -1;
        if (!_isInIteration) {
            if (_db.isOpen()) {
                _typeLogCount.bindLong(1, LOG_TYPE_ERROR);
                retVal = (int)_typeLogCount.simpleQueryForLong();
            }
        }
        return retVal;
    }

    synchronized public int countNormalLog() {
        int retVal = -1;
        if (!_isInIteration) {
            if (_db.isOpen()) {
                _typeLogCount.bindLong(1, LOG_TYPE_NORMAL);
                retVal = (int)_typeLogCount.simpleQueryForLong();
            }
        }
        return retVal;
    }

    /**
     * Deletes every row, returns how many were removed and zeroes the cached count; buffered
     * entries are left untouched.
     */
    synchronized public int clearLogs() {
        int retVal = -1;
        if (!_isInIteration) {
            if (_db.isOpen()) {
                retVal = _db.delete(TABLE_NAME, null, null);
                _actualLogCount = 0;
            }
        }
        return retVal;
    }

    /**
     * countAllLogsNoSync skips the iteration check because it is only called from inside trimming,
     * which already holds the lock.
     */
    synchronized public int countAllLogs() {
        int retVal = -1;
        if (!_isInIteration) {
            if (_db.isOpen()) {
                retVal = (int)_totalLogCount.simpleQueryForLong();
            }
        }
        return retVal;
    }

    private int countAllLogsNoSync() {
        int retVal = -1;
        if (_db.isOpen()) {
            retVal = (int)_totalLogCount.simpleQueryForLong();
        }
        return retVal;
    }

    synchronized public  void clearOldLog() {
        clearOldLogNoSync();
    }

    /**
     * Collects the history_id of up to OLD_LOGS_TO_DELETE oldest rows and deletes them one by one.
     * It then replaces the cached count with a fresh COUNT(*), so the count stays in step with the
     * table. Does nothing while iterating or when the database is closed.
     */
    private void clearOldLogNoSync() {
        if (!_isInIteration) {
            if (_db.isOpen()) {
                Cursor cursor = _db.query(TABLE_NAME, new String[]{TABLE_COLUMN_HISTORY_ID}, null, null, null, null, TABLE_COLUMN_DATE_TIME + " asc");
                ArrayList<String> historyID = new ArrayList<String>();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // The loop condition stops once 100 ids are collected, so a large
                            // table is not read past that point.
                            historyID.add(String.valueOf(cursor.getInt(0)));
                        } while (cursor.moveToNext() && historyID.size() < OLD_LOGS_TO_DELETE);                            
                    }
                    cursor.close();
                    if (historyID.size() > 0) {
                        for (int counter=0; counter < historyID.size(); counter++) {
                            String strID = historyID.get(counter);
                            _db.delete(TABLE_NAME, TABLE_COLUMN_HISTORY_ID + SQL_ASSIGN_BIND, new String[]{strID});
                        }
                        historyID.clear();
                        _actualLogCount = countAllLogsNoSync();
                    }
                }
            }
        }
    }

    /**
     * Each call closes the instance that Instance() returns and replaces it with a new one. Before
     * the first call, Instance() returns null.
     */
    static public void initInstance(Context context) {
        if (_singleInstance != null) {
            _singleInstance.close();
        }
        _singleInstance = new LogLib(context);
    }

    static public LogLib Instance() {
        return _singleInstance;
    }

    /**
     * Runs once when the database file is first created, triggered by the constructor's
     * getWritableDatabase call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_QUERY);
        db.execSQL(CREATE_DEVICE_TABLE_QUERY);
    }

    /**
     * Any version change discards both tables and their rows, then rebuilds them through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DEVICE_TABLE_NAME);
        onCreate(db);
    }
}
