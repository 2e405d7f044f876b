/*
 * Shows the fuel refills of one vehicle, read from the launching intent, in a list and lets the
 * user add, edit and delete them. A new entry takes its date from a button, which a date picker
 * dialog sets, and its volume from a text field, and is inserted through
 * FuelHistoryDatabaseHelper. After each database change the adapter's list is reloaded and the
 * list view is notified. Editing shares a flag and the holder of the edited row: beginEdit sets
 * them and opens the edit dialog, and endEdit, reached from that dialog's buttons or cancel,
 * writes the change and clears them. The edited row's position and record id go into the saved
 * instance state, so an edit can resume after the activity is recreated.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FuelHistoryView extends Activity implements View.OnClickListener, View.OnFocusChangeListener  {
    
    /**
     * Dialog ids given to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DATE_DIALOG_ID = 1;
    private static final int EDIT_DIALOG_ID = 2;
    private Button _addButton;
    private Button _dateButton;
    private EditText _volumeEdit;
    private ListView _listFuelHistory;
    private VehicleListData _vehicleData;
    private FuelHistoryListAdapter _dataAdapter;
    private View _editFuelContent;
    /**
     * Position and record id of an edit restored from saved state; the dialog handlers use them
     * whenever _editViewHolder is null.
     */
    private Integer _prevPosition = null;
    private Long _prevHistoryID = null;
    
    /**
     * Bundle keys for the edit state; on restore, a value of -1 counts as absent.
     */
    private static final String BUNDLE_KEY_PREV_POSITION = "com.dalsalix.m1move.fuelhistoryview.pp";
    private static final String BUNDLE_KEY_PREV_HISTORY_ID = "com.dalsalix.m1move.fuelhistoryview.ph";
    
    /**
     * Builds a Calendar from the picked day and writes it to the date button in the adapter's
     * format, the same format the add handler parses back. While an edit runs the pick is ignored.
     */
    private DatePickerDialog.OnDateSetListener _dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if(!_isEditMode)
                _dateButton.setText(FuelHistoryListAdapter.simpleDateFormater.format(cal.getTime()));
        }
    };
    
    /**
     * Set by beginEdit or a restored edit and cleared by endEdit; while set, onClick ignores both
     * buttons and beginEdit refuses a second edit.
     */
    private boolean _isEditMode = false;
    private FuelHistoryListAdapter.ViewHolder _editViewHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fuel_history);
        // Inflated once and reused as the edit dialog's body, so onPrepareDialog and the OK
        // handler look up the same DatePicker and EditText.
        _editFuelContent = LayoutInflater.from(this).inflate(R.layout.fuel_history_edit_field, null);
        _vehicleData = new VehicleListData(getIntent());
        
        _listFuelHistory = (ListView)findViewById(R.id.fh_list_fuel_history);
        _dateButton = (Button)findViewById(R.id.fh_btn_date);
        _volumeEdit = (EditText)findViewById(R.id.fh_edit_volume);
        _addButton = (Button)findViewById(R.id.fh_btn_add);        
        _dateButton.setFocusable(false);
        _addButton.setFocusable(false);
        // With its text selected on focus, a typed volume replaces the previous value.
        _volumeEdit.setOnFocusChangeListener(this);
        
        setTitle(_vehicleData.name);
        
        // The date button starts at today, in the format that onClick parses when a refill is
        // added.
        Calendar cal = Calendar.getInstance ();
        _dateButton.setText(FuelHistoryListAdapter.simpleDateFormater.format(cal.getTime()));
        
        _addButton.setOnClickListener(this);
        _dateButton.setOnClickListener(this);
        
        // Loads this vehicle's rows before the adapter is attached, so stored history shows at
        // once.
        _dataAdapter = new FuelHistoryListAdapter(this, _vehicleData.id);
        _dataAdapter.updateList();
        _listFuelHistory.setAdapter(_dataAdapter);        
    }
    
    @Override
    protected void onResume() {    
        // Resume an edit that was in progress before the state was restored.
        if(_prevPosition != null) {
            _isEditMode = true;
            // Edit mode is set again here because onRestoreInstanceState may have set it before
            // the list existed; the holder is looked up at the saved position.
            _editViewHolder = _dataAdapter.getViewHolder(_prevPosition);           
        }
        super.onResume();
    }

        
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        System.out.println("=========== onRestoreInstanceState ===========");
        if(savedInstanceState != null) {
            // Android calls this after onStart and before onResume, so onResume sees what is set
            // here. Only a saved position turns edit mode on; a saved id alone only fills
            // _prevHistoryID.
            int prevPos = savedInstanceState.getInt(BUNDLE_KEY_PREV_POSITION, -1);
            long prevHistoryID = savedInstanceState.getLong(BUNDLE_KEY_PREV_HISTORY_ID, -1);
            if(prevPos != -1) {
                _prevPosition = new Integer(prevPos);
                _isEditMode = true;
            }
            if(prevHistoryID != -1) {
                _prevHistoryID = new Long(prevHistoryID);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        System.out.println("=========== onSaveInstanceState ===========");
        if(outState != null) {
            // A live holder is written in preference to restored values, since it describes the
            // edit shown now. With neither, nothing is written and a later restore leaves edit
            // mode off.
            if(_editViewHolder != null) {
                outState.putInt(BUNDLE_KEY_PREV_POSITION, _editViewHolder.position); 
                outState.putLong(BUNDLE_KEY_PREV_HISTORY_ID, _editViewHolder.historyID);
            }
            else {
                if(_prevPosition != null)
                    outState.putInt(BUNDLE_KEY_PREV_POSITION, _prevPosition);
                    
                if(_prevHistoryID != null)
                    outState.putLong(BUNDLE_KEY_PREV_HISTORY_ID, _prevHistoryID);                
            }
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Returns false and changes nothing if an edit is already running, so one row is edited at a
     * time. The dialog fills itself from vh in onPrepareDialog.
     */
    public boolean beginEdit(FuelHistoryListAdapter.ViewHolder vh) {         
        boolean started = true;  
        if(!_isEditMode) {
            _editViewHolder = vh;           
            _isEditMode = true;            
            
            System.out.println("Position: " + _editViewHolder.position);
            showDialog(EDIT_DIALOG_ID);
        }
        else {
            started = false;            
        }
        return started;
    }
    
    /**
     * Looks up the record at the holder's position in the adapter's current list and deletes it by
     * its id, then reloads the list. A null item leaves the database alone, but the helper is
     * still closed.
     */
    public void deleteItem(FuelHistoryListAdapter.ViewHolder viewHolder, int changeMode) {                
        FuelHistoryDatabaseHelper dbHelper = new FuelHistoryDatabaseHelper(this);
        Object item = _dataAdapter.getItem(viewHolder.position);
        if(item != null) {                       
            dbHelper.deleteHistory((int)((FuelHistoryDatabaseHelper.FuelHistoryData)item).historyID);                    
            _dataAdapter.updateList();
            _dataAdapter.notifyDataSetChanged();            
        }            
        dbHelper.close();
    }
    
    
    /**
     * Writes the new date and volume to the record at position for a non-undo change, then clears
     * all edit state, including _prevPosition, so a later save records no edit. Nothing happens
     * outside edit mode.
     */
    public boolean endEdit(int position, Date newDate, double newVolume, int changeMode) {
        boolean ended = false;
        if(_isEditMode) {
            // Zero means the edit was abandoned, so only the edit state is reset.
            if(changeMode != FuelHistoryListAdapter.CHANGE_MODE_UNDO) {
                FuelHistoryDatabaseHelper dbHelper = new FuelHistoryDatabaseHelper(this);    
                // The record is found by position in the adapter's list, so position must match
                // the list as it stands when the dialog closes.
                Object item = _dataAdapter.getItem(position);
                if(item != null) {                    
                    dbHelper.updateHistory((int)((FuelHistoryDatabaseHelper.FuelHistoryData)item).historyID, newDate, newVolume);
                    _dataAdapter.updateList();
                    _dataAdapter.notifyDataSetChanged();                    
                }            
                dbHelper.close();
            }
            _isEditMode = false;
            _editViewHolder = null;
            _prevPosition = null;
        }            
        return !_isEditMode ? true: ended;
    }

    public void onClick(View v) {
        
        if(!_isEditMode) {
            // Buttons are told apart by view id: add inserts a refill, and date opens the picker.
            if(v.getId() == _addButton.getId()) {            
                FuelHistoryDatabaseHelper dbHelper = new FuelHistoryDatabaseHelper(this);
                // These defaults survive a failed parse, and a refill is still inserted. For
                // example, a valid date with an empty volume field raises NumberFormatException
                // after the date is parsed, so the record gets that date and volume 0.
                Date theDate = new Date();
                double fuelVolume = 0;
                try {
                    // The button text is the String set from the adapter's formatter, so the cast
                    // and the parse match.
                    theDate = FuelHistoryListAdapter.simpleDateFormater.parse((String)_dateButton.getText());
                    fuelVolume = Double.parseDouble(_volumeEdit.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                dbHelper.insertHistory(_vehicleData.id, theDate, fuelVolume);
                dbHelper.close();
                _dataAdapter.updateList();
                _dataAdapter.notifyDataSetChanged();
            }
            else if(v.getId() == _dateButton.getId()) {        
                showDialog(DATE_DIALOG_ID);
            }
        }
    }

     
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;        
        // Today's date seeds the date picker the first time it is built.
        Calendar cal = Calendar.getInstance();
        
        switch (id) {
            case DATE_DIALOG_ID:                
                dialog = new DatePickerDialog(this, _dateSetListener, 
                                cal.get(Calendar.YEAR), 
                                cal.get(Calendar.MONTH), 
                                cal.get(Calendar.DAY_OF_MONTH));
                break;       
            case EDIT_DIALOG_ID:
                // Android's managed dialogs build this once and reuse it, so onPrepareDialog
                // refills its fields before every show.
                dialog = new AlertDialog.Builder(this)
                .setTitle("Edit")                
                .setView(_editFuelContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {                        
                        // The position comes from the live holder, or from the restored position
                        // when the activity was recreated during the edit.
                        int position;
                        if(_editViewHolder != null)
                            position = _editViewHolder.position;
                        else
                            position = _prevPosition;
                        DatePicker refuelDate = (DatePicker)_editFuelContent.findViewById(R.id.fe_date_refuel);
                        EditText refuelVolume = (EditText)_editFuelContent.findViewById(R.id.fe_edit_volume); 
                        // DatePicker months are zero-based like Calendar's, so they pass straight
                        // through; the time of day is midnight.
                        GregorianCalendar g = new GregorianCalendar(refuelDate.getYear(), refuelDate.getMonth(), refuelDate.getDayOfMonth());
                        // Change mode 1 writes the new date and volume; 0, used by cancel and
                        // back, and here for a volume that is not a number, ends the edit without
                        // touching the database.
                        try {
                            endEdit(position, g.getTime(), Double.parseDouble(refuelVolume.getText().toString()), FuelHistoryListAdapter.CHANGE_MODE_EDIT);
                        } catch (NumberFormatException e) {
                            endEdit(position, null, 0, FuelHistoryListAdapter.CHANGE_MODE_UNDO);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { 
                        int position;
                        if(_editViewHolder != null)
                            position = _editViewHolder.position;
                        else
                            position = _prevPosition;
                        endEdit(position, null, 0, FuelHistoryListAdapter.CHANGE_MODE_UNDO);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) { 
                        int position;
                        if(_editViewHolder != null)
                            position = _editViewHolder.position;
                        else
                            position = _prevPosition;
                        endEdit(position, null, 0, FuelHistoryListAdapter.CHANGE_MODE_UNDO);
                    }
                })
                .create();                
                break;
        };
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, so the date dialog always opens on today rather than on the last
        // pick.
        Calendar cal = Calendar.getInstance();
        
        switch (id) {
            case DATE_DIALOG_ID:                
                ((DatePickerDialog)dialog).updateDate(
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH));
                break;
            case EDIT_DIALOG_ID:
                DatePicker refuelDate = (DatePicker)_editFuelContent.findViewById(R.id.fe_date_refuel);
                EditText refuelVolume = (EditText)_editFuelContent.findViewById(R.id.fe_edit_volume);
                Date theDate = new Date();
                String theVolume;
                // With a live holder, values are read back from the row's displayed text, so the
                // date must be in the adapter's format; if parsing fails the picker shows today.
                if(_editViewHolder != null) {
                    try {
                        theDate = FuelHistoryListAdapter.simpleDateFormater.parse((String)_editViewHolder.dateRefuel.getText());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    theVolume = _editViewHolder.refuelVolume.getText().toString();                    
                }
                else {
                    // After recreation there is no holder, so the record is loaded from the
                    // database by its saved id and its volume is formatted with the adapter's
                    // number format.
                    FuelHistoryDatabaseHelper dbHelper = new FuelHistoryDatabaseHelper(this);
                    FuelHistoryDatabaseHelper.FuelHistoryData fhd = dbHelper.selectByHistoryID(_prevHistoryID);
                    theDate = fhd.date;
                    theVolume = FuelHistoryListAdapter.simpleNumberFormater.format(fhd.volume);
                    dbHelper.close();
                }
                
                cal.setTime(theDate);
                
                refuelDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                refuelVolume.setText(theVolume);
                break;
        };
    }

    /**
     * Registered only on the volume field, which is why the cast to EditText holds.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus)
            ((EditText)v).selectAll();
    }
    
}
