/*
 * Handles incoming SMS broadcasts by matching each sender to a vehicle whose stored number ends
 * with the normalized sender number, grouping the decoded messages per vehicle. onReceive does the
 * matching and hands the table to a job on a named JobQueue. The job stores one combined message
 * per vehicle and broadcasts SMS_RECEIVE_ACTION. It posts a vehicle list update to the static
 * handler, then raises an alarm activity, a toast, a notification or a sound. Activities that
 * register with addPopupContext change which of these happen; the list is shared under
 * _syncContext. getSmsReceiver builds per-vehicle receivers for the job's broadcast.
 */
package com.dalsalix.m1move.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.dalsalix.m1move.AppSettings;
import com.dalsalix.m1move.R;
import com.dalsalix.m1move.SmsAlert;
import com.dalsalix.m1move.VehicleList;
import com.dalsalix.m1move.VehicleListData;
import com.dalsalix.thread.JobObject;
import com.dalsalix.thread.JobQueue;
import com.dalsalix.thread.JobUtil;
import com.dalsalix.util.LogLib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Broadcast receiver for SMS
 *
 */
public class SmsReceiver extends BroadcastReceiver {

	/**
	 * Action for message que
	 */
	public static final String SMS_RECEIVE_ACTION =
		"com.dalsalix.m1move.sms.SMS_RECEIVE";
	
	
	/**
	 * Action for alert que
	 */
	public static final String ALERT_RECEIVE_ACTION =
		"com.dalsalix.m1move.sms.ALERT_RECEIVE";

	
	/**
	 * Intent's extra key for the message
	 */
	public static final String SMS_MESSAGE_CONTENT_EXTRA = "message_content";
	
	/**
	 * Intent's extra key for message id
	 */
	public static final String SMS_MESSAGE_ID_EXTRA = "message_id";
	
	/**
	 * Intent's extra key for the vehicle id associated with sms
	 */
	public static final String SMS_VEHICLE_ID_EXTRA = "vehicle_id";
	
	
	
	/**
	 * Guards every read and write of popupContexts, which the queued job reads while callers add
	 * and remove entries.
	 */
	private static final Object _syncContext = new Object(); 
	/**
	 * Active context that will prompt message
	 */
	private static ArrayList<Context> popupContexts = new ArrayList<Context>();
	
	/**
	 * A handler running on UI thread. Must be initialized at the UI thread. 
	 */
	private static Handler _handler = new Handler();
	
	/**
	 * Job that stores the received messages per vehicle and notifies the UI
	 */
	private static class SmsBroadcastJob implements JobObject{
		private Context _context = null;
		/**
		 * Owned by the job once passed in: run reads every list and then clears the map.
		 */
		private HashMap<VehicleListData, ArrayList<SmsMessage>> _smsTable = null;
		private Handler _handler = null;
		private ArrayList<String> _unknowNumber = null;
		
		public SmsBroadcastJob(Context context, Handler handler, HashMap<VehicleListData, ArrayList<SmsMessage>> msgTable, ArrayList<String> unknownNumber){
			_context = context;
			_smsTable = msgTable;
			_handler = handler;
			_unknowNumber = unknownNumber;
		}
		
