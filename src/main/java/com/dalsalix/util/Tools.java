package com.dalsalix.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.Display;

public class Tools {

    public static final int ES_NOT_AVAILABLE = 0;
    public static final int ES_AVAILABLE_READ_WRITE = 1;
    public static final int ES_AVAILABLE_READ_ONLY = 2;

    /**
     * Only MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY count as available; every other state maps to
     * ES_NOT_AVAILABLE.
     */
    public static int getExternalStorageState() {
        int retVal = ES_NOT_AVAILABLE;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            retVal = ES_AVAILABLE_READ_WRITE;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            retVal = ES_AVAILABLE_READ_ONLY;
        }

        return retVal;
    }

    static public String doScreenCapturer(Activity activity) {
        String retVal = "";

        return retVal;
    }

    /**
     * Returns a Configuration orientation constant: 1 portrait, 2 landscape, 3 square.
     */
    public static int getScreenOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int orientation = activity.getResources().getConfiguration().orientation;
        // Sometimes you may get undefined orientation Value is 0
        // simple logic solves the problem compare the screen
        // X,Y Co-ordinates and determine the Orientation in such cases
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            Configuration config = activity.getResources().getConfiguration();
            orientation = config.orientation;

            if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                // if height and widht of screen are equal then
                // it is square orientation
                if (display.getWidth() == display.getHeight()) {
                    orientation = Configuration.ORIENTATION_SQUARE;
                } 
                else { //if widht is less than height than it is portrait
                    if (display.getWidth() < display.getHeight()) {
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                    else { 
                        // if it is not any of the above it will defineitly be landscape
                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                    } 
                }
            }
        }
        return orientation; // return value 1 is portrait and 2 is Landscape Mode
    }

    /*
     * Function to unlock the device Orientation and allow it to switch between portrait and landscape
     */
    @SuppressWarnings("deprecation")
    public static void unlockScreenOrientation(Activity activity, int reqOrientation) {
        // Pass the value that lockScreenOrientation returned to restore the earlier request.
        activity.setRequestedOrientation(reqOrientation);
    }

    /*
     * Function to lock device to landscape or portrait
     * @return int previous orientation
     */
    @SuppressWarnings("deprecation")
    public static int lockScreenOrientation(Activity activity) {
        // The previous request is returned so unlockScreenOrientation can restore it.
        int retVal = activity.getRequestedOrientation();
        int reqOrientation;

        int currOrientation = getScreenOrientation(activity);
        // The case values match Configuration portrait and landscape; square or anything else
        // disables sensor-driven rotation.
        switch (currOrientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
            reqOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            reqOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        default:
            reqOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            break;
        }

        activity.setRequestedOrientation(reqOrientation);

        return retVal;
    }

    /**
     * Copies the text between occurrences of c. For example, removing 'a' from "banana" yields
     * "bnn", an empty s yields "", and a string without c comes back unchanged.
     */
    public static String removeCharFromString(char c, String s) {
        String part = new String();
        int offset = 0;
        int start = 0;

        do
        {
            offset = s.indexOf(c, offset);
            if (offset == -1)
            {
                // With no further match, the tail up to the end is copied and the loop then ends.
                offset =  s.length();
            }
            part  = part + s.substring(start, offset);

            offset++;
            start = offset;

        } while (offset != -1 && offset < s.length());

        return part;
    }
}
