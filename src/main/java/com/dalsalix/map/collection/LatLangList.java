/*
 * Orders LatLangTable objects in a LinkedList, giving indexed reads, writes and swaps plus a queue
 * that adds at the tail and removes from the head. Bad indices yield null or no change rather than
 * an error. enqueue and dequeue lock the list object; the indexed methods take no lock.
 */
package com.dalsalix.map.collection;

import com.dalsalix.collection.LinkedList;

public class LatLangList
{
    LinkedList _list = null;
    
    public LatLangList()
    {
        _list = new LinkedList();
    } 
    public LatLangList(int capacity)
    {
        _list = new LinkedList(capacity);
    } 

    public void add(LatLangTable table)
    {
        _list.addElement(table);
    } 

    public LatLangTable get(int index)
    {
        LatLangTable ret = null;
        
       // get(size()) or any negative index returns null.
       if(index >= 0 && index < _list.size())
           ret = (LatLangTable)_list.elementAt(index);
       
       return ret;
    }
        
    public synchronized void enqueue(LatLangTable value)
    {
        _list.insertAtTail(value);
    } 
    
    public synchronized LatLangTable dequeue()
    {
        LatLangTable retVal = null;
        
        // Guard keeps removeFromHead from running on an empty list; the result then stays null.
        if(_list.size() > 0)
        {
            retVal = (LatLangTable)_list.removeFromHead();
        }
        
        return retVal;
    }
    
    public void remove(int index)
    {
        // Indices outside 0 to size-1 are dropped without effect.
        if(index >= 0 && index < _list.size())
            _list.removeElementAt(index);
    }

    public void insert(int index, LatLangTable value)
    {
        // Too-large indices become size-1 when the list has items, else 0; a negative index is
        // passed on unchanged.
        if(index >= _list.size())
        {
            index = 0;
            if(_list.size() > 0)
                index = _list.size() - 1;
        }
        _list.insertElementAt(value, index);
    } 

    /**
     * Works through insert and remove, first position then second. Returns false and does nothing
     * if either element is null.
     */
    public boolean swap(int firstIndex, int secondIndex)
    {
        boolean retVal = false;
        LatLangTable temp1 = null, temp2 = null;
        
        temp1 = this.get(firstIndex);
        temp2 = this.get(secondIndex);
        
        if((temp1 != null) && (temp2 != null))
        {
            // firstIndex is rewritten before secondIndex, so swap(1,1) puts B back at 1 twice and
            // the list ends as it started.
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
