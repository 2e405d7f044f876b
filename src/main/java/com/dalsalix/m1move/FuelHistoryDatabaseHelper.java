package com.dalsalix.m1move;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Database helper for the vehicle refuel history
 *
 */
public class FuelHistoryDatabaseHelper extends SQLiteOpenHelper
{
	//Database definitions!!
	private static final String DATABASE_NAME = "m1movefuelhistory.db";	
	/**
	 * Raising this version runs onUpgrade, which drops the table and every stored refuel.
	 */
	private static final int DATABASE_VERSION = 2;
	
	// *************************************************************
	// TABLE DEFINITION FOR VEHICLES-FUEL-HISTORY
	// *************************************************************
	private static final String TABLE_COLUMN_HISTORY_ID = "history_id";
	private static final String TABLE_COLUMN_VEHICLE_ID = "vehicle_id";
	private static final String TABLE_COLUMN_DATE_REFUEL = "date_refuel";
	private static final String TABLE_COLUMN_REFUEL_VOLUME = "refuel_volume";	
		
	private static final String SQL_ASSIGN_BIND = "=?";	
	private static final String TABLE_NAME = "fuel_history";	
	
	//Create query based on the columns defined by the constants!!
	private static final String CREATE_QUERY = 
		"CREATE TABLE " + TABLE_NAME +
			" (" + TABLE_COLUMN_HISTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
			TABLE_COLUMN_VEHICLE_ID + " INTEGER, " +
			TABLE_COLUMN_DATE_REFUEL + " DATE, " +
			TABLE_COLUMN_REFUEL_VOLUME +" FLOAT)";	
	
	private static final String[] TABLE_COLUMNS = {TABLE_COLUMN_HISTORY_ID, TABLE_COLUMN_VEHICLE_ID, TABLE_COLUMN_DATE_REFUEL,TABLE_COLUMN_REFUEL_VOLUME};		
	/**
	 * Dates are stored as zero-padded year-month-day text, so plain string comparison and ordering
	 * match chronological order. SimpleDateFormat keeps mutable state, so use this shared instance
	 * from one thread at a time.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");	
	
	private SQLiteDatabase _db;
	
	/**
	 * Class for the transfer of fuel refuel data
	 */
	public static class FuelHistoryData
	{
		public long historyID;
		public Date date;
		public double volume;		
	}	
	
	/**
	 * Constructor 
	 */
	public FuelHistoryDatabaseHelper(Context context)
	{
		super( context, DATABASE_NAME, null, DATABASE_VERSION);
		// The database is opened for writing once here. Every method checks isOpen, so calls after
		// close() return their closed-database default instead of querying.
		_db = this.getWritableDatabase();		
	}	
	
