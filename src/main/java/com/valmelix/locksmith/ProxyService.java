/*
 * Exposes a binder that forwards the binder operations it overrides to a service of the same
 * runtime class in targetPackage, which it binds lazily on first use. Each forwarded call first
 * runs checkAndWaitForDest. That method requires both callerPackage and targetPackage to pass
 * LockSmithDMProvider.isTrustedPackage, starts a binding if none exists, and waits for the
 * ServiceConnection callbacks to report the result. state and remoteBinder are shared between the
 * binder threads and the connection callbacks, guarded by stateLock. The forwarded call runs with
 * the calling identity cleared and is restored afterwards, so the target sees this process rather
 * than the original caller.
 */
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

import com.valmelix.logger.LogHelper;

import java.io.FileDescriptor;

/**
 * Relays binder calls to the service of the same class in the target package,
 * after checking the signatures of the caller and target packages.
 */
@Deprecated
public class ProxyService extends Service {
    /**
     * Placeholder tag, replaced in the constructor by one of the form
     * "ProxyService:<caller>-><target>".
     */
    private String logTag = "ProxyService:nothing?";
    private String targetPackage;
    private String callerPackage;
    /**
     * The runtime class name, so a subclass binds to a service with its own class name in the
     * target package rather than to ProxyService.
     */
    private String targetClassName = getClass().getName();

    /**
     * Starts unset; onCreate sets it to DISCONNECTED before any binding attempt. It is read and
     * written under stateLock by checkAndWaitForDest and by both connection callbacks.
     */
    private ConnectionState state;
    private enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    /**
     * Monitor for state and remoteBinder: binder threads wait on it and the ServiceConnection
     * callbacks notify it.
     */
    private Object stateLock = new Object();

    /**
     * Binder of the target service, set by onServiceConnected. It is kept after
     * onServiceDisconnected, which lets attemptBind and onDestroy tell that the old binding is
     * still registered.
     */
    private IBinder remoteBinder;

