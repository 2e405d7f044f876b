/*
 * Hands out one default JobQueue plus named queues kept in a table under SYNC_GROUP_OBJECT. A
 * named queue is created and started on its first request, while the default queue is returned
 * without being started here. StopAllInstance stops and forgets every named queue, then stops the
 * default queue.
 */
package com.dalsalix.thread;

import com.dalsalix.map.collection.JobQueueTable;

public class JobUtil {
    private final static JobQueue _singleInstance = new JobQueue();

    private static final Object SYNC_GROUP_OBJECT = new Object();
	private static final JobQueueTable _jobGroupInstance = new JobQueueTable();
	
	public final static JobQueue Instance() {
        return _singleInstance;
    }
    /**
     * Returns null for a null or empty group name.
     */
    public final static JobQueue Instance(String groupName) {
        JobQueue ret = null;
        synchronized(SYNC_GROUP_OBJECT) {
        	if (groupName != null && groupName.length() > 0) {
        		if (!_jobGroupInstance.containsKey(groupName)) {
                ret = new JobQueue();
                _jobGroupInstance.put(groupName, ret);
                ret.start();
	          } else {
	              ret = _jobGroupInstance.get(groupName);
	          }
        	}
        }
        return ret;
    }
    
    public final static void StopAllInstance() {
    	synchronized(SYNC_GROUP_OBJECT) {
    		_jobGroupInstance.beginIterateKey();
    		while (_jobGroupInstance.hasMoreIterateKey()) {
    			String groupName = _jobGroupInstance.nextIterateKey();
    			_jobGroupInstance.get(groupName).stop();
    		}
    		_jobGroupInstance.endIterateKey();
    		// Clearing the table means a later request for the same name creates and starts a new
    		// queue.
    		_jobGroupInstance.clear();
    	}
    	_singleInstance.stop();
    }
}
