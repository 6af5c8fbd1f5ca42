/*
 * Logs an uncaught exception with its stack trace, flushes the file log, passes it to the previous
 * handler if any, then kills this process.
 */
package com.valmelix.logger;

import android.os.Process;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	private boolean handling;
	
	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any later call, such as one raised while handling, is ignored.
		if(!handling) {
			handling = true;
			
			LogHelper.errorWithCause("ExceptionHandler", ex.getMessage(), ex);
			
			LogHelper.flush();
			
			if(defaultHandler != null)
				defaultHandler.uncaughtException(thread, ex);
			
			Process.killProcess(Process.myPid());
		}
	}
}