    /**
     * Returned from onBind. Every override follows the same steps: check and wait for the target,
     * clear the calling identity, forward to remoteBinder, then restore the identity.
     */
    private IBinder proxyBinder = new Binder() {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            LogHelper.d(logTag, "onTransact(), code: " + code);
            long token = 0L;

            try {
                checkAndWaitForDest();

                // Cleared only after checkAndWaitForDest succeeds; if the check throws, token
                // stays 0 and the finally block skips the restore.
                token = clearCallingIdentity();
                return remoteBinder.transact(code, data, reply, flags);
            }
            catch (RemoteException re) {
                LogHelper.logException(re);
                // A failed trust check or connection arrives here as DeadObjectException, so the
                // client sees it as if the target process had died.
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
            LogHelper.d(logTag, "getInterfaceDescriptor()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.getInterfaceDescriptor();
            }
            catch (RemoteException e) {
                LogHelper.logException(e);
                // Binder's version of this method declares no checked exception, so a
                // RemoteException, including a failed check, is wrapped in an unchecked one; dump
                // and linkToDeath do the same.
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
            LogHelper.d(logTag, "pingBinder()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.pingBinder();
            }
            catch (RemoteException e) {
                // Any failure, including a failed check, is reported as false instead of being
                // thrown; isBinderAlive and unlinkToDeath behave the same way.
                LogHelper.logException(e);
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
            LogHelper.d(logTag, "isBinderAlive()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.isBinderAlive();
            }
            catch (RemoteException e) {
                LogHelper.logException(e);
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
            LogHelper.d(logTag, "queryLocalInterface()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.queryLocalInterface(descriptor);
            }
            catch (RemoteException e) {
                // A failure yields null, the same result as a binder with no local interface.
                LogHelper.logException(e);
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
            LogHelper.d(logTag, "dump()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                remoteBinder.dump(fd, args);
            }
            catch (RemoteException e) {
                LogHelper.logException(e);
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
            LogHelper.d(logTag, "linkToDeath()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                remoteBinder.linkToDeath(recipient, flags);
            }
            catch (RemoteException e) {
                LogHelper.logException(e);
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
            LogHelper.d(logTag, "unlinkToDeath()");
            long token = 0L;

            try {
                checkAndWaitForDest();

                token = clearCallingIdentity();
                return remoteBinder.unlinkToDeath(recipient, flags);
            }
            catch (RemoteException e) {
                LogHelper.logException(e);
            }
            finally {
                if (token != 0) {
                    restoreCallingIdentity(token);
                }
            }
            return false;
        }

        // Throws DeadObjectException unless both packages pass the trust check and the target is
        // CONNECTED after the wait. It calls attemptBind under stateLock, then waits up to 2000
        // ms. wait releases the lock, so onServiceConnected can enter, set the state and wake this
        // thread early.
        private void checkAndWaitForDest() throws DeadObjectException {
            if (!LockSmithDMProvider.isTrustedPackage(ProxyService.this, callerPackage)
                    || !LockSmithDMProvider.isTrustedPackage(ProxyService.this, targetPackage)) {
                LogHelper.d(logTag, "Signature check failed.");
                throw new DeadObjectException();
            }

            synchronized (stateLock) {
                attemptBind();

                LogHelper.d(logTag, "checkAndWaitForDest, state: " + state);
                try {
                    stateLock.wait(2000);
                }
                catch (InterruptedException e) {
                    // Interruption only ends the wait early; the state checks below still decide
                    // the outcome.
                    LogHelper.logException(e);
                }

                // state changes during wait; a binding still pending is given up
                if (state == ConnectionState.CONNECTING) {
                    // Example: a target still not connected 2000 ms after bindService is unbound,
                    // set back to DISCONNECTED, and the call throws below. The next forwarded call
                    // then starts a fresh binding.
                    unbindService(serviceConnection);
                    state = ConnectionState.DISCONNECTED;
                }

                // Also reached when bindService returned false in attemptBind, since state then
                // never left DISCONNECTED.
                if (state == ConnectionState.DISCONNECTED) {
                    LogHelper.d(logTag, "checkAndWaitForDest failed to connect, throwing.");
                    // throw what service would if target app process died
                    throw new DeadObjectException();
                }
            }
        }
    };

    /**
     * Each callback updates state under stateLock and calls notifyAll, so every thread blocked in
     * checkAndWaitForDest re-checks the state after its wait.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogHelper.d(logTag, "onServiceConnected ... before sync");
            synchronized (stateLock) {
                LogHelper.d(logTag, "onServiceConnected");
                remoteBinder = service;
                state = ConnectionState.CONNECTED;
                stateLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogHelper.d(logTag, "onServiceDisconnected ... before sync");
            synchronized (stateLock) {
                LogHelper.d(logTag, "onServiceDisconnected");
                // remoteBinder is left set here; attemptBind uses it to unbind the stale binding
                // before binding again.
                state = ConnectionState.DISCONNECTED;
                stateLock.notifyAll();
            }
        }
    };

    /**
     * Both package names are fixed per instance and are checked again on every forwarded call.
     */
    public ProxyService(String targetPackage, String callerPackage) {
        this.targetPackage = targetPackage;
        this.callerPackage = callerPackage;
        logTag = "ProxyService:" + callerPackage + "->" + targetPackage;
    }

    /**
     * Make CONNECTING happen
     */
    private synchronized void attemptBind() {
        LogHelper.d(logTag, "attemptBind, state: " + state);
        // Only DISCONNECTED starts a bind; CONNECTING or CONNECTED return at once, so repeated
        // calls don't stack bindings.
        if (state != ConnectionState.DISCONNECTED) {
            return;
        }

        // A binder left from a connection that later dropped means serviceConnection is still
        // bound. It is released first so that it is bound only once.
        if (remoteBinder != null) {
            LogHelper.d(logTag, "unbind service in attemptBind");
            unbindService(serviceConnection);
            remoteBinder = null;
        }

        Intent intent = new Intent();
        intent.setClassName(targetPackage, targetClassName);
        // BIND_AUTO_CREATE starts the target service if needed. On false, state stays DISCONNECTED
        // and the waiting caller ends up throwing.
        boolean success = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (success) {
            state = ConnectionState.CONNECTING;
            LogHelper.d(logTag, "attemptBind: now connecting!");
        }
        else {
            LogHelper.d(logTag, "attemptBind failed to connect!");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.d(logTag, "onBind");
        return proxyBinder;
    }

    @Override
    public synchronized void onCreate() {
        LogHelper.d(logTag, "onCreate");
        // attemptBind only binds from DISCONNECTED, so a null state here would make it return
        // without ever binding.
        state = ConnectionState.DISCONNECTED;
    }

    @Override
    public void onDestroy() {
        LogHelper.d(logTag, "onDestroy");
        // Holding stateLock keeps a connection callback from changing state between the check and
        // the unbind.
        synchronized (stateLock) {
            // a target that died (DISCONNECTED with its binder kept) is still bound
            if (state != ConnectionState.DISCONNECTED || remoteBinder != null) {
                LogHelper.d(logTag, "unbind service in onDestory");
                unbindService(serviceConnection);
            }
        }
    }
}
