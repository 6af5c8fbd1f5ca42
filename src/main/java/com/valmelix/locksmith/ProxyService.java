package com.valmelix.locksmith;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valmelix.logger.Logger2;

import java.io.FileDescriptor;

/**
 * Relays binder calls to the service of the same class in the target package,
 * after checking the signatures of the caller and target packages.
 */
@Deprecated
public class ProxyService extends Service {
    private String logTag = "ProxyService:nothing?";
    private String targetPackage;
    private String callerPackage;
    private String targetClassName = getClass().getName();

    private ConnectionState state;
    private enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    private Object stateLock = new Object();

    private IBinder remoteBinder;

    private IBinder proxyBinder = new Binder() {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Logger2.debug(logTag, "onTransact(), code: " + code);
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.transact(code, data, reply, flags);
            }
            catch (RemoteException re) {
                Logger2.exception(re);
                throw re;
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
        }

        @Override
        public String getInterfaceDescriptor() {
            Logger2.debug(logTag, "getInterfaceDescriptor()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.getInterfaceDescriptor();
            }
            catch (RemoteException e) {
                Logger2.exception(e);
                throw new RuntimeException(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
        }

        @Override
        public boolean pingBinder() {
            Logger2.debug(logTag, "pingBinder()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.pingBinder();
            }
            catch (RemoteException e) {
                Logger2.exception(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
            return false;
        }

        @Override
        public boolean isBinderAlive() {
            Logger2.debug(logTag, "isBinderAlive()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.isBinderAlive();
            }
            catch (RemoteException e) {
                Logger2.exception(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
            return false;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            Logger2.debug(logTag, "queryLocalInterface()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.queryLocalInterface(descriptor);
            }
            catch (RemoteException e) {
                Logger2.exception(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
            return null;
        }

        @Override
        public void dump(FileDescriptor fd, String[] args) {
            Logger2.debug(logTag, "dump()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                remoteBinder.dump(fd, args);
            }
            catch (RemoteException e) {
                Logger2.exception(e);
                throw new RuntimeException(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            Logger2.debug(logTag, "linkToDeath()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                remoteBinder.linkToDeath(recipient, flags);
            }
            catch (RemoteException e) {
                Logger2.exception(e);
                throw new RuntimeException(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            Logger2.debug(logTag, "unlinkToDeath()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.unlinkToDeath(recipient, flags);
            }
            catch (RemoteException e) {
                Logger2.exception(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
            return false;
        }

        private void checkAndWaitForDest() throws DeadObjectException {
            if (!LockSmithDMProvider.isCallerSignatureValid(ProxyService.this, callerPackage)
                    || !LockSmithDMProvider.isTargetSignatureValid(ProxyService.this, targetPackage)) {
                Logger2.debug(logTag, "Signature check failed.");
                throw new DeadObjectException();
            }

            synchronized (stateLock) {
                attemptBind();

                Logger2.debug(logTag, "checkAndWaitForDest, state: " + state);
                try {
                    stateLock.wait(2000);
                }
                catch (InterruptedException e) {
                    Logger2.exception(e);
                }

                // state changes during wait
                if (state == ConnectionState.CONNECTING) {
                    state = ConnectionState.DISCONNECTED;
                }

                if (state == ConnectionState.DISCONNECTED) {
                    Logger2.debug(logTag, "checkAndWaitForDest failed to connect, throwing.");
                    // throw what service would if target app process died
                    throw new DeadObjectException();
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.debug(logTag, "onServiceConnected ... before sync");
            synchronized (stateLock) {
                Logger2.debug(logTag, "onServiceConnected");
                remoteBinder = service;
                state = ConnectionState.CONNECTED;
                stateLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.debug(logTag, "onServiceDisconnected ... before sync");
            synchronized (stateLock) {
                Logger2.debug(logTag, "onServiceDisconnected");
                state = ConnectionState.DISCONNECTED;
                stateLock.notifyAll();
            }
        }
    };

    public ProxyService(String targetPackage, String callerPackage) {
        this.targetPackage = targetPackage;
        this.callerPackage = callerPackage;
        logTag = "ProxyService:" + callerPackage + "->" + targetPackage;
    }

    /**
     * Make CONNECTING happen
     */
    private synchronized void attemptBind() {
        Logger2.debug(logTag, "attemptBind, state: " + state);
        if (state != ConnectionState.DISCONNECTED) {
            return;
        }

        if (remoteBinder != null) {
            Logger2.debug(logTag, "unbind service in attemptBind");
            unbindService(serviceConnection);
            remoteBinder = null;
        }

        Intent intent = new Intent();
        intent.setClassName(targetPackage, targetClassName);
        boolean success = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (success) {
            state = ConnectionState.CONNECTING;
            Logger2.debug(logTag, "attemptBind: now connecting!");
        }
        else {
            Logger2.debug(logTag, "attemptBind failed to connect!");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.debug(logTag, "onBind");
        return proxyBinder;
    }

    @Override
    public synchronized void onCreate() {
        Logger2.debug(logTag, "onCreate");
        state = ConnectionState.DISCONNECTED;
    }

    @Override
    public synchronized void onDestroy() {
        Logger2.debug(logTag, "onDestroy");
        if (state != ConnectionState.DISCONNECTED) {
            Logger2.debug(logTag, "unbind service in onDestory");
            unbindService(serviceConnection);
        }
    }
}
