/*
 * Tests two relay services under Robolectric. host() makes bindService for a target package's
 * service return a stub binder, bind() creates a relay service and takes its binder, and call()
 * sends transaction 1 through that binder from a separate thread while idling the main looper. The
 * test first expects each relay to return its target's reply. It then replaces the agent's
 * signatures and expects a call through either relay to fail with DeadObjectException.
 */
package com.garravel.android.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The MDM client and the agent app reach each other's service through LockSmith's relays. */
@RunWith(RobolectricTestRunner.class)
public class BinderRelayTest {

    /**
     * The "valmelix." prefix makes AppDriver.install sign this package like LockSmith.
     */
    static final String AGENT = "valmelix.com.nitrodesk.droid20.nitroid";

    /** The host side: a service in another app that answers transaction 1 with its name and the argument. */
    static void host(String pkg, Class<?> cls) {
        Intent intent = new Intent().setClassName(pkg, cls.getName());
        // Any bind to pkg/cls now reaches this stub, not a real service.
        shadowOf(AppDriver.app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(pkg, cls.getName()), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // For example, "pkg got 1:status" names the host, the code and the argument, so
                // the test can see which side answered and what arrived.
                reply.writeString(pkg + " got " + code + ":" + data.readString());
                return true;
            }
        });
    }

    /** A call arrives on a binder thread while the main thread runs the service connection. */
    static String call(IBinder relay, String argument) throws Exception {
        // The transaction runs off the test thread, because the relay's service connection runs on
        // the main looper, which the test thread keeps idling below.
        ExecutorService binderThread = Executors.newSingleThreadExecutor();
        Future<String> answer = binderThread.submit((Callable<String>) () -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeString(argument);
            relay.transact(1, data, reply, 0);
            return reply.readString();
        });
        // Polling every 10 ms, the loop ends only when the future is done; there is no limit on
        // the number of rounds.
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        binderThread.shutdown();
        // get() rethrows any exception from transact wrapped in ExecutionException.
        return answer.get();
    }

    static IBinder bind(Class<? extends Service> relay) {
        Intent intent = new Intent().setClassName(AppDriver.app(), relay.getName());
        // Calling onBind on the created service hands back the relay's own binder without a
        // bindService.
        return Robolectric.buildService(relay, intent).create().get().onBind(intent);
    }

    @Test
    public void relaysBothWaysAndRefusesAnUnverifiedAgent() throws Exception {
        // The agent is a wrapped app, signed like LockSmith.
        AppDriver.install(AGENT);
        // Both targets are registered before the relays are bound.
        host(AGENT, MDMAgentService.class);
        host(MdmClient.PACKAGE, MDMClientService.class);
        IBinder toAgent = bind(MDMAgentService.class);
        IBinder toClient = bind(MDMClientService.class);
        assertEquals(AGENT + " got 1:status", call(toAgent, "status"));
        assertEquals(MdmClient.PACKAGE + " got 1:policy", call(toClient, "policy"));

        // An agent signed otherwise.
        shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(AGENT).signatures = new Signature[] { new Signature("0102") };
        for (IBinder relay : new IBinder[] { toAgent, toClient }) {
            try {
                call(relay, "status");
                fail("unverified agent");
            } catch (java.util.concurrent.ExecutionException e) {
                // Both directions are refused, and the failure reaches the caller as
                // DeadObjectException inside the ExecutionException.
                assertEquals(DeadObjectException.class, e.getCause().getClass());
            }
        }
    }
}
