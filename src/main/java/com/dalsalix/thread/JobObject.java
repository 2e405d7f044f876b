/*
 * A runnable job that also reports a numeric ID and a name.
 */
package com.dalsalix.thread;

public interface JobObject extends Runnable {
	public abstract long getJobID();
	
	public abstract String getJobName();
}
