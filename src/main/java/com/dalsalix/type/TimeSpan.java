package com.dalsalix.type;

/**
 * A duration in milliseconds, split into days and the hours, minutes and seconds left over.
 */
public class TimeSpan {
    private long _millis = 0;
    
    public TimeSpan(long millis) {
        _millis = millis;
    }
    
    public long getDays() {
        return _millis / 86400000L;
    }
    
    /**
     * 0 to 23; whole days are counted by getDays.
     */
    public long getHours() {
        return (_millis / 3600000L) % 24;
    }
    
    public long getMinutes() {
        return (_millis / 60000L) % 60;
    }
    
    public long getSeconds() {
        return (_millis / 1000L) % 60;
    }
}
