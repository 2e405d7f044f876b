/*
 * Edit-text preference whose dialog also shows a contacts button. Pressing that button hands the
 * preference to a SummaryPreferences through doContactsLookup. The button is created once per
 * preference and is re-parented into each dialog the preference opens.
 */
package com.dalsalix.m1move;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

public class PhoneNumberPreference extends EditTextPreference implements View.OnClickListener
{

	public static final int CB_ID = 0;
	ImageButton contactsButton = null;
	/**
	 * Must be set through setReceivingActivity before the button is pressed, since onClick calls
	 * it directly.
	 */
	private SummaryPreferences receivingActivity = null;

	public PhoneNumberPreference(Context context) {
		super(context);
		contactsButton = new ImageButton(this.getContext());
		contactsButton.setImageResource(R.drawable.android_contacts);
		contactsButton.setId(CB_ID);
		contactsButton.setOnClickListener(this);
	}

	public PhoneNumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		contactsButton = new ImageButton(this.getContext());
		contactsButton.setImageResource(R.drawable.android_contacts);
		contactsButton.setId(CB_ID);
		contactsButton.setOnClickListener(this);	
	}
		
	public void setReceivingActivity(SummaryPreferences sp)
	{
		receivingActivity = sp;
	}
	
	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		ViewGroup parent = (ViewGroup) getEditText().getParent();
		// A View can have only one parent, so a button left inside an earlier dialog's layout is
		// removed before it is added next to the edit text.
		ViewParent oldParent = contactsButton.getParent();
		if (oldParent != view) {
			if (oldParent != null) 
			{
				((ViewGroup)oldParent).removeView(contactsButton);
			}
			parent.addView(contactsButton);
		}
	}
	
	public void onClick(View v) {
        if (v == contactsButton) 
        {   
        	// The lookup receives this preference so it can target the field being edited.
        	receivingActivity.doContactsLookup(this);
        }
    }	
}
