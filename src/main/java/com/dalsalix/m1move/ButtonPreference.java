package com.dalsalix.m1move;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Button preference. Displays the button which calls some arbitrary action on push
 */
public class ButtonPreference extends Preference
{

    /**
     * Null until setOnButtonClick is called; until then only the default Preference click handling
     * runs.
     */
    private OnPreferenceClickListener _eventListener = null;


    public ButtonPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }


    /**
     * Sets the event listener called when the preference is clicked.
     * 
     * @param handler Preference handler
     */
    public void setOnButtonClick( OnPreferenceClickListener handler )
    {
        this._eventListener = handler;
    }


    @Override
    protected void onClick()
    {
        if ( this._eventListener != null )
        {
            // The custom handler runs before the standard handling in super.onClick, and its
            // return value is ignored.
            this._eventListener.onPreferenceClick( this );
        }

        super.onClick();
    }
}
