/*
 * Runs queued jobs one at a time on a single background thread. The add and cancel methods change
 * a shared list under SYNC_OBJECT, while run() takes the head of that list, runs the job, logs its
 * name and elapsed seconds, then sleeps 100 ms before the next pass. Jobs only run after start()
 * has launched the worker. stop() clears a volatile flag and joins, so the current job and its
 * pause finish first, and any jobs still queued stay in the list.
 */
package com.dalsalix.thread;

import com.dalsalix.collection.LinkedList;
import com.dalsalix.util.HashLib;
import com.dalsalix.util.LogLib;

public class JobQueue implements Runnable {
    public static final int STATE_IN_QUEUE = 0;
    public static final int STATE_IN_PROGRESS = 1;
    
    /**
     * Lock for _jobList: every read or change of the list after construction happens inside it.
     */
    private final Object SYNC_OBJECT = new Object();
    
    private LinkedList _jobList = null;
    private Thread _jobThread = null;
    /**
     * Set by start and cleared by stop, so a repeated start or stop does nothing.
     */
    private boolean _isStarted = false;
    /**
     * Volatile so the worker sees stop()'s write; run reads it once per pass, after the sleep.
     */
    private volatile boolean _continueRun = false;
    
    public JobQueue() {
        _jobList = new LinkedList();
    }
    
    public void addJob(JobObject job) {
        synchronized(SYNC_OBJECT) {
            _jobList.addElement(new JobElement(job));
        }
    }
    
    /**
     * Replaces at most one queued job with the same ID and name, since the loop stops at the first
     * match, and puts the new job at the tail. For example, with [A(1,"x"), B(2,"y")] queued,
     * adding A2(1,"x") gives [B, A2]. A job the worker has already taken is no longer in the list,
     * so it is not replaced.
     */
    public void addJobRemoveDuplicate(JobObject job) {
        synchronized(SYNC_OBJECT) {
            int jobCount = _jobList.size();
            for(int counter=0;counter<jobCount;counter++) {
                JobElement jobElement = (JobElement)_jobList.elementAt(counter);
                
                if(jobElement.getJobID()==job.getJobID() && jobElement.getJobName().equals(job.getJobName())){
                    _jobList.removeElementAt(counter);
                    break;
                }
            }
            _jobList.addElement(new JobElement(job));
        }
    }
    
    /**
     * Drops only waiting jobs; a job the worker has already taken keeps running.
     */
    public void cancelJobInQueue() {
        synchronized(SYNC_OBJECT) {
            _jobList.removeAllElements();
        }
    }
    
    public void start() {
        if(!_isStarted) {
            _continueRun = true;
            
            LogLib.Instance().insertLog("Running JobQueue Services-" + String.valueOf(hashCode()));
            // The thread name uses this queue's hashCode, matching the log lines, so each queue's
            // worker can be told apart.
            _jobThread = new Thread(this, "JobQueue-" + String.valueOf(hashCode()));
            _jobThread.start();
            
            _isStarted = true;
        }
    }
    
    /**
     * Blocks until the worker ends, which can take as long as its current job plus one 100 ms
     * sleep.
     */
    public void stop() {
        if(_isStarted) {
            _continueRun = false;
            
            LogLib.Instance().insertLog("Stoping - Waiting To Join JobQueue Services-" + String.valueOf(hashCode()));
            try {
                _jobThread.join();
            } catch (InterruptedException ex) {
                // If the join is interrupted, the queue is still marked as not started even though
                // the worker may still be running.
                LogLib.Instance().insertLog(ex);
            }
            
            LogLib.Instance().insertLog("Stoped - JobQueue Services-" + String.valueOf(hashCode()));
            _isStarted = false;
        }
    }
    
    public void run() {
        // The flag is read at the end of each pass, so at least one pass runs even if the flag is
        // already false.
        boolean cRun = true;
        while(cRun) {
            JobElement jobElement = null;
            synchronized(SYNC_OBJECT) {
                jobElement = (JobElement)_jobList.removeFromHead();
            }
            
            if(jobElement!=null) {
                JobObject job = jobElement.getJobObject();
                if(job!=null) {
                    String logMsg = "Start Running Jobs: " + job.getJobName();
                    LogLib.Instance().insertLog(logMsg, getClass().getName());
                    
                    long startTime = System.currentTimeMillis();
                    // An Exception from a job is printed and the loop goes on to the next job; an
                    // Error is not caught and ends the worker thread.
                    try {
                        job.run();
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    // Milliseconds divided by 1000 gives seconds, e.g. 1500 ms logs as 1.5.
                    double elapsedTime =(double)(System.currentTimeMillis()-startTime)/1000;
                    
                    logMsg = "Finish Running Jobs: " + job.getJobName() + ", " + String.valueOf(elapsedTime) + " second(s)";
                    LogLib.Instance().insertLog(logMsg, getClass().getName());
                }
            }
            
            try {
                // The pause comes after every pass, including passes that ran a job, so jobs start
                // at least 100 ms apart.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                LogLib.Instance().insertLog(ie, getClass().getName());
            }
            
            cRun=_continueRun;
        }
    }

    // internal class
    private class JobElement {
        int _state = STATE_IN_QUEUE;
        JobObject _jobObject = null;
        
        public JobElement(JobObject jobObj) {
            _jobObject = jobObj;
        }
        
        public void setState(int state) {
            _state = state;
        }
        public int getState() {
            return _state;
        }
        public String getJobName() {
            return _jobObject.getJobName();
        }
        public long getJobID() {
            return _jobObject.getJobID();
        }
        public JobObject getJobObject() {
            return _jobObject;
        }
        
        /**
         * Two elements match when both ID and name are equal, the same rule addJobRemoveDuplicate
         * uses.
         */
        public boolean equals(Object obj) {
            boolean result = false;
            if(obj!=null && obj instanceof JobElement) {
                JobElement other = (JobElement)obj;
                
                if(other.getJobID() == getJobID() && getJobName().equals(other.getJobName())) {
                    result = true;
                }
            }
            
            return result;
        }
        
        /**
         * Combines the same ID and name that equals compares, so equal elements hash alike.
         */
        public int hashCode() {
            int hash = HashLib.hash(23, getJobID());
            hash = HashLib.hash(hash, getJobName());
            
            return hash;
        }
        
        public String toString() {
            return super.toString();
        }
    } // end of internal class
}
