/*
 * Lock handle the aspect acquires with tryLock and releases in finally.
 */
package com.alnerex.lock;

public abstract class LockWrapper {

    /**
     * 获取锁
     */
    public abstract boolean tryLock() throws Exception;

    /**
     * 释放锁
     */
    public abstract boolean releaseLock();

}
