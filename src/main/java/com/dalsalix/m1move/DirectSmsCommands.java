package com.dalsalix.m1move;

import android.content.Context;

import com.dalsalix.m1move.sms.SmsSender;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides mapping of the menu identifiers for one-click SMS commands.
 * Single instance uses the map of the menu identifiers in order to send SMS
 * commands which do NOT require additional parsing.
 */
public class DirectSmsCommands
{
    /**
     * Built once at class load and unmodifiable. Only commands whose text needs no user input
     * belong here.
     */
    private static final Map<Integer, String> COMMAND_MAP = createMap();


    private static Map<Integer, String> createMap()
    {
        final Map<Integer, String> result = new HashMap<Integer, String>();

        result.put( R.id.find, "FIND" );
        // The menu item and the button send the same command text.
        result.put( R.id.button_find, "FIND" );
        result.put( R.id.findnearest, "FIND,NEAR,5" );
        result.put( R.id.status, "STATUS" );

        return Collections.unmodifiableMap( result );
    }


    /**
     * Tries to handle the direct SMS command with the following identifier.
     * 
     * @param commandId Identifier to check
     * @param to Phone number to which the SMS should be sent
     * @param context Application context (needed to send the SMS)
     * 
     * @return <code>True</code> if the direct SMS command is handled correctly
     */
    public static boolean handleCommand( int commandId, String to, Context context )
    {
        // Check if the identifier is in the map for direct commands
        if ( COMMAND_MAP.containsKey( commandId ) )
        {
            SmsSender.sendMessage( COMMAND_MAP.get( commandId ), to, context );
            
            return true;
        }

        // An unmapped id sends nothing and returns false so the caller can handle it another way.
        return false;
    }

}
