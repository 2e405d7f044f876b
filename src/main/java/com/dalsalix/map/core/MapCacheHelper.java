/*
 * Keeps a cache of map tiles: each tile's bytes go to a private app file, and a SQLite table
 * indexes those files by map type, x, y and zoom. putCache writes the table row and then the file.
 * checkCache and getCache look up the row and then read the file. clearCache and onUpgrade delete
 * the files named in the table before they remove its rows. exportCache copies every cached file
 * to a folder on external storage. One shared instance is made by initInstance and got back
 * through Instance.
 */
package com.dalsalix.map.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.MapType;
import com.dalsalix.util.LogLib;
import com.dalsalix.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MapCacheHelper extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION=3;
	private static final String DATABASE_NAME="m1movemapcache.db";
	private static final String TABLE_NAME="map_cache";
	private static final String TABLE_COLUMN_TILE_ID="tile_id";
	private static final String TABLE_COLUMN_MAP_TYPE="map_type";
	private static final String TABLE_COLUMN_POS_X="pos_x";
	private static final String TABLE_COLUMN_POS_Y="pos_y";
	private static final String TABLE_COLUMN_ZOOM="zoom";
	private static final String TABLE_COLUMN_TILE_FILE_NAME="tile_file_name";
	private static final String TABLE_COLUMN_TILE_FILE_SIZE="tile_file_size";
	private static final String TABLE_COLUMN_DOWNLOAD_DATE="download_date";
	/**
	 * tile_id is the primary key, filled from formatTileID, but every lookup below matches on the
	 * four columns map_type, pos_x, pos_y and zoom. download_date holds the text from
	 * SIMPLE_DATE_FORMAT.
	 */
	private static final String CREATE_QUERY="CREATE TABLE "+TABLE_NAME+" ("+TABLE_COLUMN_TILE_ID+" TEXT PRIMARY KEY, "+TABLE_COLUMN_MAP_TYPE+" INTEGER, "+TABLE_COLUMN_POS_X+" INTEGER, "+TABLE_COLUMN_POS_Y+" INTEGER, "+TABLE_COLUMN_ZOOM+" INTEGER, "+TABLE_COLUMN_TILE_FILE_NAME+" TEXT, "+TABLE_COLUMN_TILE_FILE_SIZE+" INTEGER, "+TABLE_COLUMN_DOWNLOAD_DATE+" DATE)";
	private static final String COUNT_QUERY="SELECT COUNT(*) FROM "+TABLE_NAME;
	private static final String CACHE_FILE_EXTENSION=".map";
	private static final String SQL_ASSIGN_BIND="=?";
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String[] TABLE_COLUMNS={
		  							TABLE_COLUMN_TILE_ID,TABLE_COLUMN_MAP_TYPE,TABLE_COLUMN_POS_X,
		  							TABLE_COLUMN_POS_Y,TABLE_COLUMN_ZOOM,TABLE_COLUMN_TILE_FILE_NAME,
									TABLE_COLUMN_TILE_FILE_SIZE,TABLE_COLUMN_DOWNLOAD_DATE
									};
	private static int KILO_BYTE=1024;
	private static int MEGA_BYTE=KILO_BYTE*KILO_BYTE;
	/**
	 * The default limit is 16 × 1024 × 1024 = 16,777,216 bytes.
	 */
	private static int DEFAULT_MAX_CACHE_SIZE=MEGA_BYTE*16;
	private static MapCacheHelper _singleInstance=null;
	private SQLiteDatabase _cacheDB;
	private String _cacheDirectory;
	private int _maxCacheSize;
	private Context _localContext;
	private SQLiteStatement _recCountStatement;
	/**
	 * getWritableDatabase creates or upgrades the database here, so onCreate or onUpgrade runs
	 * inside this constructor. That happens before any other method can touch _cacheDB.
	 */
	public MapCacheHelper(Context context)
	{
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
		_maxCacheSize=DEFAULT_MAX_CACHE_SIZE;
		_localContext=context;
		// This is a relative path that is added to the external storage root during export. For a
		// package "com.example" it becomes "/com.example/data/map_cache_file/".
		_cacheDirectory="/"+context.getPackageName()+"/data/map_cache_file/";
		_cacheDB=this.getWritableDatabase();
		_recCountStatement=_cacheDB.compileStatement(COUNT_QUERY);
	}
	@Override
	public void close()
	{
		try
		{
			_cacheDB.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public boolean isOpen()
	{
		return _cacheDB==null?false:_cacheDB.isOpen();
	}
	/**
	 * The count statement is compiled again because a compiled statement belongs to the database
	 * handle it came from.
	 */
	public void open()
	{
		_cacheDB=this.getWritableDatabase();
		_recCountStatement=_cacheDB.compileStatement(COUNT_QUERY);
	}
	/**
	 * Builds a fixed-width key from 1 digit of map type, 2 of zoom, 11 of x and 11 of y, which is
	 * 25 characters and matches the buffer size. For example, type 1, zoom 5, x 123 and y 45 give
	 * "105" + "00000000123" + "00000000045". A maximum integer digit count makes NumberFormat drop
	 * the high digits, so a type of 12 would be written as "2".
	 */
	private String formatTileID(MapType mapType,GPoint pos,int zoom)
	{
		StringBuffer tileID=new StringBuffer(25);
		NumberFormat formater=NumberFormat.getNumberInstance();
		formater.setMaximumFractionDigits(0);
		formater.setMinimumFractionDigits(0);
		formater.setGroupingUsed(false);
		formater.setMinimumIntegerDigits(1);
		formater.setMaximumIntegerDigits(1);
		tileID.append(formater.format(mapType.getNumericValue()));
		formater.setMinimumIntegerDigits(2);
		formater.setMaximumIntegerDigits(2);
		tileID.append(formater.format(zoom));
		formater.setMinimumIntegerDigits(11);
		formater.setMaximumIntegerDigits(11);
		tileID.append(formater.format(pos.getX()));
		formater.setMinimumIntegerDigits(11);
		formater.setMaximumIntegerDigits(11);
		tileID.append(formater.format(pos.getY()));
		return tileID.toString();
	}
	public String getMapCacheDir()
	{
		return _cacheDirectory;
	}
	/**
	 * Returns true if at least one row has this type, position and zoom. It returns false when the
	 * database is closed.
	 */
	public synchronized boolean checkCache(MapType mapType,GPoint pos,int zoom)
	{
		boolean retVal=false;
		String strTileID=formatTileID(mapType, pos, zoom);
		if(_cacheDB.isOpen())
		{
			Cursor cursor=_cacheDB.query(TABLE_NAME,TABLE_COLUMNS,TABLE_COLUMN_MAP_TYPE+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_X+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_Y+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_ZOOM+SQL_ASSIGN_BIND,new String[]{String.valueOf(mapType.getNumericValue()),String.valueOf(pos.getX()),String.valueOf(pos.getY()),String.valueOf(zoom)},null,null,null);
			if(cursor.moveToFirst())
			{
				retVal=true;
			}
			cursor.close();
		}
		return retVal;
	}
	/**
	 * Inserts or updates the index row, then overwrites the tile file. It returns false for a null
	 * buffer or a closed database. Otherwise it returns true, even when the file write failed and
	 * was only logged.
	 */
	public synchronized boolean putCache(MapType type,GPoint pos,int zoom,byte[] cacheBuff)
	{
		boolean retVal=false;
		if(cacheBuff==null)
		{
			return retVal;
		}
		String strTileID=formatTileID(type, pos, zoom);
		if(_cacheDB.isOpen())
		{
			Cursor cursor=_cacheDB.query(TABLE_NAME,TABLE_COLUMNS,TABLE_COLUMN_MAP_TYPE+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_X+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_Y+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_ZOOM+SQL_ASSIGN_BIND,new String[]{String.valueOf(type.getNumericValue()),String.valueOf(pos.getX()),String.valueOf(pos.getY()),String.valueOf(zoom)},null,null,null);
			boolean isFound=false;
			if(cursor.moveToFirst())
			{
				isFound=true;
			}
			cursor.close();
			Date currentDate=new Date();
			// The file name is the tile ID plus ".map", so the same tile always maps to the same
			// file and a new write replaces it.
			String tileFileName=strTileID+CACHE_FILE_EXTENSION;
			ContentValues args=new ContentValues();
			args.put(TABLE_COLUMN_TILE_FILE_NAME, tileFileName);
			args.put(TABLE_COLUMN_TILE_FILE_SIZE, cacheBuff.length );
			args.put(TABLE_COLUMN_DOWNLOAD_DATE, SIMPLE_DATE_FORMAT.format(currentDate));
			// A new row gets its key columns. An existing row only has its file name, size and
			// date refreshed.
			if(isFound==false)
			{
				args.put(TABLE_COLUMN_TILE_ID, strTileID );
				args.put(TABLE_COLUMN_MAP_TYPE, type.getNumericValue() );
				args.put(TABLE_COLUMN_POS_X, pos.getX() );
				args.put(TABLE_COLUMN_POS_Y,pos.getY() );
				args.put(TABLE_COLUMN_ZOOM, zoom );
				_cacheDB.insert(TABLE_NAME, null,args);
			}
			else
			{
				_cacheDB.update(TABLE_NAME,args,TABLE_COLUMN_MAP_TYPE+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_X+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_Y+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_ZOOM+SQL_ASSIGN_BIND,new String[]{String.valueOf(type.getNumericValue()),String.valueOf(pos.getX()),String.valueOf(pos.getY()),String.valueOf(zoom)});
			}
			//Save Cache File
			FileOutputStream fo=null;			
			// The old file is removed first, so earlier content is not left behind.
			_localContext.deleteFile(tileFileName);
			try
			{
				fo=_localContext.openFileOutput(tileFileName,Context.MODE_PRIVATE);
			}
			catch (Exception ex)
			{
				LogLib.Instance().insertLog(ex, this.getClass().getName());
			}
			try
			{ 
				fo.write(cacheBuff,0,cacheBuff.length);
				fo.flush();
			}
			catch (Exception ex)
			{
				LogLib.Instance().insertLog(ex, this.getClass().getName());
			} 
			if(fo!=null)
			{
				try
				{
					fo.close();
				}
				catch (Exception ex)
				{
					LogLib.Instance().insertLog(ex, this.getClass().getName());
				}
			}
			retVal=true;
		}
		return retVal;
	}
	/**
	 * Does nothing unless external storage can be read and written. It creates the target folder,
	 * then calls doExport once for each row in the table.
	 */
	public synchronized void exportCache()
	{
		if(Tools.getExternalStorageState()==Tools.ES_AVAILABLE_READ_WRITE)
		{
			File esRoot=Environment.getExternalStorageDirectory();
			File cacheDir=new File(esRoot.getAbsolutePath()+_cacheDirectory);
			if( cacheDir.exists()==false )
			{
				cacheDir.mkdirs();
			}
			if(_cacheDB.isOpen())
			{
				Cursor cursor=_cacheDB.query(TABLE_NAME,new String[]{TABLE_COLUMN_TILE_ID,TABLE_COLUMN_TILE_FILE_NAME},null,null,null,null,null);
				if(cursor!=null)
				{
					if(cursor.moveToFirst())
					{
						do
						{
							doExport(esRoot,cursor);
						}
						while(cursor.moveToNext());
					}
					if(cursor.isClosed()==false)
					{
						cursor.close();
					}
				}
			}
		}
	}
	/**
	 * The file names are read from the rows before the rows are deleted, because after the delete
	 * nothing records which files exist.
	 */
	public synchronized void clearCache()
	{
		if(_cacheDB.isOpen())
		{
			Cursor cursor=_cacheDB.query(TABLE_NAME,new String[]{TABLE_COLUMN_TILE_FILE_NAME},null,null,null,null,null);
			if(cursor.moveToFirst())
			{
				do
				{
					int columnIndex=cursor.getColumnIndex(TABLE_COLUMN_TILE_FILE_NAME);
					String tileFileName=cursor.getString(columnIndex);
					_localContext.deleteFile(tileFileName);
				}
				while(cursor.moveToNext());
			}
			cursor.close();
			_cacheDB.delete(TABLE_NAME,null,null);
		}
	}
	/**
	 * Runs COUNT(*) through the statement that was compiled when the database was opened.
	 */
	public synchronized long getCacheCount()
	{	
		long retVal=_recCountStatement.simpleQueryForLong();
		return retVal;
	}
	/**
	 * The cursor must contain the tile_id and tile_file_name columns, as the query in exportCache
	 * does. The private file is read into memory in 1 KB chunks and written to root + cache dir +
	 * tileID + ".map", replacing any file already there. A missing source file is logged and
	 * skipped.
	 */
	public synchronized void doExport(File esRoot,Cursor cursor)
	{
		int columnIndex=cursor.getColumnIndex(TABLE_COLUMN_TILE_FILE_NAME);
		String srcFileName=cursor.getString(columnIndex);
		columnIndex=cursor.getColumnIndex(TABLE_COLUMN_TILE_ID);
		String tileID=cursor.getString(columnIndex);
		FileInputStream fr=null;
		ByteArrayOutputStream arrayBuf=new ByteArrayOutputStream();
		boolean isFileExist=true;
		try
		{
			fr=_localContext.openFileInput(srcFileName);
		}
		catch (Exception ex)
		{
			LogLib.Instance().insertLog(ex, this.getClass().getName());
			isFileExist=false;
		} 
		if(isFileExist==true)
		{
			try
			{
				byte[] readBuff=new byte[KILO_BYTE];
				int byteReaded=fr.read(readBuff,0,readBuff.length);
				// read returns -1 at end of file, which ends the loop. Each pass copies between 0
				// and 1024 bytes.
				while(byteReaded>=0)
				{
					arrayBuf.write(readBuff,0,byteReaded);
					byteReaded=fr.read(readBuff,0,readBuff.length);
				}
				//Save As File	
				String destFileName=esRoot.getAbsolutePath()+getMapCacheDir()+tileID+CACHE_FILE_EXTENSION;
				File destTileFile=new File(destFileName);
				if(destTileFile.exists()==false)
				{
					destTileFile.createNewFile();
				}
				// false means the file is overwritten, not appended to.
				FileOutputStream fo=new FileOutputStream(destFileName,false);
				try
				{
					fo.write(arrayBuf.toByteArray(),0,arrayBuf.size());
					fo.flush();
				}
				finally
				{
					fo.close();
				}
			}
			catch (Exception e)
			{
				LogLib.Instance().insertLog(e, this.getClass().getName());
			}
		}
		else
		{
			String logMsg="Get From Cache, File Not Exists"+srcFileName;
			LogLib.Instance().insertLog(logMsg, this.getClass().getName());
		}
		if(fr!=null)
		{
			try
			{
				fr.close();
			}
			catch (Exception ex)
			{
				LogLib.Instance().insertLog(ex, this.getClass().getName());
			}
		}
		try
		{
			arrayBuf.close();
		}
		catch (IOException ex)
		{
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}
	/**
	 * Returns a cursor over all columns of every row, or null if the database is closed. The
	 * caller must hand the cursor to endIterateCache so it gets closed.
	 */
	public synchronized Cursor beginIterateCache()
	{
		Cursor retVal=null;
		if(_cacheDB.isOpen())
		{
			retVal=_cacheDB.query(TABLE_NAME,TABLE_COLUMNS,null,null,null,null,null);
		}
		return retVal;
	}
	public synchronized void endIterateCache(Cursor cursor)
	{
		if(cursor!=null)
		{
			if(cursor.isClosed()==false)
			{
				cursor.close();
			}
		}
	}
	/**
	 * Returns the tile's bytes from its private file. It returns null when there is no row or the
	 * file is missing. It also returns null when a read error occurred, because the buffer is
	 * reset in that case. It returns null for an empty file too, because of the size check.
	 */
	public synchronized byte[] getCache(MapType type,GPoint pos,int zoom)
	{
		byte[] retVal=null; 
		if(_cacheDB.isOpen())
		{
			Cursor cursor=_cacheDB.query(TABLE_NAME,TABLE_COLUMNS,TABLE_COLUMN_MAP_TYPE+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_X+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_POS_Y+SQL_ASSIGN_BIND+" AND "+TABLE_COLUMN_ZOOM+SQL_ASSIGN_BIND,new String[]{String.valueOf(type.getNumericValue()),String.valueOf(pos.getX()),String.valueOf(pos.getY()),String.valueOf(zoom)},null,null,null);
			if(cursor.moveToFirst())
			{
				int columnIndex=cursor.getColumnIndex(TABLE_COLUMN_TILE_FILE_NAME);
				String tileFileName=cursor.getString(columnIndex);
				FileInputStream fr=null;
				ByteArrayOutputStream arrayBuf=new ByteArrayOutputStream();
				boolean isFileExist=true;
				try
				{
					fr=_localContext.openFileInput(tileFileName);
				}
				catch (Exception ex)
				{
					LogLib.Instance().insertLog(ex,this.getClass().getName());
					isFileExist=false;
				} 
				if(isFileExist==true)
				{
					byte[] readBuff=new byte[KILO_BYTE];
		     	   	int byteReaded;
					try
					{
						byteReaded = fr.read(readBuff,0,readBuff.length);
						while(byteReaded>=0)
						{
							arrayBuf.write(readBuff,0,byteReaded);
							byteReaded = fr.read(readBuff,0,readBuff.length);
						}
					}
					catch (Exception ex)
					{
						// Reset so that a partly read tile gives null and never truncated bytes.
						arrayBuf.reset();
						LogLib.Instance().insertLog(ex, this.getClass().getName());
					}
					
				}
				else
				{
					String logMsg="Get From Cache, File Not Exists"+tileFileName;
					LogLib.Instance().insertLog(logMsg, this.getClass().getName());
				}
				if(arrayBuf.size()>0)
				{
					retVal=arrayBuf.toByteArray();
				}
				if(fr!=null)
				{
					try
					{
						fr.close();
					}
					catch (Exception ex)
					{
						LogLib.Instance().insertLog(ex, this.getClass().getName());
					}
				}
				try
				{
					arrayBuf.close();
				}
				catch (IOException ex)
				{
					LogLib.Instance().insertLog(ex, this.getClass().getName());
				}
			}
	  		cursor.close();
		}
		return retVal;
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// This runs only when the database file is first created.
		db.execSQL(CREATE_QUERY);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
	{
		//Log message
		LogLib.Instance().insertLog("Upgrading database from version "+String.valueOf(oldVersion)+" to "+String.valueOf(newVersion), this.getClass().getName());
		//Clear all the map cache
		LogLib.Instance().insertLog("Cleaning up map cache", this.getClass().getName());
		Cursor cursor=db.query(TABLE_NAME,new String[]{TABLE_COLUMN_TILE_FILE_NAME},null,null,null,null,null);
		int deleteCount=0;
		if(cursor!=null)
		{
			if(cursor.moveToFirst())
			{
				do
				{
					// Index 0 is safe because the query selects only tile_file_name.
					String tileFileName=cursor.getString(0);
					_localContext.deleteFile(tileFileName);
					deleteCount++;
				}
				while(cursor.moveToNext());
			}
			if(cursor.isClosed()==false)
			{
				cursor.close();
			}
		}
		LogLib.Instance().insertLog(String.valueOf(deleteCount)+" fiels(s) deleted", this.getClass().getName());
		//Drop the table
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
		onCreate(db);
		//Finish
		LogLib.Instance().insertLog("Upgrading finish", this.getClass().getName());
	}
	/**
	 * Only the first call creates the instance, so later calls with another context have no
	 * effect. Instance returns null until this has run.
	 */
	public static void initInstance(Context context)
	{
		if(_singleInstance==null)
		{
			_singleInstance=new MapCacheHelper(context);
		}
	}
	public static MapCacheHelper Instance()
	{
		return _singleInstance;
	}
}
