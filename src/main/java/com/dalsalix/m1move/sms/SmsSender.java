package com.dalsalix.m1move.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.dalsalix.m1move.R;
import com.dalsalix.thread.JobObject;
import com.dalsalix.thread.JobUtil;
import com.dalsalix.util.HashLib;
import com.dalsalix.util.LogLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsSender{
	
    /** Max length of message, otherwise it will be split up my the gsm network */
    static final int SMS_MAX_LENGTH = 140;
    
    /** The character used to tie together messages */
    static final char STACK_CHAR = '>';
    
    public static final String DUMMY_PHONE = "+1234567890";
    
    private static final String JOB_GROUP = "SmsSender";
	
	private static List<String> stackMessages(final List<String> nonStackedSmses)
	{
		ArrayList<String> smses = new ArrayList<String>();
		
		String stackedSmses = "";	
		int stackedCount = 0;
		
		final int STACK_MAX_COUNT = 5;
		for (String sms : nonStackedSmses)
		{
			if (stackedCount == STACK_MAX_COUNT || stackedSmses.length() + sms.length() + 2 > SMS_MAX_LENGTH )	//+2 to account for added ">"s

			{	
				smses.add(stackedSmses);
				
				stackedSmses = "";
				stackedCount = 0;
			}
			
			if (stackedSmses.length() > 0)
				stackedSmses += STACK_CHAR;
				
			stackedSmses += sms;
			stackedCount ++;
		}
		smses.add(stackedSmses);
		
		return smses;
	}

	/**
	 * send sms commands to the given phone number with application context
	 * @param smses			The command for the Messages class to speak to server with
	 * @param phoneNumber	The destination phone number to send the sms commands to
	 * @param context		The application that initiated this earlier
	 */
	public static void sendMessages(String[] smses, String phoneNumber, Context context) {
		sendMessages(Arrays.asList(smses), phoneNumber, context); 
	   }

	   /**
	 * send sms command to the given phone number with application context
	 * @param sms			The command for the Messages class to speak to server with
	 * @param phoneNumber	The destination phone number to send the sms command to
	 * @param context		The application that initiated this earlier
	 */
	public static void  sendMessage(String sms,  String phoneNumber, Context context) {
		List<String> temp = new ArrayList<String>();
		temp.add(sms);
	  sendMessages(temp, phoneNumber, context); 
	}
	   
	/**
	 * send sms commands to the given phone number with application context
	 * @param smses			The command for the Messages class to speak to server with
	 * @param phoneNumber	The destination phone number to send the sms commands to
	 * @param context		The application that initiated this earlier
	 */
    public static void sendMessages(final List<String> smses, String phoneNumber, final Context context) {
        
    	final String SENT = "SMS_SENT";
    	
    	PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

    	BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {

                try {
        		switch (getResultCode())
        		{
        		case Activity.RESULT_OK:
            		//only add this prompt after result is okay
            		Toast.makeText(context, R.string.qtn_dalsalix_message_findsent, Toast.LENGTH_LONG).show();
        			break;
        			
        		default:
            		Toast.makeText(context, R.string.qtn_dalsalix_message_senderr, Toast.LENGTH_LONG).show();
        			break;
        		}
                } catch (Exception ex) {
                    LogLib.Instance().insertLog(ex, getClass().getName());
                }
                
        		try {
        			context.unregisterReceiver(this);
        		} catch (IllegalArgumentException ex) {
        			//probably have been unregistered beforehand
        			LogLib.Instance().insertLog(ex, getClass().getName());
        		}
    		}
        };
         
        try {
            context.registerReceiver(smsSentReceiver, new IntentFilter(SENT));
        } catch (Exception ex) {
            LogLib.Instance().insertLog(ex, SmsSender.class.getName());
        }
        
    	SmsManager smsManager = SmsManager.getDefault();
    	List<String> theMessages = stackMessages(smses);
    	
    	LogLib.Instance().insertLog("Sending SMS, Count: " + theMessages.size(), SmsSender.class.getName());
    	
    	boolean queued = false;
   		for (String sms : theMessages)
   		{
   			if (sms != null && sms.length() > 0)
   			{
	   			LogLib.Instance().insertLog("Sending: '" + sms + "' to " + phoneNumber, SmsSender.class.getName());
	   			if(!phoneNumber.equals(DUMMY_PHONE)){
	            try {
	   				JobUtil.Instance(JOB_GROUP).addJob(new SendSmsJob(sentPI, smsManager, phoneNumber, sms));
	   				queued = true;
	            }catch(Exception e) {
	            	
		    		//show and log error message
					String stackTrace = new String();
		    		StackTraceElement[] stackTraceElement = e.getStackTrace();
		    		
		    		StackTraceElement element = null;
		    		for(int i=0; i < stackTraceElement.length; i++){
		    			element = stackTraceElement[i];
		    			
		    			stackTrace += element.getFileName() + ",";
		    			stackTrace += element.getMethodName() + ",";
		    			stackTrace += element.getLineNumber() + "\n";
		    		}
		    							    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	    builder.setMessage("Error sending message: " + e.getMessage() + "\n" + stackTrace)
		    	           .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
		    	               @Override
		    	               public void onClick(DialogInterface dialog, int id) {
		    	                    dialog.cancel();
		    	               }
		    	           });
		    	    
		    	    AlertDialog alert = builder.create();
		    	    alert.show();

					LogLib.Instance().insertLog(e.getMessage() + "\n" + stackTrace);
	            }
	   			}
	   			else {
	   				Toast.makeText(context, R.string.str_cannot_sent_to_demo, Toast.LENGTH_LONG).show();
	   				System.out.println("DUMMY_PHONE, not actually sending. +1234567890");
	   			}
   			}
   		}
   		// With nothing queued, no sent broadcast comes to unregister the receiver.
   		if (!queued)
   			context.unregisterReceiver(smsSentReceiver);
	}
    
	private static class SendSmsJob implements JobObject{
		private int _jobID;
		private String _jobName;
		
		private PendingIntent _sentPI;
		private SmsManager _smsManager;
		private String _phoneNumber;
		private String _sms;
		
		public SendSmsJob(PendingIntent pendingIntent, SmsManager smsManager, String phoneNumber, String sms){
			_jobID = HashLib.hash(23, phoneNumber);
			_jobID = HashLib.hash(_jobID, sms);
			_jobName = "SendingSms:" + phoneNumber + ":" + String.valueOf(_jobID);
			_sentPI = pendingIntent;
			_smsManager = smsManager;
			_phoneNumber = phoneNumber;
			_sms = sms;
		}

		@Override
		public void run() {
			try
			{
				_smsManager.sendTextMessage(_phoneNumber, null, _sms, _sentPI, null);
			}catch(Exception e) {
				LogLib.Instance().insertLog(e.getMessage());
				// Reported as a failed send: the sent receiver tells the user and unregisters.
				try {
					_sentPI.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
				} catch (PendingIntent.CanceledException ce) {
					LogLib.Instance().insertLog(ce.getMessage());
				}
            }
		}

		@Override
		public String getJobName() {
			return _jobName;
		}

		@Override
		public long getJobID() {
			return _jobID;
		}
		
	}
}
