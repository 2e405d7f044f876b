/*
 * Subclass of AccessMode that passes ACCESS_MODE_SERVER_AND_CACHE to its parent; VALUE is one
 * shared instance.
 */
package com.dalsalix.map.accessmode;

import com.dalsalix.map.type.AccessMode;

public class AccessModeServerAndCache extends AccessMode
{    
    public static final AccessModeServerAndCache VALUE = new AccessModeServerAndCache();
    
    public AccessModeServerAndCache() {
        super(ACCESS_MODE_SERVER_AND_CACHE);
    }

}
