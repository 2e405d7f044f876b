/*
 * Shows and edits the settings of one vehicle, kept in a shared-preferences file named from the
 * intent's "id" extra, in either add mode (chosen by ACTION_ADD) or edit mode. In edit mode it
 * builds ten per-user subscreens at run time, and it keeps their titles and speed-dial slots
 * consistent as preferences change. When asked for needed SMS messages, it adds device commands
 * derived from the current values and from originalValues or getChanges(): a setup set for a new
 * vehicle, and speed-dial, user and setting updates for an existing one. Leaving by back or save
 * first checks that the vehicle number is non-empty and not a duplicate.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import com.dalsalix.util.LogLib;

import java.util.ArrayList;
import java.util.HashMap;

public class VehicleSettings extends SummaryPreferences
{
    /**
     * onCreate compares only against ACTION_ADD, so ACTION_EDIT and any other action both open the
     * screen in edit mode.
     */
    public static final String ACTION_ADD  = "com.dalsalix.m1move.vehicle_add";
    public static final String ACTION_EDIT = "com.dalsalix.m1move.vehicle_edit";

    /**
     * Written into new_vehicle_password for a new vehicle, so it is sent in the OWNER SMS unless
     * the user changes it.
     */
    public static final String DEFAULT_PASSWORD = "0000";

    /**
     * User preference keys are built as KEY_USER + index + suffix, e.g. "user_3phone"; the index
     * is later parsed as the single character after this prefix, so indices must stay
     * single-digit.
     */
    private static final String KEY_USER = "user_";
    private static final String KEY_USER_NAME = "name";
    private static final String KEY_USER_PHONE = "phone";
    private static final String KEY_USER_AUTH = "authority";
    private static final String KEY_USER_DELETE = "delete";
    private static final String KEY_SPEEDDIAL = "speeddial";
    
    /**
     * Speed-dial value meaning "no slot"; it is also the phone value sent for a slot that no user
     * holds.
     */
    private static final String NO_SPEED_DIAL = "0";

    /**
     * Values up to 10 keep indices 0..9 single-digit, as required by the key parsing in the delete
     * click handler and onSharedPreferenceChanged.
     */
    public static final int USER_COUNT = 10;

    /**
     * Read from the intent's "id" extra; it names the preferences file and is returned as the
     * action of the cancel result.
     */
    private String vehicleId;
    private boolean newVehicle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        vehicleId = intent.getStringExtra("id");

        // For an id of "7" this gives "vehicle_settings_7", so each vehicle has its own file.
        final String prefsName = "vehicle_settings_" + vehicleId;

        newVehicle = ACTION_ADD.equals(intent.getAction());

        // With readAgain false, XML defaults are written only on the first use of this file, so
        // saved values are not overwritten.
        PreferenceManager.setDefaultValues(this, prefsName, Context.MODE_PRIVATE, R.xml.vehicle_settings, false);

        // Must come before addPreferencesFromResource so that the inflated preferences read and
        // write the per-vehicle file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(prefsName);
        addPreferencesFromResource(R.xml.vehicle_settings);

        PreferenceScreen ps = getPreferenceScreen();

        if (newVehicle)
        {
            ps.removePreference(findPreference("old_vehicle_password"));
            ps.removePreference(findPreference("users"));

            // Initialize new vehicle password with the default password
            ((EditTextPreference) findPreference("new_vehicle_password")).setText(DEFAULT_PASSWORD);
        }
        else
        {
            ps.removePreference(findPreference("new_vehicle_password"));

            // The root adapter is kept so that user subscreen titles can be refreshed in the list
            // after a change.
            PreferenceScreen usersListScreen = (PreferenceScreen) ps.findPreference("users");
            userScreenListAdapter = (BaseAdapter) usersListScreen.getRootAdapter();
            for (int i = 0; i < USER_COUNT; i++)
            {
                addUserPrefScreen(usersListScreen, i);
            }
        }
        
        // Runs after the user subscreens are added, so they exist when the superclass initializes.
        initialize();
    }
    
    /**
     * Stays null in add mode, where the users screen is removed; onSharedPreferenceChanged checks
     * for that.
     */
    BaseAdapter userScreenListAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vehicle_settings_menu, menu);
        if (!newVehicle)
        {
            // Discard is only offered when adding a new vehicle
            menu.removeItem(R.id.discard);
        }
        return true;
    }

    @Override
    protected ArrayList<String> getNeededSmses()
    {

        ArrayList<String> smses = super.getNeededSmses();

        if (newVehicle)
        {
            // A new vehicle gets exactly three setup commands after the superclass ones: OWNER
            // with the chosen password, then COORD,ON and COORD,DEC.
            smses.add("OWNER," + getPreferenceValue("new_vehicle_password"));
            smses.add("COORD,ON");
            smses.add("COORD,DEC");
        }
        else
        {
            // Current values are compared against the originalValues snapshot, so only differences
            // turn into SMS messages.
            final HashMap<String, String> userPrefs = getUserPreferences(getPreferenceMap());
            final HashMap<String, String> origUserPrefs = getUserPreferences(originalValues);
            
            final HashMap<String, String> speedDials = getSpeedDials(userPrefs);
            final HashMap<String, String> origSpeedDials = getSpeedDials(origUserPrefs);
            
            System.out.println("speedDials:" + speedDials);
            System.out.println("origSpeedDials:" + origSpeedDials);
            
            // Both maps always hold slots "1" to "3", so each slot whose phone differs is sent;
            // e.g. if slot 2 moved from "555" to no user, this adds "SPEEDDIAL,2,0".
            for (String sd : speedDials.keySet())
            {
                if (!speedDials.get(sd).equals(origSpeedDials.get(sd)))
                {
                    smses.add("SPEEDDIAL," + sd + "," + speedDials.get(sd));
                }
            }

            for (int i = 0; i < USER_COUNT; i++)
            {
                final String userPhone = userPrefs.get(KEY_USER + i + KEY_USER_PHONE);
                final String userPhoneOrig = origUserPrefs.get(KEY_USER + i + KEY_USER_PHONE);
                final String userAuth = userPrefs.get(KEY_USER + i + KEY_USER_AUTH);
                final String userAuthOrig = origUserPrefs.get(KEY_USER + i + KEY_USER_AUTH);
                
                // A user is treated as unchanged only when the phone is non-empty and equal to the
                // original. For example, a phone changed from A to B sends "DELUSER,A" then
                // "ADDUSER,B,<auth>", while the same phone with a new authority sends only
                // ADDUSER.
                if (userPhone.length() > 0 && (userPhone.equals(userPhoneOrig)))
                {
                    // Same user, possibly auth change
                    if (!userAuth.equals(userAuthOrig))
                    {
                        smses.add("ADDUSER," + userPhone + "," + userAuth);
                    }

                }
                else
                {
                    // Different user, possibly deleted
                    if (userPhoneOrig.length() > 0)
                    {
                        smses.add("DELUSER," + userPhoneOrig);
                    }
                    if (userPhone.length() > 0)
                    {
                        smses.add("ADDUSER," + userPhone + "," + userAuth);
                    }
                }
            }
        }

        // If both old_password and new_password changed, this flag limits the output to one
        // PASSWORD message, which carries both values.
        boolean passWordSmsAdded = false;
        for (Preference pref : getChanges().keySet())
        {
            String sms = null;
            final String key = pref.getKey();
            if (key.equals("name"))
            {
                sms = "NAME," + getPreferenceValue("name");
            }
            else if (key.equals("sleep"))
            {
                // A checked box maps to "1" and an unchecked one to "0".
                sms = "SET,Sleep," + (isPreferenceChecked("sleep") ? "1" : "0");
            }
            else if (key.equals("alt_language"))
            {
                sms = "LANGUAGE," + getOnOffValue(pref);
            }
            else if (key.equals("trip"))
            {
                sms = "TRIP," + getOnOffValue(pref);
            }
            else if (!passWordSmsAdded && (key.equals("old_password") || key.equals("new_password")))
            {
                passWordSmsAdded = true;
                sms = "PASSWORD," + getPreferenceValue("old_password") + "," + getPreferenceValue("new_password");
            }
            
            if(sms != null)
            {
                smses.add(sms);
            }

        }
        
        return smses;
    }
    
    /**
     * Collects every entry whose key starts with "user_", keyed by the preference key string, so
     * values can be looked up by built keys such as "user_0phone"; each value is cast to String.
     */
    private HashMap<String,String> getUserPreferences(HashMap<Preference, Object> preferenceMap)
    {
        final HashMap<String,String> prefKeyMap = new HashMap<String,String>();
        
        for(Preference pref : preferenceMap.keySet())
        {
            if(pref.getKey().startsWith(KEY_USER))
            {
                prefKeyMap.put(pref.getKey(), (String) preferenceMap.get(pref));
            }
        }
        
        return prefKeyMap;
    }
    
    /**
     * Maps slots "1" to "3" to the phone number of the user that holds each slot. Users with no
     * slot or an empty phone are skipped, and a later user overwrites an earlier one for the same
     * slot. E.g. user_0speeddial "2" with user_0phone "123" gives {1=0, 2=123, 3=0}.
     */
    private HashMap<String,String> getSpeedDials(HashMap<String,String> userPrefMap)
    {
        final HashMap<String,String> speedDials = new HashMap<String,String>();
        speedDials.put("1",NO_SPEED_DIAL);
        speedDials.put("2",NO_SPEED_DIAL);
        speedDials.put("3",NO_SPEED_DIAL);
        
        for(int i=0; i<USER_COUNT; i++)
        {
            final String userPhone = userPrefMap.get(KEY_USER + i + KEY_USER_PHONE);
            final String speedDialSetting = userPrefMap.get(KEY_USER + i + KEY_SPEEDDIAL);
            if(speedDialSetting != null && !speedDialSetting.equals(NO_SPEED_DIAL) && userPhone != null && userPhone.length() > 0)
            {
                speedDials.put(speedDialSetting, userPhone);
            }
        }
        
        return speedDials;
    }

    @Override
    String getVehiclePhoneNumber()
    {
        // The concatenation with "" turns the stored value into a String.
        return "" + getPreferenceValue("number");
    }

    /**
     * Builds subscreen "user_N" with name, phone, speed-dial, authority and delete entries; their
     * keys share the "user_N" prefix that the diff and change logic depend on.
     */
    private void addUserPrefScreen(PreferenceScreen usersListScreen, int index)
    {
        final PreferenceScreen userScreen = getPreferenceManager().createPreferenceScreen(this);
        final String baseKey = KEY_USER + index;
        userScreen.setKey(baseKey);
        usersListScreen.addPreference(userScreen);

        final EditTextPreference nameTextPref = new EditTextPreference(this);
        nameTextPref.setKey(baseKey + KEY_USER_NAME);
        nameTextPref.setTitle(R.string.qtn_dalsalix_settingitem_username);
        nameTextPref.setDialogTitle(R.string.qtn_dalsalix_settingitem_username);
        nameTextPref.getEditText().setTransformationMethod(new SingleLineTransformationMethod());
        userScreen.addPreference(nameTextPref);

        final PhoneNumberPreference phoneTextPref = new PhoneNumberPreference(this);
        phoneTextPref.setKey(baseKey + KEY_USER_PHONE);
        phoneTextPref.setTitle(R.string.qtn_dalsalix_settingitem_userphone);
        phoneTextPref.setDialogTitle(R.string.qtn_dalsalix_settingitem_userphone);
        // An empty default lets the diff code call length() and equals() on the phone and treat
        // the user as absent.
        phoneTextPref.setDefaultValue("");
        phoneTextPref.getEditText().setTransformationMethod(new SingleLineTransformationMethod());
        userScreen.addPreference(phoneTextPref);
        
        final ListPreference speedDialPref = new ListPreference(this);
        speedDialPref.setEntries(R.array.speed_dial_list);
        speedDialPref.setEntryValues(R.array.speed_dial_list_values);
        speedDialPref.setDefaultValue(NO_SPEED_DIAL);
        speedDialPref.setKey(baseKey+KEY_SPEEDDIAL);
        speedDialPref.setTitle(R.string.qtn_dalsalix_settingitem_speeddial);
        speedDialPref.setDialogTitle(R.string.qtn_dalsalix_settingitem_speeddial);
        userScreen.addPreference(speedDialPref);

        final ListPreference authorityPref = new ListPreference(this);
        authorityPref.setEntries(R.array.authority_list);
        authorityPref.setEntryValues(R.array.authority_list_values);
        // GUEST is also the value doDeleteUser restores, so a deleted user matches a never-set
        // one.
        authorityPref.setDefaultValue("GUEST");
        authorityPref.setKey(baseKey + KEY_USER_AUTH);
        authorityPref.setTitle(R.string.qtn_dalsalix_settingitem_authority);
        authorityPref.setDialogTitle(R.string.qtn_dalsalix_settingitem_authority);
        userScreen.addPreference(authorityPref);

        final Preference delUserPref = new Preference(this);
        delUserPref.setKey(baseKey + KEY_USER_DELETE);
        delUserPref.setTitle(R.string.qtn_dalsalix_menu_deluser);
        delUserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                final String key = preference.getKey();
                // Parses the digit after "user_", e.g. "user_3delete" gives substring(5, 6) = "3".
                // The index is kept in a field because the dialog callback receives no key.
                delUserIndex = Integer.parseInt(key.substring(KEY_USER.length(), KEY_USER.length() + 1));
                showDialog(DIALOG_DEL_USER_ID);
                return false;
            }
        });
        userScreen.addPreference(delUserPref);

        // Sets the initial list title from any values already stored.
        updateUserName(index);
    }

    private int delUserIndex;

    /**
     * Sets the subscreen title to a 1-based number, a separator and the name, or the phone when
     * the name is empty, or an empty-user label. In index + 1 + getString(...) the int addition
     * happens first, so index 0 gives "1" + separator + text.
     */
    private void updateUserName(int index)
    {
        String listTitle;
        final String baseKey = KEY_USER + index;
        final EditTextPreference nameTextPref = (EditTextPreference) getPreferenceScreen().findPreference(baseKey + KEY_USER_NAME);
        final EditTextPreference phoneTextPref = (EditTextPreference) getPreferenceScreen().findPreference(baseKey
                + KEY_USER_PHONE);

        // Returns quietly when the user preferences are not on the screen, as in add mode.
        if (nameTextPref == null || phoneTextPref == null)
        {
            return;
        }
        
        listTitle = nameTextPref.getText();
        if(listTitle == null || listTitle.length() == 0)
        {
            if (phoneTextPref.getText() != null && phoneTextPref.getText().length() != 0)
            {
                listTitle = phoneTextPref.getText();
            }
            else
            {
                listTitle = getString(R.string.user_list_empty);
            }
        }
        
        final PreferenceScreen userScreen = (PreferenceScreen) getPreferenceScreen().findPreference(baseKey);
        userScreen.setTitle(index + 1 + getString(R.string.user_list_separator) + listTitle);
    }
    
    private void discardFinish()
    {
        // The cancel result carries vehicleId as the intent action, which is the only data it
        // returns.
        setResult(RESULT_CANCELED, new Intent().setAction(vehicleId));
        finish();
    }

    /**
     * Rejects a number that is null, blank, or just "+", then rejects a duplicate; each failure
     * shows its dialog and keeps the activity open.
     */
    private boolean canFinish()
    {
        boolean ok = true;

        final String phone = ((EditTextPreference) getPreferenceScreen().findPreference("number")).getText();
        if (phone == null || phone.trim().length() == 0 || phone.trim().equals("+"))
        {
            showDialog(DIALOG_EMPTY_NUMBER_ERR_ID);
            ok = false;
        }
        else if(hasSameNumber(phone))
        {
            showDialog(DIALOG_DUP_PHONE_NUMBER);
            ok = false;
        }
        return ok;
    }

    /**
     * Dialog ids for showDialog and onCreateDialog.
     */
    public static final int DIALOG_EMPTY_NUMBER_ERR_ID = 0;
    private static final int DIALOG_DEL_USER_ID = 1;
    private static final int DIALOG_DUP_PHONE_NUMBER = 2;

    /**
     * Counts saved vehicles whose number matches the entered one ignoring case and differs from
     * the "phoneNumber" extra; a duplicate is reported only when more than one such vehicle
     * exists.
     */
    private boolean hasSameNumber(String phone)
    {
        boolean hasSameNumber = false;
        
        String currentNumber = getIntent().getStringExtra("phoneNumber");

        if (currentNumber == null)
        {
            // A missing extra becomes an empty string, so no vehicle with a non-empty number is
            // excluded.
            currentNumber = new String();
        }
        
        final ArrayList<VehicleListData> vehicleList = new ArrayList<VehicleListData>();
        VehicleList.updateListData(VehicleSettings.this, vehicleList);
        int count = 0;
        for (VehicleListData vd : vehicleList)
        {
            if (vd.number.equalsIgnoreCase(phone) && !vd.number.equals(currentNumber))
            {
                count++;
            }
        }

        if (count > 1)
        {
            hasSameNumber = true;
        }
        
        return hasSameNumber;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.save:
                if (canFinish())
                {
                    // Runs the back-key path so onKeyDown repeats the checks, sets RESULT_OK and
                    // passes the event to the superclass before finish(); the synthetic event has
                    // repeat count 0, which the check in onKeyDown requires.
                    onKeyDown(KeyEvent.KEYCODE_BACK,
                            new KeyEvent(SystemClock.uptimeMillis() - 500, SystemClock.uptimeMillis(),
                                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                    finish();
                }
                return true;
            case R.id.discard:
                discardFinish();
                return true;
                
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press is handled; repeated key events go straight to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            boolean ok = true;
            // A new vehicle left with no changes is discarded with RESULT_CANCELED instead of
            // saved.
            if (newVehicle && getChanges().size() == 0)
            {
                discardFinish();
                ok = false;
            }
            else if (!canFinish())
            {
                ok = false;
            }

            if (!ok)
            {
                // Consuming the event keeps the activity open while an error dialog shows.
                return true;
            }
            setResult(RESULT_OK);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog;
        switch (id)
        {
            case DIALOG_DEL_USER_ID:

                builder.setMessage(R.string.qtn_dalsalix_user_delete_query)
                        .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                doDeleteUser();
                            }
                        }).setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_EMPTY_NUMBER_ERR_ID:

                final EditTextPreference phonePref = (EditTextPreference) getPreferenceScreen().findPreference("number");
                final CharSequence currentTitle = phonePref.getTitle();

                // Marks the number entry with "!! "; because showDialog reuses a created dialog,
                // this runs once per activity instance for this id.
                phonePref.setTitle("!! " + currentTitle);

                builder.setMessage(R.string.qtn_dalsalix_errornote_phonenumber).setPositiveButton(
                        R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
                
                case DIALOG_DUP_PHONE_NUMBER:
                    builder.setMessage("Phone number already added.").setPositiveButton(
                    R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    dialog.cancel();
                    }
                    });
                    dialog = builder.create();
                    break;
            default:
                // Ids not handled here go to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
    {
        super.onSharedPreferenceChanged(sp, key);
        try
        {
            // Keeps each speed-dial slot held by only one user: any other user with the same slot
            // is reset to "0". The change that this reset triggers has the value "0", so it falls
            // through to the title refresh below instead of repeating this loop.
            if (key.endsWith(KEY_SPEEDDIAL) && !sp.getString(key, "").equals(NO_SPEED_DIAL))
            {
                final String newValue = sp.getString(key, "");

                // A speed dial slot may belong to one user only
                for (int i = 0; i < USER_COUNT; i++)
                {
                    final String otherKey = KEY_USER + i + KEY_SPEEDDIAL;
                    if (!key.equals(otherKey))
                    {
                        final String oldValue = sp.getString(otherKey, "");
                        if (oldValue.equals(newValue))
                        {
                            ((ListPreference) findPreference(otherKey)).setValue(NO_SPEED_DIAL);
                        }
                    }
                }
            }
            else if (key.startsWith(KEY_USER))
            {
                // Parses the single-digit user index from keys such as "user_4name".
                final int index = Integer.parseInt(key.substring(KEY_USER.length(), KEY_USER.length() + 1));
                updateUserName(index);
                if (userScreenListAdapter != null)
                {
                    // Tells the users list to redraw with the updated subscreen titles.
                    userScreenListAdapter.notifyDataSetChanged();
                }
            }
        }
        catch (Exception ex)
        {
            // Failures such as a parse error are logged and not rethrown, so a bad key does not
            // stop the preference callback.
            LogLib.Instance().insertLog(ex, getClass().getName());
        }
    }

    /**
     * Clears the name and phone and resets authority to GUEST, while the speed-dial value is left
     * as it is. The empty phone later produces "DELUSER,<old phone>", and because getSpeedDials
     * skips users with an empty phone, any slot this user held is sent as "0".
     */
    private void doDeleteUser()
    {
        final String baseKey = KEY_USER + delUserIndex;
        
        System.out.println("doDeleteUser:" + delUserIndex +"/" + baseKey);

        ((EditTextPreference) findPreference(baseKey + KEY_USER_NAME)).setText(null);
        ((EditTextPreference) findPreference(baseKey + KEY_USER_PHONE)).setText("");
        ((ListPreference) findPreference(baseKey + KEY_USER_AUTH)).setValue("GUEST");
        
        // Refreshes the subscreen title, which now shows the empty-user label.
        updateUserName(delUserIndex);
    }
}
