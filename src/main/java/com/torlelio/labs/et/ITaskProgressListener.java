package com.torlelio.labs.et;

public interface ITaskProgressListener {
	/**
	 * Called when status changes.
	 * @param message
	 * @param progress
	 */
	void onProgress(String message, Integer progress);
	
	/**
	 * Called when task is complete.
	 * @param result
	 */
	void onComplete(TaskResult result);
	
	/**
	 * Called when the task is cancelled.
	 */
	void onCancel();
}
