/*
 * Maps PointLatLng keys to GPoint values in a Hashtable, so each lookup depends on PointLatLng's
 * equals and hashCode; a later put with an equal key replaces the earlier value.
 */
package com.dalsalix.map.collection;

import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.PointLatLng;

import java.util.Enumeration;
import java.util.Hashtable;

public class LatLangTable
{
    Hashtable _table = null;
    
    public LatLangTable(int capacity)
    {
        _table = new Hashtable(capacity);
    } 

    public void put(PointLatLng key, GPoint value)
    {
        _table.put(key, value);
    } 

    public GPoint get(PointLatLng key)
    {
        GPoint ret = null;
        // Null for a missing key; Hashtable rejects a null key with NullPointerException.
        ret = (GPoint)_table.get(key);
        return ret;
    }
    
    public boolean containsKey(PointLatLng key)
    {
        return _table.containsKey(key);
    }
    
    public void remove(PointLatLng key)
    {
        _table.remove(key);
    } 


    public void clear()
    {
        Enumeration en = _table.keys();
        PointLatLng s;
        
        while(en.hasMoreElements())
        {
            s = (PointLatLng)en.nextElement();
        }
        
        _table.clear();        
    }

    public int size()
    {
        return _table.size();        
    }
}
