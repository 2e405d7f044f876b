package com.dalsalix.m1move;

/**
 *         Holds the current splash screen state.
 *         NOTE: <b>SplashScreenStateSaver is not to be used for storing user data!</b>
 */
public class SplashScreenStateSaver
{
    /**
     * Controls whether the splash screen is shown at runtime or not.
     */
    public boolean showSplashScreen = false;
}
