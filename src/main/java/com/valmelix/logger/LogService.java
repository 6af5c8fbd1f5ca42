/*
 * Bound service that collects log records from client apps over pipes and writes them to one file
 * per package. Binding succeeds only when the device status check passes. openLogPipe then checks
 * the caller's package, creates a pipe, starts a reader thread on its read end and returns the
 * write end. Each reader thread parses length-prefixed records and appends them, timestamped, to
 * the package's file, rotating it past half a megabyte. Open file descriptors are cached in a
 * static map shared by the readers and deleteLogs, and every access is synchronized on that map.
 */
package com.valmelix.logger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.util.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LogService extends Service {
	
	/**
	 * One write descriptor per package name, kept open between records; it is static so deleteLogs
	 * can reach it, and every access locks on the map itself.
	 */
	private final static HashMap<String, ParcelFileDescriptor> openDescriptors = new HashMap<String, ParcelFileDescriptor>();
	
	private File logDir;
	
	private final ILogService.LogServiceStub binder = new ILogService.LogServiceStub() {
		@Override
		public ParcelFileDescriptor openLogPipe(String packageName) {
			
			// The package name must be one of those registered for the calling UID, so a caller
			// can only name one of its own packages.
			int callerUid = Binder.getCallingUid();
			
			List<String> allowedPackages = Arrays.asList(getPackageManager().getPackagesForUid(callerUid));
			
			if(!allowedPackages.contains(packageName))
				throw new SecurityException("Invalid package name " + packageName + "for UID " + callerUid);
			
			LogHelper.info("LogService", "Sending log FD to application " + packageName + " (" + Binder.getCallingPid() + ")");
			
			try {
				// Index 0 is the read end, consumed by the reader thread started here; index 1 is
				// the write end, sent back to the client. If the pipe cannot be created, the
				// caller receives null.
				ParcelFileDescriptor[] remoteReaderWriter = ParcelFileDescriptor.createPipe();
				
				new LogReaderThread(remoteReaderWriter[0], packageName, Binder.getCallingPid()).start();
				
				return remoteReaderWriter[1];
			}
			catch(IOException e) {
				return null;
			}
		}
	};
	
	public static File getLogDir(Context context) {
		return context.getDir("logs", Context.MODE_PRIVATE);
	}
	
	/**
	 * Deletes both the current and the rotated log file for the package, then closes and drops its
	 * cached descriptor. The next record then reopens the file.
	 */
	public static void deleteLogs(Context context, String pkg) {
		File dir = getLogDir(context);
		
		File logFile = new File(dir, String.format("%s.log", pkg));
		File logFileOld = new File(dir, String.format("%s.1.log", pkg));
		
		boolean deleted = logFile.delete();
		boolean oldDeleted = logFileOld.delete();
		
		if(deleted || oldDeleted)
			LogHelper.info("LogService", "Deleted log file for app " + pkg);
		
		// Done under the lock so no reader thread is writing through the descriptor while it is
		// being closed.
		synchronized(openDescriptors) {
			Util.closeQuietly(openDescriptors.remove(pkg));
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		
		Util.MdmStatus status = Util.getMdmStatus(this);
		
		// Returning null makes the bind fail, so clients get no binder.
		if(status != Util.MdmStatus.SUCCESS) {
			LockSmithWrapper.showMiError(this, status);
			return null;
		}
		else
			return binder;
	}
	
	@Override
	public void onCreate() {
		logDir = getLogDir(this);
	}
	
	private class LogReaderThread extends Thread {
		
		private ParcelFileDescriptor pipe;
		private int callerPid;
		private String packageName;
		
		private final File logFile;
		private final File rotatedLogFile;
		
		public LogReaderThread(ParcelFileDescriptor pfd, String pkg, int callerPid) {
			this.pipe = pfd;
			this.packageName = pkg;
			this.callerPid = callerPid;
			
			logFile = new File(logDir, String.format("%s.log", packageName));
			rotatedLogFile = new File(logDir, String.format("%s.1.log", packageName));
		}
		
		@Override
		public void run() {
			
			int logLength;
			byte[] logBuffer = new byte[4096];
			DataInputStream in = new DataInputStream(new FileInputStream(pipe.getFileDescriptor()));
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ");
			
			try {
				// Each record is a length-prefixed message of at most 4096 bytes
				while((logLength = in.readInt()) <= 4096 && logLength > 0) {
					
					String timeString = sdf.format(System.currentTimeMillis());
					
					in.readFully(logBuffer, 0, logLength);
					
					synchronized(openDescriptors) {
						ParcelFileDescriptor logPfd = openDescriptors.get(packageName);
						
						if(logPfd == null) {
							LogHelper.trace("LogService", "Opening: " + logFile);
							
							// Create directory if it doesn't already exist
							if(!logDir.mkdirs() && !logDir.isDirectory())
								LogHelper.error("LogService", "Failed to create log directory");
							
							logPfd = ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND);
							
							if(logPfd == null) {
								LogHelper.error("LogService", String.format("Failed to create log file for %s (%d)", packageName, callerPid));
								Util.closeQuietly(in);
								Util.closeQuietly(pipe);
								return;
							}
								
							openDescriptors.put(packageName, logPfd);
						}
						
						// A link count of zero or less means the file was deleted while still
						// open, so writes to it would be lost; 512 * 1024 is 524288 bytes.
						long len = logPfd.getStatSize();
						int unlinked = Util.nativeGetLinkCount(logPfd.getFd());
						
						// If the descriptor is > 0.5MB, or if it has been unlinked, rotate
						if(len > (512 * 1024) || unlinked <= 0) {
							// Only a still-linked file is kept as the rotated copy; an unlinked
							// file has no name to move.
							if(unlinked > 0) {
								if(!logFile.renameTo(rotatedLogFile))
									LogHelper.error("LogService", "Failed to rename log file to " + rotatedLogFile);
							}
							else {
								LogHelper.warn("LogService", "Log file for " + packageName + " has been unlinked, recreating");
							}
							
							Util.closeQuietly(logPfd);
							
							if(!logDir.mkdirs() && !logDir.isDirectory())
								LogHelper.error("LogService", "Failed to create log directory");
							
							logPfd = ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_APPEND);
							openDescriptors.put(packageName, logPfd);
						}
						
						FileOutputStream logOut = new FileOutputStream(logPfd.getFileDescriptor());
						
						logOut.write(timeString.getBytes(Charset.defaultCharset()));
						logOut.write(logBuffer, 0, logLength);
						// logLength is at least 1 here, so the index is valid; each record ends up
						// on its own line.
						if(logBuffer[logLength - 1] != '\n')
							logOut.write('\n');
						logOut.close();
					}
				}
				
				LogHelper.error("LogService", String.format("Received invalid log length %d from %s (%d)", logLength, packageName, callerPid));
			}
			catch(EOFException e) {
				LogHelper.trace("LogService", String.format("%s (%d) closed log pipe", packageName, callerPid));
			}
			catch(IOException e) {
				LogHelper.errorWithCause("LogService", String.format("Exception received while logging for %s (%d)", packageName, callerPid), e);
			}
			
			Util.closeQuietly(in);
			Util.closeQuietly(pipe);
		}
		
	}

}
