/*
 * Subclass of AccessMode built with ACCESS_MODE_CACHE_ONLY; VALUE is one shared ready-made
 * instance.
 */
package com.dalsalix.map.accessmode;

import com.dalsalix.map.type.AccessMode;

 public class AccessModeCacheOnly extends AccessMode
 {
    public static final AccessModeCacheOnly VALUE = new AccessModeCacheOnly();
    
    public AccessModeCacheOnly() {
        super(ACCESS_MODE_CACHE_ONLY);
    }
    
}
