/*
 * Keeps GPoint values in order inside a LinkedList so callers can use it either as an indexed list
 * or as a first-in first-out queue that adds at the tail and takes from the head. Index-based
 * calls give null or change nothing for indices outside 0 to size-1 rather than throwing. Only the
 * queue pair is synchronized, and that on the list object itself; SYNC_OBJECT is a separate public
 * lock that no method here takes.
 */
package com.dalsalix.map.collection;

import com.dalsalix.collection.LinkedList;
import com.dalsalix.map.type.GPoint;

public class GPointList
{
    public final Object SYNC_OBJECT = new Object();
    LinkedList _list = null;
    
    public GPointList()
    {
        _list = new LinkedList();
    } 
    public GPointList(int capacity)
    {
        _list = new LinkedList(capacity);
    } 

    public void add(GPoint value)
    {
        _list.addElement(value);
    } 

    public GPoint get(int index)
    {
        GPoint ret = null;
        
       // With 3 elements, get(3) and get(-1) both give null, the same as a stored null, so callers
       // cannot tell the two apart.
       if(index >= 0 && index < _list.size())
           ret = (GPoint)_list.elementAt(index);
       
       return ret;
    }
        
    public synchronized void enqueue(GPoint value)
    {
        _list.insertAtTail(value);
    } 
    
    public synchronized GPoint dequeue()
    {
        GPoint retVal = null;
        
        if(_list.size() > 0)
        {
            retVal = (GPoint)_list.removeFromHead();
        }
        
        return retVal;
    }
    
    public void remove(int index)
    {
        if(index >= 0 && index < _list.size())
            _list.removeElementAt(index);
    }

    public void remove(GPoint value)
    {
        GPoint element;
        // Size is read once, which holds because the loop stops right after its single removal;
        // only the first equal element goes, and value must not be null since equals is called on
        // it.
        int size = _list.size();
        
        for(int counter = 0; counter < size; counter++)
        {         
            element = (GPoint)_list.elementAt(counter);
            
            if(value.equals(element))
            {
                _list.removeElementAt(counter);
                break;
            }
        }
    }

    public void insert(int index, GPoint value)
    {        
        // An index at or past the end moves to size-1, or to 0 on an empty list: with 3 elements,
        // insert(7, v) uses index 2.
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
        GPoint temp1 = null, temp2 = null;
        
        temp1 = this.get(firstIndex);
        temp2 = this.get(secondIndex);
        
        if((temp1 != null) && (temp2 != null))
        {
            // With insert shifting later elements right, swap(0,2) on [A,B,C] runs: C in at 0
            // gives [C,A,B,C], remove 1 gives [C,B,C], A in at 2 gives [C,B,A,C], remove 3 gives
            // [C,B,A].
            this.insert(firstIndex, temp2);
            this.remove(firstIndex + 1);
            
            this.insert(secondIndex, temp1);
            this.remove(secondIndex + 1);
            
            retVal = true;
        }
        return retVal;
    }
    
    public boolean contains(GPoint value)
    {
        return _list.contains(value);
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
    
    @Override
    public String toString()
    {
        return _list.toString();
    }
}
