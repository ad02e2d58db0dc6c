/*
 * Wraps one Redisson RLock chosen by the request's lock type and applies the request's wait and
 * lease times when acquiring. Release can be called whether or not the lock was obtained.
 */
package com.alnerex.lock;

import com.alnerex.client.RedisLockClient;
import com.alnerex.exception.LockException;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLock extends LockWrapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisLockClient.class);
    private LockRequest lockRequest;
    private RLock rLock;

    public RedisLock(LockRequest lockRequest, RedissonClient redissonClient) {
        this.lockRequest = lockRequest;
        // READ_LOCK and WRITE_LOCK share the read-write lock under one key, so readers exclude a
        // writer but not each other. The default branch is reached only by a constant not listed
        // here.
        switch (lockRequest.getLockType()) {
            case REENTRANT_LOCK:
                this.rLock = redissonClient.getLock(lockRequest.getLockKey());
                break;
            case FAIR_LOCK:
                this.rLock = redissonClient.getFairLock(lockRequest.getLockKey());
                break;
            case READ_LOCK:
                this.rLock = redissonClient.getReadWriteLock(lockRequest.getLockKey()).readLock();
                break;
            case WRITE_LOCK:
                this.rLock = redissonClient.getReadWriteLock(lockRequest.getLockKey()).writeLock();
                break;
            default:
                throw new LockException("目前不支持的Redisson锁类型:"+lockRequest.getLockType().name());
        }
    }

    @Override
    public boolean tryLock() throws Exception {
        LOGGER.info("tryLock:{}",lockRequest.toString());
        // Waits up to waitTime for the lock; once held, Redis frees it after leaseTime even
        // without unlock, e.g. 120 s and 60 s by default.
        return rLock.tryLock(lockRequest.getWaitTime(), lockRequest.getLeaseTime(), lockRequest.getUnit());
    }

    @Override
    public boolean releaseLock() {
        LOGGER.info("releaseLock:{}",lockRequest.toString());
        // The ownership check stops unlock from throwing when tryLock failed, the lease expired or
        // another thread holds the lock; true is returned in every case.
        if (null != rLock && rLock.isHeldByCurrentThread()) {
            rLock.unlock();
        }
        return true;
    }
}
