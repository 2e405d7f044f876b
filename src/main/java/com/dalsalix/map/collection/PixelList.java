/*
 * Stores PixelTable objects in a LinkedList created with a caller-given capacity, used by index or
 * as a queue that grows at the tail and shrinks from the head. Out-of-range indices give null or
 * change nothing. Only enqueue and dequeue are synchronized, on the PixelList itself.
 */
package com.dalsalix.map.collection;

import com.dalsalix.collection.LinkedList;

public class PixelList
{
    LinkedList _list = null;
     
    /**
     * No default constructor exists, so every PixelList starts from an explicit capacity.
     */
    public PixelList(int capacity)
    {
        _list = new LinkedList(capacity);
    } 

    public void add(PixelTable table)
    {
        _list.addElement(table);
    } 

    public PixelTable get(int index)
    {
        PixelTable ret = null;
        
       // Returns null for index < 0 or index >= size().
       if(index >= 0 && index < _list.size())
           ret = (PixelTable)_list.elementAt(index);
       
       return ret;
    }
        
    public synchronized void enqueue(PixelTable value)
    {
        _list.insertAtTail(value);
    } 
    
    public synchronized PixelTable dequeue()
    {
        PixelTable retVal = null;
        
        if(_list.size() > 0)
        {
            retVal = (PixelTable)_list.removeFromHead();
        }
        
        return retVal;
    }
    
    public void remove(int index)
    {
        if(index >= 0 && index < _list.size())
            _list.removeElementAt(index);
    }

    public void insert(int index, PixelTable value)
    {
        // Indices at or beyond size() become size()-1, or 0 for an empty list: with 1 element,
        // index 4 becomes 0.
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
        PixelTable temp1 = null, temp2 = null;
        
        temp1 = this.get(firstIndex);
        temp2 = this.get(secondIndex);
        
        if((temp1 != null) && (temp2 != null))
        {
            // Each insert/remove pair leaves the list length unchanged once both steps finish.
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
