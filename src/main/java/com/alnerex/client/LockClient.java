/*
 * Contract the aspect uses to create locks and to query or force-remove them by key.
 */
package com.alnerex.client;

import com.alnerex.lock.LockRequest;
import com.alnerex.lock.LockWrapper;

public interface LockClient {
    LockWrapper newLock(LockRequest lockRequest);
    void removeLock(String lockKey);
    boolean isLocked(String lockKey);
}
