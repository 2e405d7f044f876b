/*
 * Maps GPoint keys to Tile objects in a Hashtable and calls clear() on each Tile as it leaves the
 * table, whether one key is removed or the whole table is emptied. Reads and the keys/elements
 * enumerations hand out the stored Tiles directly.
 */
package com.dalsalix.map.collection;

import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.Tile;

import java.util.Enumeration;
import java.util.Hashtable;

public class TileTable
{
    Hashtable _table = null;
    
    public TileTable(int capacity)
    {
        _table = new Hashtable(capacity);
    } 

    public void put(GPoint key, Tile value)
    {
        _table.put(key, value);
    } 

    public Tile get(GPoint key)
    {
        Tile ret = null;
        ret = (Tile)_table.get(key);
        return ret;
    }
    
    public boolean containsKey(GPoint key)
    {
        return _table.containsKey(key);
    }
    
    public void remove(GPoint key)
    {
        // The containsKey check stops remove from calling clear() on a missing entry.
        if(_table.containsKey(key))
        {
            Tile tile = (Tile)_table.get(key);
            tile.clear();
            _table.remove(key);
        }
        
    }
    
    public Enumeration keys()
    {
        return _table.keys();
    }
 
    public Enumeration elements()
    {
        return _table.elements();
    }
    
    public void clear()
    {
        Enumeration en = _table.keys();
        GPoint key;
        Tile tile;
        
        // Every stored Tile is cleared before the table drops its references.
        while(en.hasMoreElements())
        {
            key = (GPoint)en.nextElement();
            tile = (Tile)_table.get(key);
            tile.clear();
        }
        
        _table.clear();        
    }

    public int size()
    {
        return _table.size();        
    }
}
