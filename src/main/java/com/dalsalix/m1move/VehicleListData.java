package com.dalsalix.m1move;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Simple class for transferring or persisting vehicle data
 */
public class VehicleListData
{
    public static final String KEY_UPDATE_SINCE_LAST_VISIT = "updateSinceLastVisit";
    public static final String KEY_STATUS = "status_";
    public static final String KEY_UNREAD = "unreadCount";    
    public static final String NAME_ID = "id";
    public static final String NAME_NAME = "name";
    public static final String NAME_NUMBER = "number";
    public static final String NAME_TYPE = "type";
    public static final String NAME_LIVE_TRACKING = "livetracking";
    public static final String NAME_FUEL_CAPACITY = "fuelcapacity";
    public static final String NAME_FUEL_CONSUMTION_RATE = "fuelconsumtionrate";
    public static final String NAME_REC_MODE_SAMPLE = "recmodesample";
    public static final String NAME_REC_MODE_COUNTRY = "recmodecountry";    
    
    // Unique ID
    public final String id;
    // Icon index - 1: Boat, 2: Car (default), 3: MC, 4: Truck, 5: Portable, 6: Spot
    public final int type;
    // User defined vehicle name
    public final String name;
    // Phone number of the vehicle
    public final String number;
    // Status
    public final String status;
    
    public final long unreadCount;
    public final boolean updateSinceLastVisit;
    
    public boolean liveTracking;
    public float fuelCapacity;
    public float fuelConsumtionRate;
    public boolean isRecModeSample;
    public String recModeCountry;
    /**
     * Constructor used for retrieving simple part of vehicle data for display
     * @param context Needed for retrieving Vehicle setting information
     * @param vehicleListPrefs List data to retrieve simple data from
     * @param id Unique id for vehicle
     */
    public VehicleListData(Context context, SharedPreferences vehicleListPrefs,
            String id)
    {
        // Per-vehicle settings file, separate from the list data in vehicleListPrefs.
        SharedPreferences vehiclePrefs = context.getSharedPreferences(
                "vehicle_settings_" + id, Context.MODE_PRIVATE);
        name = vehiclePrefs.getString(NAME_NAME, "ERROR");
        // Stored as a string. Default "2" means Car. A non-numeric value throws here.
        type = Integer.parseInt(vehiclePrefs.getString("vehicle_type", "2"));
        number = vehiclePrefs.getString(NAME_NUMBER, "");
        liveTracking = vehiclePrefs.getBoolean(NAME_LIVE_TRACKING, false);
        // If a parse fails, the fuel fields not yet parsed keep their default of 0.
        try
        {
            fuelCapacity = Float.parseFloat(vehiclePrefs.getString(NAME_FUEL_CAPACITY, "0.0"));
            fuelConsumtionRate = Float.parseFloat(vehiclePrefs.getString(NAME_FUEL_CONSUMTION_RATE, "0.0"));
        } catch (NumberFormatException e)
        {
           Toast.makeText(context, e.getMessage(), 4000).show();
        }
        isRecModeSample = vehiclePrefs.getBoolean(NAME_REC_MODE_SAMPLE, false);
        recModeCountry = vehiclePrefs.getString(NAME_REC_MODE_COUNTRY, "");
        // Without list data the vehicle shows no status and no unread count.
        if (vehicleListPrefs == null)
        {
            status = "";
            unreadCount = 0;
            updateSinceLastVisit = false;
        }
        else
        {
            // Keys are suffixed with the id, e.g. "status_" + id and "unreadCount" + id.
            status = vehicleListPrefs.getString(KEY_STATUS + id, "");
            unreadCount = vehicleListPrefs.getLong(KEY_UNREAD + id, 0);
            updateSinceLastVisit = vehicleListPrefs.getBoolean(KEY_UPDATE_SINCE_LAST_VISIT + id, false);
        }
        this.id = id;
    }

 
    /**
     * Saves all vehicle data into an intent
     * @param context Context to create an Intent for
     * @param toClass Class to use in intent
     * @return Intent constructed from vehicle data
     */
    public Intent createIntent(Context context, Class<?> toClass)
    {   
       // NaN is replaced by 0 in the fields themselves, not just in the extras.
       fuelCapacity = (Float.isNaN(fuelCapacity))?0:fuelCapacity;
       fuelConsumtionRate = (Float.isNaN(fuelConsumtionRate))?0:fuelConsumtionRate;
       return new Intent().setClass(context, toClass).putExtra(NAME_ID, id)
            .putExtra(NAME_NUMBER, number).putExtra(NAME_NAME, name)
            .putExtra(NAME_TYPE, type)
            .putExtra(NAME_LIVE_TRACKING, liveTracking)
            .putExtra(NAME_FUEL_CAPACITY, fuelCapacity)
            .putExtra(NAME_FUEL_CONSUMTION_RATE, fuelConsumtionRate)
            .putExtra(NAME_REC_MODE_SAMPLE, isRecModeSample)
            .putExtra(NAME_REC_MODE_COUNTRY, recModeCountry);
    }

    /**
     * Constructor used for retrieving vehicle data from an intent
     * @param intent Intent used for retrieving vehicle data information
     */
    public VehicleListData(Intent intent)
    {
        id = intent.getStringExtra(NAME_ID);
        name = intent.getStringExtra(NAME_NAME);
        number = intent.getStringExtra(NAME_NUMBER);
        // -1 when the extra is missing, which is outside the 1 to 6 icon range.
        type = intent.getIntExtra(NAME_TYPE, -1);
        liveTracking = intent.getBooleanExtra(NAME_LIVE_TRACKING, false);
        isRecModeSample = intent.getBooleanExtra(NAME_REC_MODE_SAMPLE, false);
        recModeCountry = intent.getStringExtra(NAME_REC_MODE_COUNTRY);
        try
        {
            fuelCapacity = intent.getFloatExtra(NAME_FUEL_CAPACITY, 0);
        } catch (NumberFormatException e)
        {
            fuelCapacity = 0;
        }
        try
        {
            fuelConsumtionRate = intent.getFloatExtra(NAME_FUEL_CONSUMTION_RATE, 0);
        } catch (NumberFormatException e)
        {
            fuelConsumtionRate = 0;
        }
        // List-only fields are not carried in the intent. A null status and an unread count of -1
        // mark this object as built from an intent.
        status = null;
        updateSinceLastVisit = false;
        unreadCount = -1;
    }
}
