/*
 * Holds one TileTable per position in a LinkedList; getTileWithNoLock treats that position as a
 * zoom level and looks a tile up by GPoint inside the chosen table. Indexed calls tolerate bad
 * indices by returning null or doing nothing, while enqueue and dequeue add at the tail and take
 * from the head under the list object's own lock. SYNC_OBJECT is a separate public lock that no
 * method here takes.
 */
package com.dalsalix.map.collection;

import com.dalsalix.collection.LinkedList;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.Tile;

public class TileTableList
{
    public final Object SYNC_OBJECT = new Object();
    LinkedList _list = null;
    
    public TileTableList()
    {
        _list = new LinkedList();
    } 
    public TileTableList(int capacity)
    {
        _list = new LinkedList(capacity);
    } 

    public void add(TileTable table)
    {
        _list.addElement(table);
    } 

    public TileTable get(int index)
    {
        TileTable ret = null;
        
       // A zoom outside 0 to size-1 gives null here, which getTileWithNoLock then passes on as
       // null.
       if(index >= 0 && index < _list.size())
           ret = (TileTable)_list.elementAt(index);
       
       return ret;
    }
        
    /**
     * The tile at pos in the table at index zoom, or null; callers hold SYNC_OBJECT.
     */
    public Tile getTileWithNoLock(int zoom, GPoint pos)
    {
        TileTable table = get(zoom);
        // The null check on the table keeps a missing zoom level from causing a
        // NullPointerException.
        return table == null ? null : table.get(pos);
    }

    public synchronized void enqueue(TileTable value)
    {
        _list.insertAtTail(value);
    } 
    
    public synchronized TileTable dequeue()
    {
        TileTable retVal = null;
        
        if(_list.size() > 0)
        {
            retVal = (TileTable)_list.removeFromHead();
        }
        
        return retVal;
    }
    
    public void remove(int index)
    {
        if(index >= 0 && index < _list.size())
            _list.removeElementAt(index);
    }

    public void insert(int index, TileTable value)
    {
        // Clamping sends an index past the end to size-1, so insert(10, t) on 3 tables uses index
        // 2.
        if(index >= _list.size())
        {
            index = 0;
            if(_list.size() > 0)
                index = _list.size() - 1;
        }
        _list.insertElementAt(value, index);
    } 

    public boolean swap(int firstIndex, int secondIndex)
    {
        boolean retVal = false;
        TileTable temp1 = null, temp2 = null;
        
        temp1 = this.get(firstIndex);
        temp2 = this.get(secondIndex);
        
        if((temp1 != null) && (temp2 != null))
        {
            this.insert(firstIndex, temp2);
            this.remove(firstIndex + 1);
            
            this.insert(secondIndex, temp1);
            this.remove(secondIndex + 1);
            
            retVal = true;
        }
        return retVal;
    }
    
    public void clear()
    {
        _list.removeAllElements();        
    }

    public int capacity()
    {
        return _list.capacity();        
    }
    
    public int size()
    {
        return _list.size();        
    }
    
    public void trimToSize()
    {
        _list.trimToSize();        
    }
}
