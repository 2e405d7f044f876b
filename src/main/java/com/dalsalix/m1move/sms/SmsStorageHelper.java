/*
 * Stores vehicle SMS reports in a local SQLite table and serves them back to the app per vehicle
 * ID: inserts, read-state updates, counts, newest-message lookups, trip totals over a date range,
 * pruning to a history limit and a CSV export to external storage. One shared instance is created
 * by initInstance and fetched with Instance(). The constructor opens the writable database and
 * precompiles the insert and count statements once. Every method that binds those shared
 * statements is synchronized, so two callers cannot overwrite each other's bindings. Date filters
 * and ordering compare the text written by dateAsIsoString.
 */
package com.dalsalix.m1move.sms;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.text.format.DateFormat;

import com.dalsalix.m1move.AppSettings;
import com.dalsalix.m1move.VehicleList;
import com.dalsalix.m1move.VehicleListData;
import com.dalsalix.util.LogLib;
import com.dalsalix.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SmsStorageHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "m1movesms.db";
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "messages";
    /**
     * Placeholders are bound by position in insert(), so this column order must match the bind
     * indexes 1 to 6 used there.
     */
    private static final String INSERT = "INSERT INTO " + TABLE_NAME
	    + "(text, unread, date, type, find_near_language, vehicle_id) VALUES (?, ?, ?, ?, ?, ?)";
    private static final String COUNT = "SELECT COUNT(*) FROM " + TABLE_NAME
	    + " WHERE unread=1 and vehicle_id=?";
    private static final String MSG_COUNT = "SELECT COUNT(*) FROM "
	    + TABLE_NAME + " WHERE vehicle_id=?";
    private static final String ALL_SMS = "SELECT * FROM" + TABLE_NAME;
    /**
     * Stays null until initInstance runs, so Instance() returns null before that call.
     */
    private static SmsStorageHelper _singleInstance = null;
    private Context _localContext;

    /**
     * Refilled from VehicleList at the start of each export and searched by getVehicleData to put
     * vehicle names on CSV rows.
     */
    private ArrayList<VehicleListData> _vehicleList = new ArrayList<VehicleListData>();

    private SQLiteDatabase db;
    /**
     * The compiled statements hold their bindings between calls and are shared by every caller;
     * they are rebuilt whenever db is replaced.
     */
    private SQLiteStatement insertStmt;
    private SQLiteStatement countStmt;
    private SQLiteStatement msgCountStmt;
    /**
     * Relative path under the external storage root, for example "/<package>/data/sms/", with
     * leading and trailing slashes, so a file name can be appended directly.
     */
    private String _exportDirectory;

    public SmsStorageHelper(Context context) {
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
	_localContext = context;

	// Opening here runs onCreate or onUpgrade when needed, before any statement is compiled
	// against the table.
	db = getWritableDatabase();
	insertStmt = db.compileStatement(INSERT);
	countStmt = db.compileStatement(COUNT);
	msgCountStmt = db.compileStatement(MSG_COUNT);
	_exportDirectory = "/" + context.getPackageName() + "/data/sms/";
    }

    public void close() {
	if (db != null) {
	    db.close();
	}
    }

    public boolean isOpen() {
	if (db == null) {
	    return false;
	}

	return db.isOpen();
    }

    public void open() {
	if (db != null) {
	    // Rebuilds the statements against the fresh handle; this branch runs only when db already
	    // holds a handle.
	    db = getWritableDatabase();
	    insertStmt = db.compileStatement(INSERT);
	    countStmt = db.compileStatement(COUNT);
	    msgCountStmt = db.compileStatement(MSG_COUNT);
	}
    }

    /**
     * Returns the new row id from executeInsert, or -1 if the insert fails; id is left out so
     * SQLite assigns it as the INTEGER PRIMARY KEY.
     */
    public synchronized long insert(DalsalixSmsMessage sms, String vehicleId) {
	insertStmt.bindString(1, sms.content);
	// unread is stored as 1 or 0, which the unread=1 and unread!=0 filters elsewhere depend on.
	insertStmt.bindLong(2, sms.unread ? 1 : 0);
	insertStmt.bindString(3, sms.dateAsIsoString());
	insertStmt.bindLong(4, sms.getType());
	insertStmt.bindLong(5, sms.getFindNearLanguage());
	insertStmt.bindString(6, vehicleId);
	return insertStmt.executeInsert();
    }

    /**
     * Keeps the message's own id as the primary key and always stores it as read; db.insert
     * returns -1 if the row cannot be added, for example when the id already exists.
     */
    public synchronized long insertWithId(DalsalixSmsMessage sms,
	    String vehicleId) {
	ContentValues values = new ContentValues();
	values.put("id", sms.messageId);
	values.put("text", sms.content);
	values.put("unread", false);
	values.put("date", sms.dateAsIsoString());
	values.put("type", sms.getType());
	values.put("find_near_language", sms.getFindNearLanguage());
	values.put("vehicle_id", vehicleId);
	return db.insert(TABLE_NAME, null, values);
    }

    public synchronized void setRead(DalsalixSmsMessage sms) {
	ContentValues values = new ContentValues();
	values.put("unread", 0);
	// Matches on the primary key, so at most one row changes; an unknown id changes nothing.
	db.update(TABLE_NAME, values, "id=?",
		new String[] { Long.toString(sms.messageId) });
    }

    /**
     * Counts rows with unread=1 for this vehicle by binding the shared COUNT statement.
     */
    public synchronized long getUnreadCount(String vehicleId) {
	countStmt.bindString(1, vehicleId);
	return countStmt.simpleQueryForLong();
    }

    /**
     * Returns the newest read message for the vehicle, or null when it has none.
     */
    public synchronized DalsalixSmsMessage getTopReaded(String vehicleId) {
	DalsalixSmsMessage retVal = null;

	Cursor cursor = db.query(TABLE_NAME,
		new String[] { "id", "text", "unread", "date", "type",
			"find_near_language", "vehicle_id" },
		"vehicle_id=? AND unread=?", new String[] { vehicleId,
			String.valueOf(0) }, null, null, "date desc");

	if (cursor.moveToFirst()) {
	    retVal = DalsalixSmsMessage.parseFrom(cursor);
	}

	if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}

	return retVal;
    }

    /**
     * Same lookup as getTopReaded but with unread!=0, so it returns the newest unread message or
     * null.
     */
    public synchronized DalsalixSmsMessage getTopUnreaded(String vehicleId) {
	DalsalixSmsMessage retVal = null;

	Cursor cursor = db.query(TABLE_NAME,
		new String[] { "id", "text", "unread", "date", "type",
			"find_near_language", "vehicle_id" },
		"vehicle_id=? AND unread!=?", new String[] { vehicleId,
			String.valueOf(0) }, null, null, "date desc");

	if (cursor.moveToFirst()) {
	    retVal = DalsalixSmsMessage.parseFrom(cursor);
	}

	if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}

	return retVal;
    }

    public synchronized long getMsgCount(String vehicleId) {
	msgCountStmt.bindString(1, vehicleId);
	return msgCountStmt.simpleQueryForLong();
    }

    public synchronized void delete(DalsalixSmsMessage sms) {
	db.delete(TABLE_NAME, "id=?",
		new String[] { Long.toString(sms.messageId) });
    }

    public synchronized void deleteAll(String vehicleId) {
	db.delete(TABLE_NAME, "vehicle_id=?", new String[] { vehicleId });
    }

    /**
     * Removes this vehicle's rows whose date text sorts before the given message's date; rows with
     * the same date as the cut-off are kept.
     */
    public synchronized void deleteOlderThan(String vehicleId,
	    DalsalixSmsMessage sms) {
	db.delete(TABLE_NAME, "vehicle_id=? AND date<?", new String[] {
		vehicleId, sms.dateAsIsoString() });
    }
    
    public synchronized void debugSelect(String vehicleID){
    	Cursor cursor = db.query(TABLE_NAME,
        	    new String[] { "id, date, type, vehicle_id" },
        	   "vehicle_id=?", 
        	   new String[] { vehicleID }, null, null, "date desc");

    	    if (cursor.moveToFirst()) {
    	    	do{
    	    		System.out.println("ID: " + cursor.getInt(0) + ", Date: " + cursor.getString(1) + ", Type: " + cursor.getInt(2));
    	    	}while (cursor.moveToNext());
    	    }

    	    if (cursor != null && !cursor.isClosed()) {
    	        cursor.close();
    	    }
    }

    /**
     * Writes nothing unless external storage is readable and writable and the database is open;
     * the CSV is named from today's date in yyyy-MM-dd form, so a second export on the same day
     * overwrites the first.
     */
    public synchronized void exportAllSms(ProgressDialog pd) {
	Date today = new Date();
	String filename = DateFormat.format("yyyy-MM-dd", today).toString()
		+ ".csv";

	if (Tools.getExternalStorageState() == Tools.ES_AVAILABLE_READ_WRITE) {
	    // export to Local Storage with ".csv" extention
	    File esRoot = Environment.getExternalStorageDirectory();
	    File exportDir = new File(esRoot.getAbsolutePath() + _exportDirectory);

	    if (!exportDir.exists()) {
		exportDir.mkdirs();
	    }

	    if (db.isOpen()) {
		final Cursor cursor = db.query(TABLE_NAME, new String[] {
			"id", "text", "unread", "date", "type",
			"find_near_language", "vehicle_id" }, null, null, null,
			null, null);
		// The cursor holds every row for every vehicle and is handed over; doExportSMS closes it.
		doExportSMS(esRoot, cursor, filename, pd);
	    }
	}

    }

    /**
     * Writes a header and one quoted CSV row per cursor row, taking the vehicle name from the
     * refreshed _vehicleList, and reports each row's zero-based cursor position to the dialog as
     * progress.
     */
    public void doExportSMS(File esRoot, Cursor cursor, String filename,
	    ProgressDialog pd) {
	FileOutputStream fo = null;
	OutputStreamWriter os = null;

	String destFileName = esRoot.getAbsolutePath() + _exportDirectory
		+ filename;
	File destFile = new File(destFileName);

	if (!destFile.exists()) {
	    try {
		destFile.createNewFile();
	    } catch (IOException ex) {
		LogLib.Instance().insertLog(ex);
	    }
	}

	try {
	    fo = new FileOutputStream(destFileName);
	    os = new OutputStreamWriter(fo);
	} catch (FileNotFoundException e) {
	    LogLib.Instance().insertLog(e);
	    // On failure to open the file the cursor is closed here, because the caller does not close
	    // it.
	    if (cursor != null)
		cursor.close();
	    return;
	}

	String sbuff = new String();

	_vehicleList.clear();

	// Loads the current vehicles so each row's vehicle ID can be turned into a name.
	VehicleList.updateListData(_localContext, _vehicleList);

	// write header
	sbuff = "Name,Vehicle ID,Report,Date,Type\n";

	try {
	    os.write(sbuff);
	} catch (IOException e) {
	    LogLib.Instance().insertLog(e);
	}

	if (cursor != null) {

	    if (cursor.moveToFirst()) {
		do {
		    VehicleListData vd = null;
		    cursor.getInt(0);
		    String text = cursor.getString(1);
		    Boolean.getBoolean(cursor.getString(2));
		    String date = cursor.getString(3);
		    int type = cursor.getInt(4);
		    cursor.getInt(5);
		    // vehicle_id is stored as TEXT but read as an int here so it can be matched against
		    // Integer.parseInt of each vehicle's id.
		    int vehicleID = cursor.getInt(6);

		    // Get the vehicle name according to vehicle ID.
		    vd = getVehicleData(vehicleID);
		    if (vd != null) {
			// Embedded quotes are doubled so the field stays one CSV value: a name like Van "A"
			// becomes "Van ""A""".
			sbuff = "\"" + vd.name.replace("\"", "\"\"") + "\",";
		    } else {
			// An unknown vehicle still gets an empty quoted name, so every row keeps five columns.
			sbuff = "\"\",";
		    }

		    sbuff += "\"" + String.valueOf(vehicleID) + "\",";
		    sbuff += "\"" + text.replace("\"", "\"\"") + "\",";
		    sbuff += "\"" + date + "\",";
		    sbuff += "\"" + String.valueOf(type) + "\"\n";

		    // write content
		    try {
			os.write(sbuff);
		    } catch (IOException e) {
			LogLib.Instance().insertLog(e);
		    }

		    if (pd != null) {
			pd.setProgress(cursor.getPosition());
		    }

		} while (cursor.moveToNext());
	    }

	    try {
		os.close();
		fo.close();
	    } catch (IOException e) {
		LogLib.Instance().insertLog(e);
	    }

	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
    }

    /**
     * Counts every row across all vehicles by loading them into a cursor and taking its size.
     */
    public int getAllSMSCount() {

	final Cursor cursor = db.query(TABLE_NAME, new String[] { "id", "text",
		"unread", "date", "type", "find_near_language", "vehicle_id" },
		null, null, null, null, null);

	int count = cursor != null ? cursor.getCount() : 0;
	if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}
	return count;
    }

    /**
     * Linear search of the list filled during export; returns null when no entry's id parses to
     * the given number.
     */
    private VehicleListData getVehicleData(int vehicleID) {

	VehicleListData data;

	for (Iterator<VehicleListData> iterator = _vehicleList.iterator(); iterator
		.hasNext();) {
	    data = iterator.next();

	    if (Integer.parseInt(data.id) == vehicleID) {
		return data;
	    }
	}
	return null;
    }

    /**
     * Counts trip-type rows for the vehicle whose date text lies between the two ISO strings, both
     * ends included, by stepping through the cursor.
     */
    public synchronized int getNumberOfTrip(String vehicleID, Date startDate, Date endDate){
    	int numOfTrip = 0;
    	
    	// Prints all of the vehicle's rows and the range to standard output before counting.
    	debugSelect(vehicleID);
    	
    	System.out.println("StartDate: " + DalsalixSmsMessage.dateAsIsoString(startDate) + " EndDate: " + DalsalixSmsMessage.dateAsIsoString(endDate));
    	
    	Cursor cursor = db
	    .query(TABLE_NAME,
		    new String[] { "id, date, type, vehicle_id" },
		    "vehicle_id = ? AND (date >= ? AND date <= ?) AND type = ?",
		    new String[] { vehicleID, DalsalixSmsMessage.dateAsIsoString(startDate),
		    		DalsalixSmsMessage.dateAsIsoString(endDate), String.valueOf(DalsalixSmsMessage.TYPE_TRIP) }, null, null, "date desc");
    	
    	if (cursor.moveToFirst()) {
    		do{
    			numOfTrip++;
    		}while (cursor.moveToNext());
    	}
    	
    	if (cursor != null && !cursor.isClosed()) {
    		cursor.close();
    	}
    	
    	return numOfTrip;
    }
    
    /**
     * Adds up getDistance of every trip-type message in the inclusive date range; returns 0 when
     * none match.
     */
    public synchronized double getTotalTripDistance(String vehicleID, Date startDate, Date endDate){
    	double distanceSummary = 0;
    	
    	Cursor cursor = db
	    .query(TABLE_NAME,
		    new String[] { "id, text, unread, date, type, find_near_language" },
		    "vehicle_id=? AND (date >= ? AND date <= ?) AND type = ?",
		    new String[] { vehicleID, DalsalixSmsMessage.dateAsIsoString(startDate),
		    		DalsalixSmsMessage.dateAsIsoString(endDate), String.valueOf(DalsalixSmsMessage.TYPE_TRIP) }, null, null, "date desc");
    	
    	if (cursor.moveToFirst()) {
    		do{
    			DalsalixSmsMessage msg = DalsalixSmsMessage.parseFrom(cursor);
    			distanceSummary += msg.getDistance();
    		}while (cursor.moveToNext());
    	}
    	
    	if (cursor != null && !cursor.isClosed()) {
    		cursor.close();
    	}
    	
    	
    	return distanceSummary;
    }
    
    /**
     * Returns an open cursor over the same trip rows used by getTotalTripDistance; the caller owns
     * it and should pass it to endFatchForSummary when done.
     */
    public synchronized Cursor beginFatchForSummary(String vehicleID, Date startDate, Date endDate){
    	Cursor cursor = db
	    .query(TABLE_NAME,
		    new String[] { "id, text, unread, date, type, find_near_language" },
		    "vehicle_id=? AND (date >= ? AND date <= ?) AND type = ?",
		    new String[] { vehicleID, DalsalixSmsMessage.dateAsIsoString(startDate),
		    		DalsalixSmsMessage.dateAsIsoString(endDate), String.valueOf(DalsalixSmsMessage.TYPE_TRIP) }, null, null, "date desc");
    	
    	return cursor;
    }
    
    /**
     * Closes the cursor only when it is non-null and still open, so calling it twice is harmless.
     */
    public synchronized void endFatchForSummary(Cursor cursor){
    	if (cursor != null && !cursor.isClosed()) {
    		cursor.close();
    	}
    }
    
    /**
     * Returns the vehicle's newest message of any type, or null when it has none; vehicle_id is
     * not among the columns read.
     */
    public synchronized DalsalixSmsMessage selectTop(String vehicleId) {
	DalsalixSmsMessage retVal = null;

	Cursor cursor = db.query(TABLE_NAME, new String[] {
		"id, text, unread, date, type, find_near_language" },
		"vehicle_id=?", new String[] { vehicleId }, null, null,
		"date desc");

	if (cursor.moveToFirst()) {
	    retVal = DalsalixSmsMessage.parseFrom(cursor);
	}

	if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}

	return retVal;
    }

    /**
     * Skips info, unset and find-near types and returns the newest remaining message that has
     * coordinates, or null.
     */
    public synchronized DalsalixSmsMessage selectTopMessageNotInfo(
	    String vehicleId) {
	DalsalixSmsMessage retVal = null;

	Cursor cursor = db
		.query(TABLE_NAME,
			new String[] { "id", "text", "unread", "date",
				"type", "find_near_language", "vehicle_id" },
			"vehicle_id=? AND type!=? AND type!=? AND type!=?",
			new String[] { vehicleId, String.valueOf(DalsalixSmsMessage.TYPE_INFO),
				String.valueOf(DalsalixSmsMessage.TYPE_NOT_SET), String.valueOf(DalsalixSmsMessage.TYPE_FIND_NEAR), }, null,
			null, "date desc");

	if (cursor.moveToFirst()) {
	    do {
		retVal = DalsalixSmsMessage.parseFrom(cursor);
	    } while (retVal.getCoords() == null && cursor.moveToNext());

	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }

	    // If the loop ran out of rows, retVal holds the oldest candidate without coordinates, so
	    // it is discarded.
	    if (retVal.getCoords() == null) {
		retVal = null;
	    }
	} else if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}
	return retVal;
    }

    /**
     * Looks up one message by primary key; returns null when the id is absent.
     */
    public synchronized DalsalixSmsMessage selectFromID(long msgID) {
	DalsalixSmsMessage retVal = null;

	Cursor cursor = db.query(TABLE_NAME,
		new String[] { "id", "text", "unread", "date", "type",
			"find_near_language", "vehicle_id" }, "id=?",
		new String[] { String.valueOf(msgID) }, null, null, null);

	if (cursor.moveToFirst()) {
	    retVal = DalsalixSmsMessage.parseFrom(cursor);
	}

	if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}

	return retVal;
    }

    /**
     * Appends the vehicle's messages newest first to the caller's list, which is not cleared
     * first, and prunes the table when a context is given.
     */
    public synchronized void selectAll(ArrayList<DalsalixSmsMessage> list,
	    String vehicleId, Context cxt) {

	Cursor cursor = db.query(TABLE_NAME, new String[] {
		"id, text, unread, date, type, find_near_language" },
		"vehicle_id=?", new String[] { vehicleId }, null, null,
		"date desc");

	if (cursor.moveToFirst()) {
	    do {
		list.add(DalsalixSmsMessage.parseFrom(cursor));
	    } while (cursor.moveToNext());
	}

	if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}

	// Check if we have too many messages
	if (cxt != null) {
	    int storageLimit = AppSettings.getMessageHistory(cxt);
	    if (list.size() > storageLimit) {
		// With a limit of 50 and 60 rows, index 49 is the 50th newest message; rows dated before
		// it are deleted, leaving 50 unless dates are shared.
		this.deleteOlderThan(vehicleId, list.get(storageLimit - 1));
		list.clear();
		// Reloads without a context so the reload cannot prune again and recurse.
		selectAll(list, vehicleId, null);
	    }
	}
    }

    public synchronized void selectAllDateAsc(ArrayList<DalsalixSmsMessage> list,
	    String vehicleId, Context cxt) {

	Cursor cursor = db.query(TABLE_NAME, new String[] {
		"id, text, unread, date, type, find_near_language" },
		"vehicle_id=?", new String[] { vehicleId }, null, null,
		"date asc");

	if (cursor.moveToFirst()) {
	    do {
		list.add(DalsalixSmsMessage.parseFrom(cursor));
	    } while (cursor.moveToNext());
	}

	if (cursor != null && !cursor.isClosed()) {
	    cursor.close();
	}

	// Check if we have too many messages
	if (cxt != null) {
	    int storageLimit = AppSettings.getMessageHistory(cxt);
	    if (list.size() > storageLimit) {
		// Here the list is oldest-first, so the cut-off is the limit-th newest message, and only
		// rows dated before it are removed.
		this.deleteOlderThan(vehicleId, list.get(list.size() - storageLimit));
		list.clear();
		// The reload passes a null context, so pruning runs at most once per call.
		selectAllDateAsc(list, vehicleId, null);
	    }
	}
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// id INTEGER PRIMARY KEY doubles as the rowid that insert() returns; dates are stored as the
	// ISO text from dateAsIsoString.
	db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY,"
		+ " text TEXT," + " unread BOOLEAN," + " date DATE,"
		+ " type INTEGER," + " find_near_language INTEGER,"
		+ " vehicle_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	LogLib.Instance()
		.insertLog(
			"Upgrading database from version "
				+ String.valueOf(oldVersion) + " to "
				+ String.valueOf(newVersion), this
				.getClass().getName());

	Hashtable<Integer, Integer> typeTable = new Hashtable<Integer, Integer>();
	// vehicle_id is not read, so parseFrom here gets six columns.
	Cursor cursor = db.query(TABLE_NAME, new String[] { "id", "text",
		"unread", "date", "type", "find_near_language" }, null,
		null, null, null, null);

	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		do {
		    DalsalixSmsMessage sms = DalsalixSmsMessage.parseFrom(cursor);
		    // Each id is narrowed to int to key the table; the map is filled before any update, so
		    // the cursor is closed before rows change.
		    typeTable.put(new Integer((int) sms.messageId),
			    new Integer(sms.getType()));
		} while (cursor.moveToNext());
	    }

	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	
	LogLib.Instance().insertLog("Number of record to be check for update: " + String.valueOf(typeTable.size()), this.getClass().getName());

	Set<Map.Entry<Integer, Integer>> sets = typeTable.entrySet();

	for (Iterator<Map.Entry<Integer, Integer>> iterator = sets.iterator(); iterator
		.hasNext();) {
	    Map.Entry<Integer, Integer> entry = iterator.next();

	    Integer msgID = entry.getKey();
	    Integer msgType = entry.getValue();
	    ContentValues contentValue = new ContentValues();
	    contentValue.put("type", msgType);
	    // One update per row, matched by id; rows whose type is unchanged are rewritten with the
	    // same value.
	    db.update(TABLE_NAME, contentValue, "id=?",
		    new String[] { msgID.toString() });
	}

	typeTable.clear();
	
	LogLib.Instance().insertLog("Upgrading finish", this.getClass().getName());
    }

    /**
     * Creates the shared instance only on the first call; later calls keep the original and ignore
     * their context.
     */
    public static void initInstance(Context context) {
	if (_singleInstance == null) {
	    _singleInstance = new SmsStorageHelper(context);
	}
    }

    public static SmsStorageHelper Instance() {
	return _singleInstance;
    }
}
