package com.brarobex.android.utils.loader;

import com.brarobex.android.utils.cache.FileCache;
import com.brarobex.android.utils.loader.task.Task;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Loader} that runs the task queued last first (last in, first out), so the most
 * recent requests, such as the images of the rows just shown, load before older ones.
 */
public class PriorityLoader<T extends Task> extends Loader<T> {

	/**
	 * Requires a the {@link FileCache} to function properly.
	 */
	public PriorityLoader(FileCache cache) {
		// The cache is passed on unchanged; this class only changes the order in which queued
		// tasks run.
		super(cache);
	}

	/**
	 * One thread, like the default, taking the newest waiting task first.
	 */
	@Override
	protected ThreadPoolExecutor getExecutor() {

		// The executor queues with offer and takes from the head, so offering at the head
		// makes the queue a stack.
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingDeque<Runnable>() {

					@Override
					public boolean offer(Runnable runnable) {
						// offerFirst on this unbounded deque always succeeds, so the executor
						// never rejects a task for a full queue.
						return offerFirst(runnable);
					}
				});
	}
}
