/*
 * Binder interface with one call that hands a caller a pipe descriptor for log output; the stub
 * decodes incoming transactions and forwards them to openLogPipe, which a subclass implements.
 */
package com.valmelix.logger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface ILogService extends IInterface {
	
	public ParcelFileDescriptor openLogPipe(String packageName);
	
	public static abstract class LogServiceStub extends Binder implements ILogService {
		
		public LogServiceStub() {
			this.attachInterface(this, "com.valmelix.logger.ILogService");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.valmelix.logger.ILogService");
				return true;
				
			// Reads the package name, then replies with a no-exception header and either 1
			// followed by the descriptor, or 0 for null; the write flag lets the descriptor be
			// closed locally once it is written.
			case FIRST_CALL_TRANSACTION: {
				data.enforceInterface("com.valmelix.logger.ILogService");
				ParcelFileDescriptor pfd = this.openLogPipe(data.readString());
				reply.writeNoException(); 
				if(pfd != null) {
					reply.writeInt(1);
					pfd.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else {
					reply.writeInt(0);
				}
				return true;
			}
			
			}
			
			return super.onTransact(code, data, reply, flags);
		}
	}
	
}
