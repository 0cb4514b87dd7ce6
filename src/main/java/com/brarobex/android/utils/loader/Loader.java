package com.brarobex.android.utils.loader;

import com.brarobex.android.utils.cache.FileCache;
import com.brarobex.android.utils.http.HttpStreamTransfer;
import com.brarobex.android.utils.loader.task.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The default asynchronous loader that works with {@link Task} objects
 * to adjust the amount of throughput with-in the application.
 * 
 * In order to change the way the loader will load differently create the customized
 * {@link Task} and a {@link TaskLoader} with custom logic in the {@link TaskLoader#onDownload()}
 * or override the default implementation here and provide overridden {@link #getDefaultTaskLoader(T)}
 * method.
 * <br />
 * For a loader with more control over the order tasks are completed and/or overriding the logic
 * would use the {@link PriorityLoader} or see the implementation for examples.
 */
public class Loader<T extends Task> {

	/***********************************************************************************************
	 * Nested Classes
	 */

	public static class LoaderOptions {

		public final HttpStreamTransfer.TransferOptions transferOptions = new HttpStreamTransfer.TransferOptions();
	}

	private final class BatchLoader implements Runnable {

		private final Batch<T> mBatch;

		public BatchLoader(Batch<T> batch) {
			mBatch = batch;
		}

		@Override
		public void run() {

			Task.OnTaskCompleteListener<T> listener;
			boolean success = true;

			// Tasks run one after another in this thread, in the batch order.
			for (T task : mBatch.getTasks()) {

				// Set when clearQueue cancels the future; the batch then reports failure.
				if (Thread.interrupted()) {
					success = false;
					break;
				}

				TaskLoader taskLoader = getDefaultTaskLoader(task);
				final boolean taskSuccess = download(taskLoader);

				// The first failure sticks; later successes never restore it.
				if (success && !taskSuccess) {
					success = taskSuccess;
					// On cancel the failed task's own listener is not called, nor those of later
					// tasks.
					if (mBatch.getMode() == Batch.Mode.CANCEL_ON_FAILED){
						break;
					}
				}

				// Task listeners receive the batch result so far.
				listener = task.getListener();
				if (listener != null){
					listener.onTaskCompleted(task, success);
				}
			}

			if (mBatch.getListener() != null) {
				mBatch.getListener().onBatchCompleted(success);
			}
		}
	}

	protected class TaskLoader implements Runnable {

		private T mTask;

		public TaskLoader(T task) {
			mTask = task;
		}

		/**
		 * Used to download the data {@link T} 
		 * Note: on change will affect the download method
		 */
		public HttpStreamTransfer getStreamTransfer() {

			// Each call creates a new transfer, so subclasses that need one instance must cache
			// it.
			return new HttpStreamTransfer(mTask.getURL(), mOptions.transferOptions);
		}

		public final T getTask() {
			return mTask;
		}

		/**
		 * Calls download with this TaskLoader as the parameter and passes the result
		 * to {@link #onDownloadCompleted(boolean)}
		 *
		 * @see #download(TaskLoader)
		 */
		public void onDownload() {

			onDownloadCompleted(download(this));
		}
		


		/**
		 * Calls {@link T#getListener()}'s completion method when not
		 * null with the parameter enclosed within  
		 */
		public void onDownloadCompleted(boolean success) {

			if (mTask.getListener() != null) {
				mTask.getListener().onTaskCompleted(mTask,success);
			}
		}

		@Override
		public final void run() {

			onDownload();
		}
	}

	/***********************************************************************************************
	 * Loader
	 */

	private final List<Future<?>> mFutureTasks = new ArrayList<Future<?>>();
	private final FileCache mFileCache;
	private final ThreadPoolExecutor mExecutor;

	private LoaderOptions mOptions = new LoaderOptions();

	/**
	 * Requires a the {@link FileCache} to function properly.
	 */
	public Loader(FileCache cache) {

		mFileCache = cache;

		// Called from the constructor, so overrides run before subclass fields are set; the
		// ImageLoader override only reads a captured parameter.
		mExecutor = getExecutor();
	}

	/**
	 * Cancels all pending tasks and attempts to stop the download queue.
	 */
	public void clearQueue() {

		// Cancelling with interrupt lets a running batch stop before its next task.
		for (Future<?> futureTask : mFutureTasks) {
			futureTask.cancel(true);
		}

		mFutureTasks.clear();

		// Removes cancelled tasks from the executor queue so they do not count as pending.
		mExecutor.purge();
	}

	/**
	 * Downloads the data for the {@link TaskLoader} abstracted using the {@link TaskLoader#getStreamTransfer()}.
	 * 
	 * Note: the rest of this implementation should adhere to the contract unless specified.
	 *
	 * @return true for either the data for the specified URL with-in the {@link Task}
	 *         is downloaded already in the {@link FileCache}
	 *         or for the successful download of the task.
	 *         <br/>
	 *         The only time this would be false is in the event of an error.
	 *         <br/>
	 */
	private boolean download(TaskLoader taskLoader) {

		T task = taskLoader.getTask();

		File file = mFileCache.getFile(task.getURL());
		boolean download = true;

		// A cached file is reused unless the task asks to overwrite; the result then stays true
		// without a transfer.
		if (!file.exists() || task.shouldOverwrite()) {
			FileOutputStream output = null;
			try {
				HttpStreamTransfer transfer = taskLoader.getStreamTransfer();

				transfer.connect();

				// Opening the output truncates any existing file before the transfer.
				output = new FileOutputStream(file);
				download = transfer.transfer(output);
			} catch (Exception e) {

				System.err.println(getClass().getSimpleName() + " failed to download: "
						+ e.getMessage());
				download = false;
			}

			// A failed transfer leaves a partial or empty file, which must not pass as cached.
			if (!download && output != null) {
				file.delete();
			}
		}

		return download;
	}

	/**
	 * Override this method to use a custom {@link ThreadPoolExecutor}.
	 * 
	 * The default runs one task at a time from an unbounded queue.
	 * 
	 * @see {@link ThreadPoolExecutor}
	 */
	protected ThreadPoolExecutor getExecutor(){
		
		// One thread, so tasks run one at a time in submission order.
		return new ThreadPoolExecutor(1,1,0L,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Used to download the data {@link T} 
	 *  (this would be a factory method in other languages)
	 */
	protected TaskLoader getDefaultTaskLoader(T task) {

		return new TaskLoader(task);
	}

	/**
	 * @return the FileCache for public access to Files or
	 *          for sub classes to easily access File locations 
	 *          knowing that this is threadsafe. 
	 */
	protected final FileCache getFileCache() {

		return mFileCache;
	}

	/**
	 * @return the current options that this {@link Loader} is using.
	 */
	public LoaderOptions getOptions() {

		return mOptions;
	}

	/**
	 * @return how many tasks are currently waiting to be completed
	 *         
	 * note: may not include all the tasks in the queue since they can be dynamically added
	 *         and the number may decrease as tasks are cancelled.
	 */
	public final long getPendingTaskCount() {

		// Both counts are approximate in ThreadPoolExecutor, so the difference is only an
		// estimate.
		return mExecutor.getTaskCount() - mExecutor.getCompletedTaskCount();
	}
	
	/**
	 * @return true when the {@link Loader}
	 *         is running and processing a download request.
	 */
	public final boolean isCurrentlyLoading() {

		return mExecutor.getActiveCount() != 0;
	}

	/**
	 * Marks the {@link Batch} as queued and enqueues it.
	 */
	public final void queueBatch(Batch<T> batch) {

		// Marked before submitting so no task can be added once the run may start.
		batch.setQueued(true);
		mFutureTasks.add(mExecutor.submit(new BatchLoader(batch)));
	}

	/**
	 * Creates individual {@link TaskLoader}s for each {@link Task} and
	 * enqueues the download.  
	 */
	@SuppressWarnings("unchecked")
	public final void queueDownload(T... tasks) {

		for (T task : tasks) {
			final TaskLoader taskLoader = getDefaultTaskLoader(task);
			final Future<?> future = mExecutor.submit(taskLoader);
			// The list is not synchronized, so queueing and clearing are expected on one thread.
			mFutureTasks.add(future);
		}
	}

	protected final void queueRunnable(Runnable runnable) {

		final Future<?> future = mExecutor.submit(runnable);
		mFutureTasks.add(future);
	}

	/**
	 * Change the options for which tasks that are defined by this {@link Loader}.
	 */
	public void setOptions(LoaderOptions options) {

		mOptions = options;
	}
}
