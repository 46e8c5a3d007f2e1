package com.torlelio.labs.et;

/**
 * What an ITask hands its listener when it ends: whether it ran to its end, whether it
 * succeeded, the error message or code on failure and, on success, an optional result.
 */
public class TaskResult {
	public TaskResult(boolean completed, boolean successful, String error){
		this.completed = completed;
		this.successful = successful;
		this.error = error;
	}

	private boolean completed;
	public boolean isCompleted(){
		return completed;
	}

	private boolean successful;
	public boolean isSuccessful(){
		return successful;
	}

	private String error;
	public String getError(){
		return error;
	}

	private Object result;
	public Object getResult(){
		return result;
	}

	public void setResult(Object result){
		this.result = result;
	}
}
