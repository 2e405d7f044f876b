/*
 * Sets up and tears down app-wide singletons over the Android Application lifecycle and keeps
 * resources in step with locale changes. onCreate initialises the log, SMS storage and map cache
 * before starting the job processor. onTerminate stops the job threads, then closes the SMS and
 * map stores, and closes the log last so that the termination entry is written first.
 */
package com.dalsalix.m1move;

import android.app.Application;
import android.content.res.Configuration;

import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.MapCacheHelper;
import com.dalsalix.thread.JobUtil;
import com.dalsalix.util.LogLib;

import java.util.Locale;

public class AppM1Move extends Application
{   
    @Override
    public void onCreate()
    {
        super.onCreate();
        LogLib.initInstance(this);
        SmsStorageHelper.initInstance(this);
        MapCacheHelper.initInstance(this);

        // Initialize the job processor
        JobUtil.Instance().start();

        // Logged only after every helper above is initialised.
        LogLib.Instance().insertLog("APPLICATION CREATE", getClass().getName());
    }


    @Override
    public void onTerminate()
    {
        LogLib.Instance().insertLog("APPLICATION TERMINATED", getClass().getName());

        // Kill the core threads
        JobUtil.StopAllInstance();        

        // Closing storage base access instances
        SmsStorageHelper.Instance().close();
        MapCacheHelper.Instance().close();
        
	// Closing LOGS database instance
	LogLib.Instance().close();

        super.onTerminate();
    }


    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        LogLib.Instance().insertLog("CONFIGURATION CHANGED", getClass().getName());   
        super.onConfigurationChanged( newConfig );

        // The new configuration's locale becomes the process default, and the base context's
        // resources are updated so that strings follow it at once.
        Locale locale = newConfig.locale;
        locale.getLanguage();

        // Make it refresh locale and strings immediately
        Locale.setDefault( locale );
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics() );
    }
}
