/*
 * Keeps LoadTileInfo entries in a LinkedList and, alongside the list, counts how many of them
 * answer getDownloadFromServer() with true. Every path that puts an entry in raises that count for
 * a flagged entry, every path that takes one out lowers it, and clear resets it to zero, so
 * getNumberToDownload reads it without walking the list. enqueue and dequeue take no lock here;
 * SYNC_OBJECT is a public object callers may lock around calls.
 */
package com.dalsalix.map.collection;

import com.dalsalix.collection.LinkedList;
import com.dalsalix.map.type.LoadTileInfo;

public class LoadTaskList
{
    public final Object SYNC_OBJECT = new Object();
    LinkedList _list = null;
    /**
     * Stays equal to the number of flagged entries only if an entry's getDownloadFromServer()
     * answer does not change while it is in the list, since the flag is read again on the way out.
     */
    private int _numberToDownload = 0;
    
    public LoadTaskList()
    {
        _list = new LinkedList();
    } 
    public LoadTaskList(int capacity)
    {
        _list = new LinkedList(capacity);
    } 
    
    public int getNumberToDownload()
    {
        return _numberToDownload;
    }
    
    public void add(LoadTileInfo value)
    {
        // A null entry is still stored but never counted.
        if(value != null && value.getDownloadFromServer() == true)
        {
            _numberToDownload++;
        }
        _list.addElement(value);
    } 

    public LoadTileInfo get(int index)
    {
        LoadTileInfo ret = null;
        
       if(index >= 0 && index < _list.size())
           ret = (LoadTileInfo)_list.elementAt(index);
       
       return ret;
    }
        
    public void enqueue(LoadTileInfo value)
    {
        if(value != null && value.getDownloadFromServer() == true)
        {
            _numberToDownload++;
        }          
        _list.insertAtTail(value);
    } 
    
    public LoadTileInfo dequeue()
    {
        LoadTileInfo retVal = null;
        
        if(_list.size() > 0)
        {
            retVal = (LoadTileInfo)_list.removeFromHead();
            // Lowers the count only for flagged entries, mirroring add and enqueue.
            if(retVal != null && retVal.getDownloadFromServer() == true)
            {
                _numberToDownload--;
            }            
        }
        
        return retVal;
    }
    
    public void remove(int index)
    {
        LoadTileInfo value = null;
        if(index >= 0 && index < _list.size())
        {
            // The element is read before removal so its flag can decide the decrement.
            value = (LoadTileInfo)_list.elementAt(index);
            if(value != null && value.getDownloadFromServer() == true)
            {
                _numberToDownload--;
            } 
            _list.removeElementAt(index);
        }
    }

    public void remove(LoadTileInfo value)
    {
        LoadTileInfo element;

        int size = _list.size();
        
        for(int counter = 0; counter < size; counter++)
        {
            element = (LoadTileInfo)_list.elementAt(counter);
            // Only the first equal entry is removed, and value must be non-null because equals is
            // called on it; the loop breaks at once so the cached size is never used on the shrunk
            // list.
            if(value.equals(element))
            {
                if(value != null && value.getDownloadFromServer() == true)
                {
                    _numberToDownload--;
                } 
                _list.removeElementAt(counter);
                break;
            }
        }
    }

    public void insert(int index, LoadTileInfo value)
    {
        // With 4 entries, insert(9, v) stores v at index 3; on an empty list it goes to 0.
        if(index >= _list.size())
        {
            index = 0;
            if(_list.size() > 0)
                index = _list.size() - 1;
        }
        if(value != null && value.getDownloadFromServer() == true)
        {
            _numberToDownload++;
        }        
        _list.insertElementAt(value, index);

    } 

    /**
     * Goes through insert and remove, so each moved element is counted and its old place
     * uncounted, and the total stays the same.
     */
    public boolean swap(int firstIndex, int secondIndex)
    {
        boolean retVal = false;
        LoadTileInfo temp1 = null, temp2 = null;
        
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
    
    public boolean contains(LoadTileInfo value)
    {
        return _list.contains(value);
    }
    
    public void clear()
    {
        // Resetting the counter together with emptying the list keeps both in step.
        _numberToDownload = 0;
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
