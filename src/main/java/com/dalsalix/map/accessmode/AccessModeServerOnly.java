/*
 * Subclass of AccessMode built with ACCESS_MODE_SERVER_ONLY; VALUE offers one shared instance for
 * callers.
 */
package com.dalsalix.map.accessmode;

import com.dalsalix.map.type.AccessMode;

public class AccessModeServerOnly extends AccessMode
{    
    public static final AccessModeServerOnly VALUE = new AccessModeServerOnly();
   
    public AccessModeServerOnly() {
        super(ACCESS_MODE_SERVER_ONLY);
    }

}
