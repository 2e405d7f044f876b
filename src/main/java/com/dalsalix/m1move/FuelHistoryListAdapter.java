/*
 * Feeds one vehicle's refuel history into an Android list. updateList reloads the rows from
 * FuelHistoryDatabaseHelper.selectAll, which orders them newest date first, and drops every cached
 * row view. getView builds one ViewHolder per position on first request, keeps it in _viewTable
 * and rebinds its date and volume on each call. Each ViewHolder sends its row's edit and delete
 * clicks back to the owning FuelHistoryView, which decides whether editing may begin.
 */
package com.dalsalix.m1move;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class FuelHistoryListAdapter extends BaseAdapter
{		
	public static final SimpleDateFormat simpleDateFormater = new SimpleDateFormat("dd MMM yyyy");
	public static final NumberFormat simpleNumberFormater = NumberFormat.getNumberInstance();	
	/**
	 * Mode values passed to FuelHistoryView; only CHANGE_MODE_DELETE is used here, by the delete
	 * click.
	 */
	public static final int CHANGE_MODE_UNDO = 0;
	public static final int CHANGE_MODE_EDIT = 1;
	public static final int CHANGE_MODE_DELETE = 2;
	
	
		
	private FuelHistoryView _localContext = null;
	private LayoutInflater _inflater = null;
	/**
	 * Rows in list order, so position n in getView, getItem and getItemId indexes this list.
	 */
	private ArrayList<FuelHistoryDatabaseHelper.FuelHistoryData> _arrFuelHistory = new ArrayList<FuelHistoryDatabaseHelper.FuelHistoryData>();
	private String _vehicleID = "";
	
	/**
	 * Caches one ViewHolder per list position, so a row view is built once per position and kept
	 * until updateList; the convertView offered by the list is not used.
	 */
	public Hashtable<Integer, ViewHolder> _viewTable = new Hashtable<Integer, ViewHolder>();
	
	
	/**
	 * Holds additional info about the row view in the list and controls the some of
	 * it actions
	 *
	 */
	public static class ViewHolder implements View.OnClickListener
	{
		/**
		 * Receives the beginEdit and deleteItem calls from this row's buttons.
		 */
		private FuelHistoryView _currentListParent;
		public View currentView;
		
		public TextView dateRefuel;
		public TextView refuelVolume;
		public ImageView changeButton;
		public ImageView saveButton;
		public ImageView deleteButton;
		public ImageView undoButton;	
		
		public Button changeDate;
		public EditText changeVolume;		
		public boolean isInEditMode;
		
		/**
		 * Copied from the bound data in bindData, so the parent's handlers can tell which database
		 * row this is.
		 */
		public long historyID;
		public int position;
		
		public ViewHolder(View v, FuelHistoryView currentListParent)
		{
			currentView = v;			
			_currentListParent = currentListParent;
			
			dateRefuel = (TextView) v.findViewById(R.id.tr_refuel_date);
			refuelVolume = (TextView) v.findViewById(R.id.tr_refuel_volume);
			
			changeButton = (ImageView) v.findViewById(R.id.tr_img_edit);
			saveButton = (ImageView) v.findViewById(R.id.tr_img_save);
			deleteButton = (ImageView) v.findViewById(R.id.tr_img_delete);
			undoButton = (ImageView) v.findViewById(R.id.tr_img_undo);
			
			changeDate = (Button) v.findViewById(R.id.tr_btn_date);
			changeVolume = (EditText) v.findViewById(R.id.tr_edit_volume);
			
			// One holder listens to all four buttons and tells them apart by view id in onClick.
			changeButton.setOnClickListener( ViewHolder.this );
			saveButton.setOnClickListener( ViewHolder.this );
			deleteButton.setOnClickListener( ViewHolder.this );
			undoButton.setOnClickListener( ViewHolder.this ); 
		}

		public void setEditMode()
		{
		}		
		
		public void setViewMode()
		{
		}		
		
		public void requestForFocus()
		{
		}
		
		public void onClick(View v) 
		{
			if ( v.getId() == changeButton.getId() )
			{			
				
				// Edit mode is entered only when the parent accepts by returning true from
				// beginEdit.
				if ( _currentListParent.beginEdit( ViewHolder.this ) )
				{
					setEditMode();
					isInEditMode = true;					
				}
			}
			else if ( v.getId() == deleteButton.getId() )
			{
				_currentListParent.deleteItem( ViewHolder.this, CHANGE_MODE_DELETE );
			}
			else
			{
				// Any other click, from the save or undo button, returns the row to view mode.
				setViewMode();
				isInEditMode = false;  
			}
		}			
	}	
	
	
	public FuelHistoryListAdapter( FuelHistoryView context, String vehicleID )
	{
		_localContext = context;
		_inflater = LayoutInflater.from( _localContext );
		_vehicleID = vehicleID;		
	}
	
	@Override
	public int getCount() 
	{
		return _arrFuelHistory.size();
	}

	@Override
	public Object getItem( int position ) 
	{			
		System.out.println( "=== getItem: " + String.valueOf(position) );
		Object retVal = null;
		
		// A position at or past the end yields null instead of an exception.
		if ( position < _arrFuelHistory.size() ) 
		{
			retVal = _arrFuelHistory.get( position );
		}
		
		return retVal;
	}

	@Override
	public long getItemId(int position) 
	{				
		System.out.println( "=== getItemId: " + String.valueOf( position ) );		
		// The database historyID is used as the item id, so ids follow the rows across reloads.
		FuelHistoryDatabaseHelper.FuelHistoryData fhd = _arrFuelHistory.get( position );		
		return fhd.historyID;
	}
	
	/**
	 * Returns null for a position whose view getView has not built yet.
	 */
	public ViewHolder getViewHolder( int position )
	{
		Integer key = new Integer( position );
		return _viewTable.get( key );
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) 
	{			
		Integer key = new Integer( position );
		
		// The first request for a position inflates its row and caches the holder; later requests
		// reuse that same view.
		if ( _viewTable.containsKey( key ) == false )
		{
			View view = _inflater.inflate( R.layout.fuel_history_table_row_list_item, null, false );
			
			ViewHolder vh = new ViewHolder( view, _localContext );
			
			vh.position = position;
			_viewTable.put( key, vh );
			
			
			System.out.println( "=== #1 getView: " + String.valueOf(position) + ", " + view );		
		}
		
		ViewHolder vh = _viewTable.get( key );
		
		// Restore the focus if the row is being edited!!
		if ( vh.isInEditMode ) 
		{
			// isInEditMode survives rebinding because the holder is cached per position.
			vh.requestForFocus();
		}
		
		System.out.println( "=== #2 getView: " + String.valueOf(position)  + ", " + String.valueOf( vh.position ) );	
		
		// Data is rebound on every call, so a cached view shows whatever row now sits at its
		// position.
		bindData( position, vh );			
		
		
		return vh.currentView;
	}

	
	/**
	 * Does the binding of the adapter data to the item row views!!
	 * 
	 * @param position
	 * @param holder
	 */
	public void bindData( int position, ViewHolder holder )
	{	
		FuelHistoryDatabaseHelper.FuelHistoryData fhData = _arrFuelHistory.get( position );
				
		// The shared formatter is set on each bind to no grouping and exactly two fraction digits,
		// so a volume of 1234.5 shows as 1234.50 and 40 as 40.00, with the default locale's
		// separator.
		simpleNumberFormater.setGroupingUsed( false );
		simpleNumberFormater.setMaximumFractionDigits( 2 );
		simpleNumberFormater.setMinimumFractionDigits( 2 );
		
		holder.historyID = fhData.historyID;
		holder.dateRefuel.setText( simpleDateFormater.format( fhData.date ) );
		holder.refuelVolume.setText( simpleNumberFormater.format( fhData.volume ) );		
	}
	
	
	public void updateList()
	{	
		// Drops the current rows and all cached row views, then reads the vehicle's history
		// through a short-lived database helper that is closed right after the query; the list
		// redraws only after notifyDataSetChanged.
		_arrFuelHistory.clear();
		_arrFuelHistory = null;
		_viewTable.clear();
		_viewTable = null;
				
		FuelHistoryDatabaseHelper dbHelper = new FuelHistoryDatabaseHelper( _localContext );
		_arrFuelHistory = dbHelper.selectAll( _vehicleID );
		dbHelper.close();
		
		// A new empty cache makes getView build fresh holders for every position.
		_viewTable = new Hashtable<Integer, FuelHistoryListAdapter.ViewHolder>();
	}
	

	@Override
	public void notifyDataSetChanged() 
	{
		super.notifyDataSetChanged();
	}	

}
