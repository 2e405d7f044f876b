/*
 * Shows a dialog for a vehicle built from the launching intent that asks whether to view a newly
 * received message. OK clears all of the app's notifications and opens MessageView at index 0.
 * Back cancels the dialog. Every dismissal, and any pause, finishes the activity.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Activity used to ask if the user wants to see the received message.
 * 
 */
public class SmsAlert extends Activity implements DialogInterface.OnDismissListener {
	/**
	 * Built in onCreate from the intent; it supplies the dialog title and the intent for
	 * MessageView.
	 */
	VehicleListData vehicleData;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vehicleData = new VehicleListData(getIntent());
        showDialog(0);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause keeps the prompt from coming back after the user leaves it.
        finish();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final SmsAlert alert = this;
        builder.setTitle(this.vehicleData.name)
        .setIcon(R.drawable.msg_alarm)
        .setMessage(R.string.qtn_dalsalix_alert_single)
        .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                NotificationManager mNM = (NotificationManager)alert.getSystemService(NOTIFICATION_SERVICE);
            	mNM.cancelAll();
        		alert.startActivity(alert.vehicleData.createIntent(alert, MessageView.class).putExtra("message_index", 0));
           }
        })
        .setNegativeButton(R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
            }
        });
        Dialog d = builder.create();
        // Cancelling also dismisses the dialog, so both buttons reach onDismiss and close the
        // activity.
        d.setOnDismissListener(this);
        return d;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	finish();
    }
}
