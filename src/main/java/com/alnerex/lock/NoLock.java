/*
 * Handle that never blocks: acquiring and releasing both succeed immediately.
 */
package com.alnerex.lock;

public class NoLock extends LockWrapper {
    @Override
    public boolean tryLock() throws Exception {
        return true;
    }

    @Override
    public boolean releaseLock() {
        return true;
    }
}