	/**
	 * Exceptions are printed and swallowed, so calling this twice does not propagate an error.
	 */
	public void close()
	{
		try
		{
			_db.close();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates a new entry in the fuel history table.
	 *
	 * @param vehicleID Identifier of the vehicle
	 * @param theDate Date of the refuel
	 * @param value Refuel volume
	 */
	public void insertHistory( String vehicleID, Date theDate, double value )
	{		
		//Check if the Base is valid!!
		if (_db.isOpen())
		{		
			ContentValues args = new ContentValues();
			
			args.put( TABLE_COLUMN_VEHICLE_ID, vehicleID );
			// Only the day is kept; any time of day in theDate is dropped by the format.
			args.put(TABLE_COLUMN_DATE_REFUEL, SIMPLE_DATE_FORMAT.format( theDate ) );
			args.put( TABLE_COLUMN_REFUEL_VOLUME, value );
			
			// The return value of insert is ignored, so a failed insert is silent.
			_db.insert( TABLE_NAME, null, args );
		}
	}
	
	
	/**
	 * Selects a the fuel history row by historyID, returns null if there is no
	 * 
	 * history with that id!!
	 * 
	 * @param historyID
	 * @return
	 */
	public FuelHistoryData selectByHistoryID( long historyID )
	{
		// This stays null when the database is closed, no row matches, or the stored date cannot
		// be parsed.
		FuelHistoryData fuelHistoryData = null;
		
		//Is Database open?
		if ( _db.isOpen() )
		{
			// Getting item from db
			// query here !!
			Cursor cursor = _db.query( TABLE_NAME, 
										new String[] {TABLE_COLUMN_HISTORY_ID,
													  TABLE_COLUMN_DATE_REFUEL,
													  TABLE_COLUMN_REFUEL_VOLUME}, 					
													  TABLE_COLUMN_HISTORY_ID + SQL_ASSIGN_BIND,
													  new String[] {String.valueOf(historyID)},
													  null,
													  null, 
													  TABLE_COLUMN_DATE_REFUEL + " desc");
		
			if ( cursor.moveToFirst() )
			{			
				fuelHistoryData = new FuelHistoryData();
				
				try 
				{
					fuelHistoryData.date = SIMPLE_DATE_FORMAT.parse( cursor.getString(1) );
					fuelHistoryData.historyID = cursor.getInt( 0 );
					fuelHistoryData.volume = cursor.getDouble( 2 );
				}
				catch (ParseException e) 
				{
					// This should not happen bcuz all the data should be saved previosly as dates!!
					e.printStackTrace();					
					
					// Returns null rather than a half-filled object when the date text cannot be
					// parsed.
					fuelHistoryData = null;
				}				
			}
			
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}		
			
		}
		
		return fuelHistoryData;
	}
	
	/**
	 * Selects all fuel history of the vehicle in the base
	 * 
	 * @param vehicleID
	 * @return
	 */
	public ArrayList<FuelHistoryData> selectAll( String vehicleID )
	{
		// Null means the database was closed. An empty list means the vehicle has no history.
		ArrayList<FuelHistoryData> retValue = null;
		
		//Is Database open?
		if ( _db.isOpen() )
		{
			retValue = new ArrayList<FuelHistoryData>();
			
			// query here !!
		    Cursor cursor = _db.query( TABLE_NAME, 
		    			new String[] {TABLE_COLUMN_HISTORY_ID,
                                      TABLE_COLUMN_DATE_REFUEL,
                                      TABLE_COLUMN_REFUEL_VOLUME}, 
                                      
                                      TABLE_COLUMN_VEHICLE_ID + SQL_ASSIGN_BIND, 
                                      new String[] {vehicleID}, 
                                      null, 
                                      null, 
                                      TABLE_COLUMN_DATE_REFUEL + " desc");

			// Rows come newest first because of the descending date order. A row whose date fails
			// to parse is skipped, not returned.
			if ( cursor.moveToFirst() )
			{						    													
				do 
				{							
					FuelHistoryData fuelHistoryData = new FuelHistoryData();
					
					try 
					{
						fuelHistoryData.date = SIMPLE_DATE_FORMAT.parse( cursor.getString(1) );
						fuelHistoryData.historyID = cursor.getInt( 0 );
						fuelHistoryData.volume = cursor.getDouble( 2 );
						
						retValue.add( fuelHistoryData );
					}
					catch (ParseException e) 
					{
						// This should not happen bcuz all the data should be saved previosly as dates!!
						e.printStackTrace();						
					}
				}
				while ( cursor.moveToNext() );
			}
			
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		
		return retValue;
	}	
	
	/**
	 * Retruns the refuling history in the specified range for the specified
	 * vehicle 
	 * 
	 * @param vehicleID
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public ArrayList<FuelHistoryData> selectHistoryRange( String vehicleID, Date startDate, Date endDate )
	{
		ArrayList<FuelHistoryData> retValue = null;
		
		//Is Database open?
		if ( _db.isOpen() )
		{
			retValue = new ArrayList<FuelHistoryData>();
			
			// query here !!
			Cursor cursor = _db.query( TABLE_NAME, 
											new String[] {TABLE_COLUMN_HISTORY_ID,
														  TABLE_COLUMN_DATE_REFUEL,
														  TABLE_COLUMN_REFUEL_VOLUME}, 
			                                TABLE_COLUMN_VEHICLE_ID + SQL_ASSIGN_BIND + " AND " +
			                                TABLE_COLUMN_DATE_REFUEL + ">=?" + " AND " + TABLE_COLUMN_DATE_REFUEL + "<=?", 
			                                new String[] {vehicleID,
														  SIMPLE_DATE_FORMAT.format( startDate ),
														  SIMPLE_DATE_FORMAT.format( endDate )}, 
			                                null, 
			                                null, 
			                                TABLE_COLUMN_DATE_REFUEL + " desc");		
		
			if ( cursor.moveToFirst() )
			{			    			    
				
			    do 
			    {				    													
					FuelHistoryData fuelHistoryData = new FuelHistoryData();
					
					try 
					{
						fuelHistoryData.date = SIMPLE_DATE_FORMAT.parse( cursor.getString(1) );
						fuelHistoryData.historyID = cursor.getInt( 0 );
						fuelHistoryData.volume = cursor.getDouble( 2 );
						
						retValue.add( fuelHistoryData );
						
					} 
					catch (ParseException e) 
					{
						// This should not happen bcuz all the data should be saved previosly as dates!!
						e.printStackTrace();						
					}
			
			    }
			    while ( cursor.moveToNext() );			
			}
			
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
		}
		
		return retValue;
	}		
	
	/**
	 * Counts the history items in the rage of the start and end date
	 * 
	 * @param vehicleID
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public int refuelCount( String vehicleID, Date startDate, Date endDate )
	{
		// Returns -1 when the database is closed, so callers can tell that apart from zero
		// refuels.
		int retVal = 0;
		
		//Is Database open?
		if ( _db.isOpen() )
		{					
			// query here !!
		    Cursor cursor = _db.query( TABLE_NAME, 
		    						   new String[] {TABLE_COLUMN_HISTORY_ID,
		                                             TABLE_COLUMN_DATE_REFUEL,
		                                             TABLE_COLUMN_REFUEL_VOLUME}, 
		                                TABLE_COLUMN_VEHICLE_ID + SQL_ASSIGN_BIND + " AND " +
		                                TABLE_COLUMN_DATE_REFUEL + ">=?" + " AND " + TABLE_COLUMN_DATE_REFUEL + "<=?", 
		                                new String[] {vehicleID,
		                                              SIMPLE_DATE_FORMAT.format(startDate),
		                                              SIMPLE_DATE_FORMAT.format(endDate)}, 
		                                null, null, TABLE_COLUMN_DATE_REFUEL + " desc");		
		
			if ( cursor.moveToFirst() )
			{			    											
			    do 
			    {							
			    	retVal++;			    	
			    }
			    while ( cursor.moveToNext() );			
			}
			
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
		}
		else
		{
			retVal = -1;
		}
		
		return retVal;
	}
	
	/**
	 * Returns the refuel summary for the specified
	 * period for the specified vehicle
	 * 
	 * @param vehicleID
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public double refuelSummary( String vehicleID, Date startDate, Date endDate )
	{
		// Sums the volume column over the inclusive date range. For example, refuels of 10.5 and
		// 20.25 give 30.75. Returns -1 when the database is closed.
		double retVal = 0;
		
		//Is Database open?
		if ( _db.isOpen() )
		{		
			// query here !!
		    Cursor cursor = _db.query( TABLE_NAME, 
		    		new String[] {TABLE_COLUMN_HISTORY_ID,
		                          TABLE_COLUMN_DATE_REFUEL,
		                          TABLE_COLUMN_REFUEL_VOLUME}, 
		                                TABLE_COLUMN_VEHICLE_ID + SQL_ASSIGN_BIND + " AND " +
		                                TABLE_COLUMN_DATE_REFUEL + ">=?" + " AND " + TABLE_COLUMN_DATE_REFUEL + "<=?", 
		                                new String[] {vehicleID,
		                                              SIMPLE_DATE_FORMAT.format(startDate),
		                                              SIMPLE_DATE_FORMAT.format(endDate)}, 
		                                null, null, TABLE_COLUMN_DATE_REFUEL + " desc");		
		
			if ( cursor.moveToFirst() )
			{			    											
			    do 
			    {							
			    	retVal += cursor.getDouble( 2 );			    	
			    }
			    while ( cursor.moveToNext() );			
			}
			
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
		}
		else
		{
			retVal = -1;
		}
		
		return retVal;
	}	
	
	/**
	 * Counts the history items in the rage of the start and end date
	 * 
	 * @param vehicleID
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public int historyCount( String vehicleID, Date startDate, Date endDate )
	{
		// Uses the same query as refuelCount and returns the same values, including -1 for a
		// closed database.
		int counter = 0;
		
		//Is Database open?
		if ( _db.isOpen() )
		{					
			// query here !!
		    Cursor cursor = _db.query( TABLE_NAME, 
		    		new String[] {TABLE_COLUMN_HISTORY_ID,
		                          TABLE_COLUMN_DATE_REFUEL,
		                          TABLE_COLUMN_REFUEL_VOLUME},  
		                                TABLE_COLUMN_VEHICLE_ID + SQL_ASSIGN_BIND + " AND " +
		                                TABLE_COLUMN_DATE_REFUEL + ">=?" + " AND " + TABLE_COLUMN_DATE_REFUEL + "<=?", 
		                                new String[] {vehicleID,
		                                              SIMPLE_DATE_FORMAT.format(startDate),
		                                              SIMPLE_DATE_FORMAT.format(endDate)}, 
		                                null, null, TABLE_COLUMN_DATE_REFUEL + " desc");		
		
			if ( cursor.moveToFirst() )
			{			    											
			    do 
			    {							
			    	counter++;			    	
			    }
			    while ( cursor.moveToNext() );			
			}
			
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		else
		{
			counter = -1;
		}
		
		return counter;
	}

	/**
	 * Updates an existing row
	 *
	 * @param fuelHistoryID Identifier of the history row
	 * @param theDate New refuel date
	 * @param volume New refuel volume
	 */
	public int updateHistory( int fuelHistoryID, Date theDate, double volume )
	{		
		// Returns the number of rows changed: 0 when the id does not exist or the database is
		// closed. The vehicle id is never changed here.
		int retVal = 0;
		
		//Check if the Base is valid!!
		if ( _db.isOpen() )
		{ 
			ContentValues args = new ContentValues();
			
			args.put(TABLE_COLUMN_DATE_REFUEL, SIMPLE_DATE_FORMAT.format( theDate ) );
			args.put( TABLE_COLUMN_REFUEL_VOLUME, volume );
					
			retVal = _db.update( 
						 TABLE_NAME, 						 
						 args, 
						 TABLE_COLUMN_HISTORY_ID + SQL_ASSIGN_BIND, 
						 new String[] {String.valueOf( fuelHistoryID )}
							);			
		}
		
		return retVal;
	}	
	
	/**
	 * Deletes a row from the list
	 * 
	 * @param fuelHistoryID
	 * @return number of deleted rows
	 */
	public int deleteHistory( int fuelHistoryID )
	{
		int retVal = 0;
		
		if ( _db.isOpen() )
		{
			retVal = _db.delete( TABLE_NAME, 
					  TABLE_COLUMN_HISTORY_ID + SQL_ASSIGN_BIND, 
					  new String[] {String.valueOf( fuelHistoryID )}
					  );
		}
		
		return retVal;
	}

	/**
	 * Deletes ALL rows for a specific vehicle from the list
	 * 
	 * @param vehicleID
	 * @return number of deleted rows
	 */
	public int deleteHistoryForVehicle( String vehicleID )
	{
		int retVal = 0;
		
		if ( _db.isOpen() )
		{
			// Removes every row for the vehicle. Returns 0 when none exist or the database is
			// closed.
			retVal = _db.delete( TABLE_NAME, 
					  TABLE_COLUMN_VEHICLE_ID + SQL_ASSIGN_BIND, 
					  new String[] {String.valueOf( vehicleID )}
					  );
		}
		
		return retVal;
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{		
		db.execSQL( CREATE_QUERY );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{		
		//Drops the old table!!
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		//Creates the Database from scratch
		this.onCreate(db);		
	}	
	
}
