package com.brarobex.android.utils.loader;

import com.brarobex.android.utils.loader.task.Task;

import java.util.ArrayList;

/**
 * Used to bind the Task.OnTaskCompleteListener(s) into one object that calls
 * a final listener on completion of all of the tasks.
 * <br />
 * Tasks are first added to the internal queue, then once the Batch has been queued
 * by a loader the tasks may not be added. This makes sure there is no mutation during
 * execution.
 */
public class Batch<T extends Task> {

    /**
     * The way a task fails affects the batch.
     */
    public static enum Mode {

        /**
         * Continue with the remaining tasks after a failure.
         */
        CONTINUE_ON_FAIL,

        /**
         * Don't allow any failures.
         */
        CANCEL_ON_FAILED;
    }

    /**
     * A batch listener is called after all the task listeners are called in the batch.
     */
    public interface OnBatchCompleteListener {

        void onBatchCompleted(boolean successful);
    }

    /**
     * Tasks run in insertion order; the list is handed out directly by getTasks.
     */
    private ArrayList<T>       mTaskList         = new ArrayList<T>();
    private Mode               mMode             = Mode.CONTINUE_ON_FAIL;
    private OnBatchCompleteListener    mListener;
    /**
     * Once set by the loader, add throws; nothing here resets it.
     */
    private boolean isQueued = false;

    /**
     * No specific complete listener, with the default {@link Mode#CONTINUE_ON_FAIL} mode.
     */
    public Batch() {
    }

    /**
     * Pass a listener for call back after the completions of this batch of tasks.
     */
    public Batch(OnBatchCompleteListener listener) {

        mListener = listener;
    }

    /**
     * Pass a listener for call back after the completions of this batch of tasks,
     * and choose between the two task loading modes.
     */
    public Batch(OnBatchCompleteListener listener, Mode mode) {

        this(listener);
        // Set after the delegated constructor so the chosen mode replaces the default.
        mMode = mode;
    }

    /**
     * Add a task to this Batch. May not be called after the Batch has been queued.
     *
     * @throws java.lang.UnsupportedOperationException if the Batch has already been queued.
     */
    public final void add(T task) {

        // Guards against changing the task list while the loader iterates it on another thread.
        if (isQueued)
            throw new UnsupportedOperationException(
                    "Batch is queued, no additional tasks may be added to this Batch.");

        mTaskList.add(task);
    }

    /**
     * @return the callback listener for the completion of all the tasks for this batch.
     */
    protected OnBatchCompleteListener getListener() {

        return mListener;
    }

    /**
     * @return the mode that decided how the tasks in the batch will load.
     */
    protected Mode getMode() {

        return mMode;
    }

    /**
     * @return the list of {@link Task} that have been added to this batch.
     */
    protected final ArrayList<T> getTasks() {

        return mTaskList;
    }

    /**
     * @return the number of tasks that were added to the batch.
     */
    public int getSize() {

        return mTaskList.size();
    }

    /**
     * whether this batch has been queued for loading and no more tasks may be added.
     */
    public boolean isQueued() {

        return isQueued;
    }

    /**
     * set this batch to be queued.
     *
     * @hide
     */
    protected final void setQueued(boolean isQueued) {

        // Only the loader package and subclasses may flip this; queueBatch sets it before
        // submitting.
        this.isQueued = isQueued;
    }
}
