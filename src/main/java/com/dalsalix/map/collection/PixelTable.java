/*
 * Maps GPoint keys to PointLatLng values in a Hashtable, the reverse direction of LatLangTable;
 * lookups rely on GPoint's equals and hashCode.
 */
package com.dalsalix.map.collection;

import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.PointLatLng;

import java.util.Hashtable;

public class PixelTable
{
    Hashtable _table = null;
    
    public PixelTable(int capacity)
    {
        _table = new Hashtable(capacity);
    } 
    
    public void put(GPoint key, PointLatLng value)
    {
        // Hashtable throws NullPointerException for a null key or value, and an equal key
        // overwrites the old entry.
        _table.put(key, value);
    } 
    
    public PointLatLng get(GPoint key)
    {
        PointLatLng ret = null;
        // Null when the key has no entry.
        ret = (PointLatLng)_table.get(key);
        return ret;
    }
    
    public boolean containsKey(GPoint key)
    {
        return _table.containsKey(key);
    }
    
    public void remove(GPoint key)
    {
        _table.remove(key);
    } 
    
    public void clear()
    {
        _table.clear();        
    }
    
    public int size()
    {
        return _table.size();        
    }
}
