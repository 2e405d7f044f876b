package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalsalix.m1move.contacts.ContactAccessor;
import com.dalsalix.m1move.sms.SmsSender;
import com.dalsalix.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base preference UI activity, that includes support for displaying of the preference's current setting's 
 * along with preference name in summary field. Extends function of Preference Activity by adding 
 * features and functions not implemented by underlying framework. This includes tracking of changes 
 * made in the context of editing preference values.
 */

public class SummaryPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Map of Preference objects to their original values. */
    protected HashMap<Preference, Object> originalValues = new HashMap<Preference, Object>();

    /**
     * Subclasses call this once the preference screen is loaded. The snapshot is taken after the
     * summaries are set, so values present at this point form the baseline for getChanges.
     */
    protected void initialize() {
        initSummaries( getPreferenceScreen() );
        
        originalValues = getPreferenceMap();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    protected HashMap<Preference, Object> getPreferenceMap() {
        HashMap<Preference, Object> retVal = new HashMap<Preference, Object>();
        parsePreferences( getPreferenceScreen(), retVal );
        return retVal;
    }
    
    /**
     * Recurses into groups; only leaf preferences become keys, so categories and nested screens
     * are never compared.
     */
    private void parsePreferences( PreferenceGroup pg, HashMap<Preference, Object> map ) {
        for (int i = 0; i < pg.getPreferenceCount(); i++) {
            Preference p = pg.getPreference(i);
            if (p instanceof PreferenceGroup) {
                parsePreferences((PreferenceGroup) p, map);
            } else {
                map.put(p, getPreferenceValue(p));
            }
        }        
    }

    /**
     * Initialize summary texts for ListPreference and other types of items that support this
     * @param pg
     */
    private void initSummaries(PreferenceGroup pg) {
        for (int i = 0; i < pg.getPreferenceCount(); i++) {
            Preference p = pg.getPreference(i);
            if (p instanceof PreferenceGroup) {
                initSummaries((PreferenceGroup) p);
            } else {
                setSummary( p );
                // If this is a PhoneNumberPreference, set us as the one to receive its contacts result
                if ( p instanceof PhoneNumberPreference ) {
                    ((PhoneNumberPreference) p).setReceivingActivity( this );
                }
            }
        }
    }
    
    /*
     * Return the current value of the CheckBoxPreference as an "ON/OFF" string
     * 
     * @param pref a CheckBoxPreference item
     * 
     * @return the CharSequence will contain "ON" or "OFF" based on the current
     * value of the checkbox.
     */
    protected CharSequence getOnOffValue( Preference pref )
    {
        return ((CheckBoxPreference) pref).isChecked() ? "ON" : "OFF";
    }
    
    /**
     * key must name a CheckBoxPreference on this screen. A missing key gives null, and another
     * type throws ClassCastException.
     */
    protected boolean isPreferenceChecked( CharSequence key )
    {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference( key );
        return pref.isChecked();
    }
    
    protected Object getPreferenceValue( CharSequence key )
    {
    	return getPreferenceValue( findPreference( key ) );
    }

    /**
     * Generic function for returning the value of a Preference.
     * @param pref a Preference item
     * @return the value of the Preference, or null for unsupported types
     */
    protected Object getPreferenceValue( Preference pref )
    {
        // Unsupported types stay null in both snapshots, so they never appear in getChanges.
        Object value = null;
        if( pref instanceof ListPreference )
        {
        	ListPreference listPref = (ListPreference) pref;
        	value = listPref.getValue();
        }
        else if( pref instanceof EditTextPreference )
        {
        	EditTextPreference editTextPref = (EditTextPreference) pref;
        	value = editTextPref.getText();
        }
        else if( pref instanceof CheckBoxPreference ) {
        	value = ((CheckBoxPreference) pref).isChecked();
        }
        else if( pref instanceof DatePreference ) {
        	value = ((DatePreference) pref).getDate();
        }
        return value;
    }
    
    /**
     * ListPreference shows its display entry, not the stored value. Other types return their
     * current summary, so setSummary leaves them unchanged.
     */
    protected CharSequence getSummaryText( Preference pref ) {
        CharSequence entry = null;
        if( pref instanceof ListPreference )
        {
        	ListPreference listPref = (ListPreference) pref;
        	entry = listPref.getEntry();
        }
        else if( pref instanceof EditTextPreference )
        {
        	EditTextPreference editTextPref = (EditTextPreference) pref;
        	entry = editTextPref.getText();
        }
        else {
        	entry = pref.getSummary();
        }
        return entry;
    }

    protected void setSummary( Preference pref ) {
        pref.setSummary( getSummaryText( pref ) );
    }

    /** 
     * 
     * Listener method for handling preference changes.
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged( SharedPreferences sp, String key ) {
        // Keys from the same preferences file with no preference on this screen give null and are
        // ignored.
        Preference pref = findPreference( key );
        if ( pref != null ) {
            setSummary( pref );
        }
    }
    
    /**
     * Determine if the preferences have changed since activity initialization. 
     * 
     * @return true if any preference value differs from its original value.
     */
    public boolean hasChanges() {
        return getChanges().size() > 0;
    }
    
    public HashMap<Preference, Object> getChanges() {
        HashMap<Preference, Object> current = getPreferenceMap();
        HashMap<Preference, Object> changes = new HashMap<Preference, Object>();
        for (Preference p : current.keySet()) {
            // A null current value counts as a change only if the original was non-null; otherwise
            // equals decides. A preference missing from the original snapshot therefore counts as
            // changed once it has a value.
            if ( ( current.get( p ) == null && originalValues.get( p ) != null ) || ( ( current.get( p ) != null && !current.get( p ).equals( originalValues.get( p ) ) ) ) ) {
                changes.put( p, current.get( p ) );
            }
        }
        return changes;
    }
    
    /**
     * The base returns an empty list and getVehiclePhoneNumber returns null, so onKeyDown sends
     * nothing unless a subclass overrides both.
     */
    protected ArrayList<String> getNeededSmses() {
        // This should be overloaded in derived classes!
        return new ArrayList<String>();
    }
    
    String getVehiclePhoneNumber() {
        // This should be overloaded in derived classes!
        return null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event sends, so a held key does not resend. The SMSes go out before
        // super handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            List<String> smses = getNeededSmses();
            System.out.println("getNeededSMSes():" + smses);
            
            // Send SMSes that must be sent.
            if ((smses.size() > 0) && (getVehiclePhoneNumber() != null)){
            	SmsSender.sendMessages(smses, getVehiclePhoneNumber(), getApplicationContext());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
    List<String> phoneNumbers;
    
    public void doContactsLookup(PhoneNumberPreference phoneNumberPreference){
    	requestingPNP = phoneNumberPreference;
    	startActivityForResult(mContactAccessor.getContactPickerIntent(), SummaryPreferences.REQ_PICK_CONTACT);
    }	
        
    public final static int REQ_PICK_CONTACT = 0;
    public final static int DIALOG_PHONENUMBER_ID = 100;
    private PhoneNumberPreference requestingPNP = null;
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
        case (REQ_PICK_CONTACT) :
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                Cursor cursor =  managedQuery(contactData, null, null, null, null);
                
                phoneNumbers = mContactAccessor.getContactNumbers(this, cursor);
                
                if(phoneNumbers.size() == 0){
                    requestingPNP.getEditText().setText("+");
                }
                else if(phoneNumbers.size() == 1)
                	//ensure remove of dashes, spaces, etc.
                {
                	String phoneNumber = phoneNumbers.get(0);
                	if (phoneNumber != null) {
                		// Dashes and all whitespace are removed, so "+12 345-678" becomes
                		// "+12345678".
                		phoneNumber = Tools.removeCharFromString('-', phoneNumber).replaceAll("\\s+","");
                        requestingPNP.getEditText().setText(phoneNumber);
                	}
                }
                else if(phoneNumbers.size() > 1){
                    // With several numbers, the choice happens in the DIALOG_PHONENUMBER_ID
                    // dialog, which reads phoneNumbers and requestingPNP; that is why both are
                    // kept in fields. It is built anew for each pick.
                    removeDialog(DIALOG_PHONENUMBER_ID);
                    showDialog(DIALOG_PHONENUMBER_ID);
                }
            }
            break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
            case DIALOG_PHONENUMBER_ID: {
            	boolean paramsExist = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Probes both fields; if either is null, the dialog shows an error message instead
                // of a list.
                try {
                    final String[] numbers = phoneNumbers.toArray(new String[phoneNumbers.size()]);
                    requestingPNP.getEditText();
                } catch (NullPointerException e) {
                    paramsExist = false;
                }
                
                final String[] numbers = paramsExist ? phoneNumbers.toArray(new String[phoneNumbers.size()]) : null;
                final EditText editText = paramsExist ? requestingPNP.getEditText() : null;
                if (paramsExist) {
                    builder.setTitle(R.string.qtn_dalsalix_settingitem_vehiclenbr)
                    .setItems(numbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int item) {
                            // Only dashes are removed from the chosen number; whitespace is kept.
                            editText.setText(Tools.removeCharFromString('-', numbers[item]));
                        }
                    });
                    dialog = builder.create();
                } else {
                    builder.setMessage("There was a problem getting phone numbers from contact.")
                    .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                        }
                    });
                    dialog = builder.create();
                }
            }
        }
        return dialog;
    }

}
