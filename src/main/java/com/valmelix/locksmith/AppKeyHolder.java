package com.valmelix.locksmith;

import android.app.Activity;
import android.os.SystemClock;

import com.valmelix.logger.LogHelper;

import java.lang.ref.WeakReference;

/** 
 * Holds application key. Manages key expiring.
 */
public final class AppKeyHolder {
	public static final AppKeyHolder INSTANCE = new AppKeyHolder();
	
	private byte[] key;
	
	private byte[] backupKey; // Last loaded key, kept when the primary key has expired.

	private long lastUse;
	
	private long lastRefresh;
	
	/** Store reference to activity to prompt for password after key expires. */
	private WeakReference<Activity> activityRef;
	
	/**
	 * Starts a daemon thread that holds this monitor and loops on wait(); each wake-up calls
	 * getWaitTimeout(), which drops an idle key. As a daemon, it does not keep the process alive.
	 */
	private AppKeyHolder() {
		Thread expire = new Thread() {

			@Override
			public void run() {
				synchronized(AppKeyHolder.this) {
					for(;;) {
						try {
							// wait() releases the monitor, so touch() and getKey() can run
							// meanwhile. A timeout of 0 waits until touch() calls notifyAll().
							AppKeyHolder.this.wait(getWaitTimeout());
						} catch (InterruptedException e) {
							LogHelper.errorWithCause("AppKeyHolder", "InterruptedException", e);
						}
					}
				}
			}
			
		};
		expire.setDaemon(true);
		expire.start();
	}
	
	private synchronized boolean loadKey(Activity act) {
		if (key == null) {
			key = LockSmithWrapper.acquireKey(act, false, act != null);
			if (key == null) {
				if (backupKey == null) {
					backupKey = LockSmithWrapper.acquireKey(act, true, act != null); 
				}
				LockSmithWrapper.promptPassword(act);
				return false;
			} else {
				// backupKey keeps the last loaded key after key expires, and getKey() returns it.
				backupKey = key;
			}
		}
		return true;
	}
	
	private static void fail(String msg) {
		RuntimeException e = new RuntimeException(msg);
		LogHelper.logException(e);
		throw e;
	}
	
	/** Drops the key when it has not been used for 59 seconds and returns how long the expiry
	 * thread should wait; 0 means waiting until notified. */
	private synchronized long getWaitTimeout() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastUse >= 59000L) {
			key = null;
		}
		if (key == null) {
			return 0;
		} else {
			// Example: lastUse 10000, now 10000 gives a 61000 ms wait. At wake-up, now is 71000
			// and 61000 ms have passed, which is at least 59000, so the key is dropped.
			long ret = lastUse + 60000L - now + 1000L;
			if (ret < 0) {
				LogHelper.info("AppKeyHolder", "Error when logging out of zone :  lastUse: " + lastUse + " cur: " + now);
			}
			return ret;
		}
	}
	
	public byte[] getKey(boolean optional) {
		synchronized(this) {
			loadKey(null);
			if (backupKey == null) {
				if (optional) {
					return null;
				} else {
					fail("Key not initialized.");
					return null;
				}
			} else {
				// Returns the backup key even after the primary key has expired.
				return backupKey;
			}
		}
	}
	
	public synchronized void refreshKey() {
		key = null;
		if (activityRef != null) {
			loadKey(activityRef.get());
		}
	}
	
	public synchronized void clearActivity() {
		activityRef = null;
	}

	public synchronized boolean onResume(Activity act) {
		if (act == null) {
			LogHelper.info("AppKeyHolder", "AppKeyHolder.onResume() called with null!");
		}
		if (!loadKey(act)) {
			return false;
		}
		activityRef = new WeakReference<Activity>(act);
		touch();
		return true;
	}
	
	public synchronized void touch() {
		if (key == null) {
			// The key has already expired but the prompt has not appeared yet.
			return;
		}
		long now = SystemClock.elapsedRealtime();
		// The screenshot flag is refreshed at most once per 27 s of touches.
		if (now - lastRefresh >= 27000L) {
			LockSmithWrapper.refreshScreenshotFlag();
			lastRefresh = now;
		}
		lastUse = now;
		// Wakes the expiry thread so it recomputes its timeout from the new lastUse.
		notifyAll();
	}
	
	public synchronized void clearKeys() {
		key = null;
		backupKey = null;
	}

}
