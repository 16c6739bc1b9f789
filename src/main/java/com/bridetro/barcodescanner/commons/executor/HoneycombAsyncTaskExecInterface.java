/*
 * Runs each task on AsyncTask's shared thread pool, so several tasks may run side by side.
 */
package com.bridetro.barcodescanner.commons.executor;

import android.os.AsyncTask;

public final class HoneycombAsyncTaskExecInterface implements AsyncTaskExecInterface {

	@Override
	public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

}
