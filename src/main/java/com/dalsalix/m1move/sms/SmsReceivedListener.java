package com.dalsalix.m1move.sms;

/**
 * Listener for sms received
 */
public interface SmsReceivedListener {
	
	/**
	 * Called when there's a new sms for that vehicleId, denoted by vehicleId
	 * 
	 * @param vehicleId The vehicle id for which the new sms is inserted
	 * @param newSmsID the sms DB id for the new sms record
	 */
	public void smsReceived(String vehicleId, long newSmsID);

}
