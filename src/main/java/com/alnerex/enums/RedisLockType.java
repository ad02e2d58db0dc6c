/*
 * Kinds of Redisson lock a request can ask for; RedisLock maps each one.
 */
package com.alnerex.enums;

public enum RedisLockType {
    REENTRANT_LOCK,
    FAIR_LOCK,
    // 读锁和写锁
    READ_LOCK,
    WRITE_LOCK
}
