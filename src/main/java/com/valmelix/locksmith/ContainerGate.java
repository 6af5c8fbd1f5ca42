/*
 * Contract for a container gate: readiness, blocking or allowing packages, listing container keys,
 * and locking or unlocking.
 */
package com.valmelix.locksmith;

import java.util.Map;

public interface ContainerGate {
    boolean isReady();

    boolean blockContainer(String packageName);

    boolean allowContainerKey(String packageName, byte[] userPass);

    boolean allowContainer(String packageName);

    Map<String, String> getContainerKeys();

    boolean resumeLock();

    boolean unlock();

    boolean needsUnlock();
}
