/*
 * Do-nothing client: every lock it hands out succeeds at once, removal is ignored and no key
 * reports as locked.
 */
package com.alnerex.client;

import com.alnerex.lock.LockRequest;
import com.alnerex.lock.LockWrapper;
import com.alnerex.lock.NoLock;

public class NoLockClient implements LockClient {
    @Override
    public LockWrapper newLock(LockRequest lockRequest) {
        return new NoLock();
    }

    @Override
    public void removeLock(String lockKey) {

    }

    @Override
    public boolean isLocked(String key) {
        return false;
    }
}
