/*
 * Runs one ITask at a time and sits between it and the activity's listener, showing a progress
 * dialog while the task reports progress. The task calls this manager's callbacks. Progress is
 * moved onto the UI thread and shows the dialog on the first report, while completion and
 * cancellation are passed on to the outer listener and clear the task. retainTask and
 * handleRetainedTask move a running task from one manager to another across activity recreation.
 */
package com.torlelio.labs.et;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

public class TaskManager implements ITaskProgressListener {

    private ProgressDialog progressDialog;
    private ITask task;
    private ITaskProgressListener listener;
    private Activity activity;
    /**
     * Set by the dialog's cancel button and reset by startTask; while it is set, progress reports
     * are dropped so the dialog does not come back.
     */
    private boolean taskCancelled;

    public TaskManager(Activity _activity, ITaskProgressListener _listener, boolean indeterminate) {
        listener = _listener;
        activity = _activity;
        progressDialog = new ProgressDialog(_activity);
        // Indeterminate mode shows a spinner; otherwise the dialog shows a bar running from 0 to
        // 100.
        progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog can be closed only through its cancel button or by the manager itself.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, _activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                taskCancelled = true;
                if (task != null)
                    task.cancelTask(true);
                progressDialog.setProgress(0);
            }
        });
    }

    public void startTask(ITask task) {
        this.task = task;
        taskCancelled = false;
        task.setListener(this);
        task.start();
    }

    @Override
    public void onComplete(TaskResult result) {
        progressDialog.dismiss();
        progressDialog.setProgress(0);
        listener.onComplete(result);
        task = null;
    }

    @Override
    public void onProgress(final String message, final Integer progress) {

        if (taskCancelled)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (message != null)
                    progressDialog.setMessage(message);

                if (progress != null)
                    progressDialog.setProgress(progress);

                if (!progressDialog.isShowing()) {
                    try {
                        // Checked again because cancel can happen between posting this block and
                        // running it.
                        if (!taskCancelled) {
                            progressDialog.setOwnerActivity(activity);
                            progressDialog.show();
                            Utils.fixAlertDialogButtonsPosition(progressDialog);
                        }
                    } catch (Throwable e) {
                        Log.e("TaskManager", "Cannot show ProgressDialog: " + e.getMessage());
                    }
                }

            }
        });
    }

    @Override
    public void onCancel() {
        listener.onCancel();
        task = null;
    }

    public void dismissDialog() {
        progressDialog.dismiss();
    }

    /**
     * Clears the task's listener so the old manager gets no further callbacks; the task field
     * itself stays set.
     */
    public Object retainTask() {
        if (task != null)
            task.setListener(null);
        return task;
    }

    public void handleRetainedTask(ITask task) {
        this.task = task;
        if (task != null)
            task.setListener(this);
    }

    public boolean isWorking() {
        return task != null;
    }

}
