package com.torlelio.labs.et;

/**
 * Simplified AsyncTask
 */
public interface ITask {
	/**
	 * Executes the task.
	 */ 
	public void start();
	
	/**
	 * Sets status feedback callback.
	 * @param listener
	 */
	public void setListener(ITaskProgressListener listener);
	
	/**
	 * Tries to cancel execution.
	 * @param mayInterruptIfRunning
	 */
	public void cancelTask(boolean mayInterruptIfRunning);
}
