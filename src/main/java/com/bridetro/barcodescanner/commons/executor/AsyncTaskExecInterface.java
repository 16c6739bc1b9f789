/*
 * Abstracts how an AsyncTask is started, forwarding typed varargs as its arguments.
 */
package com.bridetro.barcodescanner.commons.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
	  
	  <T> void execute(AsyncTask<T, ?, ?> task, T... args);

	}
