package com.dalsalix.map.collection;

import com.dalsalix.thread.JobQueue;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps String keys to JobQueue values in a Hashtable, so a null key or value throws
 * NullPointerException. SYNC_OBJECT is never locked here.
 */
public class JobQueueTable
{
    public Object SYNC_OBJECT = new Object();
    Hashtable _table = null;
    /**
     * Single shared key cursor, so only one key iteration per table can run at a time.
     */
    Enumeration _keyIterator = null;
    
    /**
     * Default constructor.
     */
    public JobQueueTable()
    {
        _table = new Hashtable();
    } 
    
    /**
     * Creates a new instance with a given capacity.
     * @param capacity The initial capacity of the table.
     */
    public JobQueueTable(int capacity)
    {
        _table = new Hashtable(capacity);
    } 

    /**
     * Adds a key - value entry to the table.
     * @param key The indexable key.
     * @param value The job queue stored under the key.
     */
    public void put(String key, JobQueue value)
    {
        _table.put(key, value);
    } 

    /**
     * Retrieves the value of an indexable key.
     * @param key The indexable key.
     * @return value of the key.
     */
    public JobQueue get(String key)
    {
        // Null when the key is absent.
        JobQueue ret = null;
        ret = (JobQueue)_table.get(key);
        return ret;
    }
    
    /**
     * Checks whether the key exists or not.
     * @param key The indexable key.
     * @return true if the key exists, false otherwise.
     */
    public boolean containsKey(String key)
    {
        return _table.containsKey(key);
    }
    
    public void remove(String key)
    {
        _table.remove(key);
    } 

    public void clear()
    {
        Enumeration en = _table.keys();

        while(en.hasMoreElements())
        {
            String s = (String)en.nextElement();
        }
        
        _table.clear();        
    }

    public int size()
    {
        return _table.size();        
    }
    
    /**
     * Must be called before hasMoreIterateKey or nextIterateKey, which otherwise fail on a null
     * cursor. endIterateKey drops the cursor again.
     */
    public void beginIterateKey()
    {
        _keyIterator = _table.keys();
    }
    
    public boolean hasMoreIterateKey()
    {
        return _keyIterator.hasMoreElements();
    }
    
    public String nextIterateKey()
    {
        String s = (String)_keyIterator.nextElement();
        return s;
    }
    
    public void endIterateKey()
    {
        _keyIterator = null;
    }
}