		@Override
		public void run() {
			// Senders that matched no vehicle are only logged, not stored.
			int unknownNumberCount = _unknowNumber.size();
			
			//debugging purpose
			if(unknownNumberCount > 0){
				LogLib.Instance().insertLog("UNMANAGED NUMBER RECEIVED, COUNT: " + unknownNumberCount, 
						this.getClass().getName());
				
				for(int i=0; i < unknownNumberCount; i++){
					LogLib.Instance().insertLog("UNMANAGED NUMBER ("+ i + "): " + _unknowNumber.get(i), this.getClass().getName());
				}
			}
			
			HashMap<VehicleListData, String> vehicleMessages = new HashMap<VehicleListData, String>();
			HashMap<VehicleListData, Long> vehicleDates = new HashMap<VehicleListData, Long>();
			StringBuffer strBuffer = new StringBuffer();
			long smsTimeStamp = 0;
			ArrayList<SmsMessage> smses = null;
			int counter = 0;
			SmsMessage smsMsg = null;
			Context context = _context;
			
			
			
			// Each vehicle's message bodies are joined in list order with no separator, and the
			// timestamp kept is the last message's; parts "ABC" and "DEF" become "ABCDEF".
			for (VehicleListData vd : _smsTable.keySet())  {
				smses = _smsTable.get(vd);
				
				for (counter = 0; counter < smses.size(); counter++) {
					smsMsg = smses.get(counter);
					strBuffer.append(smsMsg.getMessageBody());
					smsTimeStamp = smsMsg.getTimestampMillis();
				}
				
				//add message for this vehicle
				vehicleMessages.put(vd, strBuffer.toString());
				
				//add timestamp for this vehicle
				vehicleDates.put(vd, smsTimeStamp);
				
				// Emptied per vehicle so the next vehicle's text does not include this one's.
				if(strBuffer.length() > 0){
					strBuffer.delete(0, strBuffer.length());
				}
			}
			
			if(strBuffer.length() > 0 ){
				strBuffer.delete(0, strBuffer.length());
			}
			
			_smsTable.clear();
			
			VehicleListData vd = null;
			DalsalixSmsMessage sms = null;
			String vID = "";
			// For each vehicle: store, broadcast, update the list, then alert or toast, then
			// notification or sound.
			if(vehicleMessages.size() > 0){
				//for each vehicle
				for(final VehicleListData lVd : vehicleMessages.keySet()){
					vd = lVd;
					sms = new DalsalixSmsMessage();
					sms.content = vehicleMessages.get(lVd);
					sms.date = new Date(vehicleDates.get(lVd));
					
					LogLib.Instance().insertLog("PROCESSING MESSAGE FOR, ID: (" + lVd.id + "), NAME: (" + lVd.name + ")", 
							getClass().getName());
					
					// save new messages into storage
					long newSmsId = SmsStorageHelper.Instance().insert(sms, vd.id);
					
					//send broadcast
					Intent bcIntent = new Intent(SmsReceiver.SMS_RECEIVE_ACTION);
					// Receivers from getSmsReceiver filter on this id and pass the new row id to
					// their listener.
					bcIntent.putExtra(SMS_VEHICLE_ID_EXTRA, vd.id);
					bcIntent.putExtra(SMS_MESSAGE_ID_EXTRA, newSmsId);
					context.sendBroadcast(bcIntent);
						
					
					String newStatus = null;
					// Info-type messages leave the status null when handed to updateVehicleData.
					if (sms.getType() != DalsalixSmsMessage.TYPE_INFO)
						newStatus = sms.getStatusText(vd.name);
	
					
					// Read after the insert above.
					long unreadCount = SmsStorageHelper.Instance().getUnreadCount(vd.id);
					int popupContextSize = 0;
					
					
					//notification popup thing
					Context popupContext = null;
					
					// Only the first registered context is used; its size is copied under the lock
					// so every later branch for this vehicle uses one value.
					synchronized (_syncContext) {
						popupContextSize = popupContexts.size();
					
						if(popupContextSize > 0){
							popupContext = popupContexts.get(0);
						}
					}
					
					
					final Context lContext = popupContext;
					
					final String lStatus = newStatus;
					final long iUnread = unreadCount;
					
					
					//update the vehicleList item
					vID = vd.id;
					
					final String lVID = vID;
					
					// Runs on the handler's thread, with a null context when no popup context is
					// registered.
					Runnable uRunnable = new Runnable() {
						@Override
						public void run() {
							VehicleList.updateVehicleData(lContext, lVID, lStatus, iUnread, true);			
						}
						};
					
					_handler.post(uRunnable);		
					
					
					
					
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from this non-activity
					// context.
					if (sms.getType() == DalsalixSmsMessage.TYPE_ALARM && AppSettings.isAlertsEnabled(context)) {
						Intent smsAlertIntent = vd.createIntent(context, SmsAlert.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(smsAlertIntent);
					} else if(popupContextSize > 0) {
						// show toast for special notifications
						String lToastMsg = sms.content;
						
						// The toast shows the full combined text for this vehicle.
						Runnable lRunnable = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(lContext, lToastMsg, Toast.LENGTH_LONG).show();
							}
							};
						
						_handler.post(lRunnable);
					}
					
					// if not already showing, set notification
					if (popupContextSize == 0) {
						// Notification id 1 is fixed, so each new one replaces the previous;
						// tapping it opens VehicleList.
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			
			
						int icon = R.drawable.icon;
						CharSequence tickerText = vd.name;
						long when = System.currentTimeMillis();
			
						CharSequence contentTitle = vd.name;
						CharSequence contentText = sms.content;
			
						Intent notificationIntent = new Intent(context, VehicleList.class);
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
						Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
							.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
							.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).build();
						
						mNotificationManager.notify(1, notification);
					} else {
						// With a popup context present, the notification is skipped and only the
						// ringtone plays.
						playSound(context);
					}
						
				}//end for(final VehicleListData lVd : vehicleMessages.keySet())
			}//end if
		}

		@Override
		public String getJobName() {
			// Name and id both come from this object's hashCode.
			return getClass().getName() + String.valueOf(hashCode());
		}

		@Override
		public long getJobID() {
			return hashCode();
		}
		
		/**
		 * Plays the configured ringtone, or the default notification sound when none is set, only
		 * if notification volume is non-zero; the player is released on completion, when muted, or
		 * on any exception.
		 */
		public void playSound(Context context) {
			MediaPlayer player = new MediaPlayer();
			try {
				String ringtoneURI = AppSettings.getAlertRingtone(context);
				if (ringtoneURI == null)
					player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				else
					player.setDataSource(context, Uri.parse(ringtoneURI));
		
			    AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	
			    // check that the ringer is turned on
			    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				    player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				    player.setLooping(false);
				    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    	@Override
				    	public void onCompletion(MediaPlayer mp) {
				    		mp.release();
				    	}
				    });
				    player.prepare();
				    player.start();
			    } else
				    player.release();
			}
			catch (IOException ioe) {player.release(); LogLib.Instance().insertLog(ioe,  getClass().getName());}
	        catch (Exception ex)	{player.release(); LogLib.Instance().insertLog(ex, getClass().getName());}
		}
		

	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null)
        	return;		//don't handle
        	
        // Each element of the standard "pdus" extra is one raw PDU byte array.
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus.length <= 0)
        	return;		//no pdu
        
        
        LogLib.Instance().insertLog("RECEIVING SMS NOTIFICATION, PDUS OBJECT LENGTH:" + String.valueOf(pdus.length), 
        		getClass().getName());
        
        //set up for multiple tables
        HashMap<VehicleListData, ArrayList<SmsMessage>> _smsTable = new HashMap<VehicleListData, ArrayList<SmsMessage>>();
        
        ArrayList<SmsMessage> smses;
        int counter;
        String phoneNumber;
        String truncatedNumber;
        // Filled by updateListData before any number is matched.
        ArrayList<VehicleListData> vehicles = new ArrayList<VehicleListData>();
        ArrayList<String> unknownNumber = new ArrayList<String>();
        
        //update the vehicle list data
        VehicleList.updateListData(context, vehicles);
        
        boolean bFound = false;
        for(counter = 0; counter < pdus.length; counter++){
        	SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[counter]);
        	phoneNumber = msg.getOriginatingAddress();
        	// Cut so local and international forms share a suffix: "+31612345678" loses 4
        	// characters to "12345678", "0031612345678" loses 5 to the same, a leading "1555521"
        	// is removed, and other numbers over 3 characters lose only their first.
        	truncatedNumber = msg.getOriginatingAddress();
        	
        	LogLib.Instance().insertLog("ITERATING PDU, no (" + (counter + 1) + "), PHONENUMBER (" + phoneNumber + ")", 
        			this.getClass().getName());
        	
        	//truncate so local and international numbers work
        	//shouldn't be right wrong in reply if get a too short phone number
        	if (truncatedNumber.charAt(0) == '+' && truncatedNumber.length() > 4)
        		truncatedNumber = truncatedNumber.substring(4, truncatedNumber.length());	//trim country specific
        	else if (truncatedNumber.charAt(0) == '0' && truncatedNumber.charAt(1) == '0' && truncatedNumber.length() > 5)
        		truncatedNumber = truncatedNumber.substring(5, truncatedNumber.length());	//trim country specific
        	else if (truncatedNumber.startsWith("1555521"))
        		truncatedNumber = truncatedNumber.substring("1555521".length(), truncatedNumber.length());	//trim dummy prefix
        	else  if (truncatedNumber.length() > 3)
        		truncatedNumber = truncatedNumber.substring(1, truncatedNumber.length());	//ASSUME 1 digit country code
        	
        	bFound = false;
	        	// check through list of vehicles
	        for (VehicleListData lVd : vehicles) {
				// The loop does not stop at a match, so a message is added to every vehicle whose
				// number ends with the cut sender number.
				if (lVd.number != null && lVd.number.endsWith(truncatedNumber)) {
					
					// createTable if necessary
					if (!_smsTable.containsKey(lVd)) {
						_smsTable.put(lVd, new ArrayList<SmsMessage>());
					}

					// add message to appropriate list
					smses = _smsTable.get(lVd);
					smses.add(msg);
					bFound = true;
				}
			}
	        
	        if(!bFound){
	        	//save this phone number for processing
	        	unknownNumber.add(phoneNumber);
	        }	
        }
        
        
        int unknowNumberSize = unknownNumber.size();

        
        //start a Job
        SmsBroadcastJob smsBoradcastJob = new SmsBroadcastJob(context, _handler, _smsTable, unknownNumber);
        // Work after matching runs in the queued job rather than inside onReceive.
        JobQueue jobQueue = JobUtil.Instance(getClass().getName());
        jobQueue.addJob(smsBoradcastJob);
        
        // Stops lower-priority receivers of this ordered broadcast only when the move-from-inbox
        // setting is on and every PDU matched a vehicle.
        if (AppSettings.isMoveFromInbox(context) && unknowNumberSize == 0) {
        	abortBroadcast();
        }
	}
	
	/**
	 * Same ringtone choice as the job's version; plays only when notification volume is non-zero
	 * and logs any exception.
	 */
	public void playSound(Context context) {
		try {
			MediaPlayer player = new MediaPlayer();
			String ringtoneURI = AppSettings.getAlertRingtone(context);
			if (ringtoneURI == null)
				player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			else
				player.setDataSource(context, Uri.parse(ringtoneURI));
	
		    AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		    // check that the ringer is turned on
		    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			    player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			    player.setLooping(false);
			    player.prepare();
			    player.start();
		    }
		}
		catch (IOException ioe) {LogLib.Instance().insertLog(ioe,  getClass().getName());}
        catch (Exception ex)	{ LogLib.Instance().insertLog(ex, getClass().getName());}
	}

	/**
	 * Return broadcast receiver that waits for specific vehicleId
	 * 
	 * @param vehicleId Get broadcasts for this vehicle ID
	 * @param listener Call the above listener
	 * @return The broadcast receiver that should be registered.
	 */
	public static BroadcastReceiver getSmsReceiver(final String vehicleId, final SmsReceivedListener listener) {
		// Meant to be registered by the caller for SMS_RECEIVE_ACTION.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			
			@Override
			/*
			 * if receive appropriate broadcast then will call the listener
			 */
			public void onReceive(Context context, Intent intent) {
				String vID = intent.getStringExtra(SMS_VEHICLE_ID_EXTRA);
				if (vID.equals(vehicleId)) {
					// -1 when the broadcast carries no message id.
					long newSmsID = intent.getLongExtra(SMS_MESSAGE_ID_EXTRA, -1);
					listener.smsReceived(vID, newSmsID);
				}
			}
		};
		return receiver;
	}
	
	
	
	/**
	 * Add the context that could prompt the message immediately
	 * @param context
	 */
	public static void addPopupContext(Context context) {
		synchronized (_syncContext) {
			// Duplicates are ignored; insertion order decides which context the job uses, always
			// the first.
			if (!popupContexts.contains(context))
				popupContexts.add(context);
		}
	}
	
	/**
	 * Remove from the list of active context that previously created by addPoupContext.
	 * @param context
	 */
	public static void removePopupContext(Context context) {
		synchronized (_syncContext) {
			// Has no effect when the context was never added.
			popupContexts.remove(context);
		}
	}
	
}
