/*
 * Turns the messages held by a MessageList into filtered list rows, each with an icon, status
 * text, date text and an unread background. Filters are set through setTypeFilter and
 * setDateFilter, but the row count they produce is cached and only recomputed when
 * notifyDataSetChanged runs. bindData turns a visible row position into an index into messageData
 * by scanning the list with the same filters. It also records that pair so
 * getMessageIndexWithPosition can answer until the next notifyDataSetChanged clears the map.
 */
package com.dalsalix.m1move;

import android.view.View;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class MessageListAdapter extends TwoRowIconListAdapter {
	/**
	 * The order must match iconIndex in bindData: index 0 is the normal icon, and 1 to 6 follow
	 * the type checks in order.
	 */
	static int[] ICON_BITMAP_IDS = new int []
	    { R.drawable.msg_normal
	    , R.drawable.msg_find
	    , R.drawable.msg_find_nearest
	    , R.drawable.msg_alarm
	    , R.drawable.msg_trip
	    , R.drawable.msg_with_coord
	    , R.drawable.msg_info };

	/**
	 * Serves as both the adapter context and the data source; messageData and vehicleData are read
	 * from it.
	 */
	private MessageList messageList; 
	/**
	 * A value of -1 matches every type; any other value, including the initial 0, keeps only
	 * messages whose getType() equals it.
	 */
	private int _typeFilter = 0; 
	private int _dateFilter = 0; 
	/**
	 * Cached row count returned by getCount.
	 */
	private int _count;

	private Date _today;
	private Calendar _calendar;
	private int _timeOffsetValue;

	/**
	 * Maps visible row position to index in messageData; bindData fills it and
	 * notifyDataSetChanged empties it.
	 */
	private Hashtable<Integer, Integer> _messageListMapping;

	@Override
	protected int[] getBitmapIds () {
		return ICON_BITMAP_IDS;
	}

	public MessageListAdapter(MessageList context) {
		super(context);
		this.messageList = context;
		_typeFilter  = 0;
		_dateFilter  = 0;
		// Until the first notifyDataSetChanged, the count is the full list size with no filter
		// applied.
		_count = messageList.messageData.size();
		_today = new Date();
		_calendar = Calendar.getInstance();
		_messageListMapping = new Hashtable<Integer,Integer>();
	}

	public int getCount() {
		return _count;
	}

	public void setTypeFilter(int typeFilter){
		_typeFilter = typeFilter;
	}

	public void setDateFilter(int dateFilter){
		_dateFilter = dateFilter;
	}

	/**
	 * Starts from the full size and subtracts each message that fails a filter. For example, 10
	 * messages with 4 of the filtered type, one of them too old, gives 10 - 6 - 1 = 3.
	 */
	private void changeListCount(){
		_count = messageList.messageData.size(); 
		// A type filter of -1 shows all message types
		if(_typeFilter != -1) {
			for(DalsalixSmsMessage sms : messageList.messageData) {
				if(sms.getType() != _typeFilter)
					_count --;
				else
					if(!canDisplayDateFilter(sms)){
						_count --;
					}
			}
			if(_count < 0){
				_count = 0;
			}
		}else{
			for(DalsalixSmsMessage sms : messageList.messageData) {
				if(!canDisplayDateFilter(sms)){
					_count --;
				}
			}
		}
	}

	/**
	 * Moves now back by the filter's day offset and shows the message unless its date is before
	 * that instant. With the week filter, a message 8 days old is hidden. A NullPointerException,
	 * such as from a null date, yields false.
	 */
	public boolean canDisplayDateFilter(DalsalixSmsMessage sms){
		boolean canDisplay = false;
		try {
			switch(_dateFilter){
			case MessageList.MESSAGE_DATE_ALL: _timeOffsetValue = 0; 	break;
			case MessageList.MESSAGE_DATE_YESTERDAY: _timeOffsetValue = -1;	break;
			case MessageList.MESSAGE_DATE_WEEK: _timeOffsetValue = -7;	break;
			case MessageList.MESSAGE_DATE_MONTH1: _timeOffsetValue = -30;	break;	
			case MessageList.MESSAGE_DATE_MONTH2: _timeOffsetValue = -60;	break;
			case MessageList.MESSAGE_DATE_MONTH3: _timeOffsetValue = -90;	break;
			default: 						break;
			}

			// A fresh Calendar on each call measures the window from the current time, not from
			// when the adapter was built.
			_calendar = Calendar.getInstance();
			_calendar.add(Calendar.DATE, _timeOffsetValue);
			Date filterDate = new Date(_calendar.getTimeInMillis());
			
			if(_timeOffsetValue != 0){
				if(sms.date.before(filterDate)){
					canDisplay = false;
				}else{
					canDisplay = true;
				}
			}else{
				canDisplay = true;
			}
		} catch (NullPointerException ex){
			ex.printStackTrace();
		}
		return canDisplay;
	}
	
	public int getDateFilter(){
		return _dateFilter;
	}

	public int getTypeFilter() {
		return _typeFilter;
	}
	
	@Override
	public void bindData(int position, ViewHolder holder, View convertView) {

		// Position counts only rows that pass the filters, so it must be converted to an index in
		// the full list.
		int index = getSMSIndexWithPosition(position);
		_messageListMapping.put(position, index);

		DalsalixSmsMessage sms = messageList.messageData.get(index);
		if(sms != null && canDisplayDateFilter(sms)){
		    holder.text1.setText(sms.getStatusText(messageList.vehicleData.name));
		    holder.text2.setText(sms.formatSmsDateTime());
		    // Map the message type to its icon in ICON_BITMAP_IDS
		    int iconIndex = 0;
			int smsType = sms.getType();
		    if      (smsType == DalsalixSmsMessage.TYPE_FIND) iconIndex = 1 ;
		    else if (smsType == DalsalixSmsMessage.TYPE_FIND_NEAR) iconIndex = 2 ;
		    else if (smsType == DalsalixSmsMessage.TYPE_ALARM) iconIndex = 3 ;
		    else if (smsType == DalsalixSmsMessage.TYPE_TRIP) iconIndex = 4 ;
		    else if (smsType == DalsalixSmsMessage.TYPE_WITH_COORDINATE) iconIndex = 5 ;
		    else if (smsType == DalsalixSmsMessage.TYPE_INFO) iconIndex = 6 ;
		    
			holder.icon.setImageBitmap(mIcons[iconIndex]);
			if (sms.unread) 
				convertView.setBackgroundColor(unreadBgColor);
			else
				convertView.setBackgroundColor(defaultBgColor);

		}

		// Rows whose type differs from an active type filter are collapsed rather than just left
		// unfilled.
		if(_typeFilter != -1 && _typeFilter != sms.getType()){
			convertView.setVisibility(View.GONE);
		}else{
			convertView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Walks messageData and counts the messages that pass the filters until the counter reaches
	 * position. For example, with all types, a week window and messages [old, new, new], position
	 * 1 gives index 2. Returns 0 when no message matches.
	 */
	private int getSMSIndexWithPosition(int position){
		int index = 0;
		int counter = -1;
		
		if(_typeFilter == -1) {
			for(DalsalixSmsMessage tsms : messageList.messageData) {
				if(canDisplayDateFilter(tsms)){
					counter++;
					if(counter == position){
						return index;
					}
				}
				index++;
			}
		}

		// Reached when a specific type filter is set, or when the all-types scan found no match.
		counter = -1;
		index = 0;
		for(DalsalixSmsMessage tsms : messageList.messageData) {
			if(tsms.getType() == _typeFilter && canDisplayDateFilter(tsms)){
				counter++;
				if(counter == position){
					return index;
				}
			}
			index++;
		}
		return 0;
	}

	private void clearMessageMap(){
		_messageListMapping.clear();
	}
	
	/**
	 * The map is cleared and the count recomputed before the base notify, so the rebound rows see
	 * the new count and record fresh mappings.
	 */
	public void notifyDataSetChanged(){
		clearMessageMap();
		changeListCount();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Returns null for a position that has not been bound since the last notifyDataSetChanged.
	 */
	public Integer getMessageIndexWithPosition(Integer i){
		if(_messageListMapping.containsKey(i)){
			return _messageListMapping.get(i);
		}
		return null;
	}
}
