package com.brarobex.android.utils.loader.task;

/**
 * A unit of work for a {@link com.brarobex.android.utils.loader.Loader}: the URL to download
 * into the loader's file cache and the listener to call once it is done.
 */
public interface Task {

    /**
     * Called by the loader once the task's download has finished or failed.
     */
    public interface OnTaskCompleteListener<T extends Task> {

        /**
         * success is false when the download failed, and the same listener hears both outcomes, so
         * it must check the flag before using the cached file.
         */
        void onTaskCompleted(T task, boolean success);
    }

    /**
     * @return the listener for the completion of this task, or null for none.
     */
    <T extends Task> OnTaskCompleteListener<T> getListener();

    /**
     * @return the URL of the data to download, also the key of the file in the cache.
     */
    String getURL();

    /**
     * @return true to download again when the file is already in the cache.
     */
    boolean shouldOverwrite();
}
