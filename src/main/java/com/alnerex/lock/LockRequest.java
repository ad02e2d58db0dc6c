/*
 * Mutable lock parameters handed from the aspect to a client: key, optional parameter name,
 * description, lock type and timing. It is filled either from a Lock annotation or from a bare
 * key. The timing getters fall back to 120, 60 and seconds when a field is null, matching the
 * annotation defaults.
 */
package com.alnerex.lock;

import com.alnerex.annotations.Lock;
import com.alnerex.enums.RedisLockType;

import java.util.concurrent.TimeUnit;

public class LockRequest {
    /**
     * Changed after construction when the aspect appends "_" and an argument value.
     */
    private String lockKey;
    private String lockParamName;
    private String description;
    private RedisLockType lockType;
    private Long waitTime;
    private Long leaseTime;
    private TimeUnit unit;

    @Override
    public String toString() {
        // lockType is not included.
        return "LockRequest{" +
                "lockKey='" + lockKey + '\'' +
                ", lockParamName='" + lockParamName + '\'' +
                ", description='" + description + '\'' +
                ", waitTime=" + waitTime +
                ", leaseTime=" + leaseTime +
                ", unit=" + unit +
                '}';
    }

    /**
     * Copies every annotation attribute, so none of the getter fallbacks apply here.
     */
    public LockRequest(Lock lockAno){
        this.lockKey = lockAno.lockKey();
        this.lockParamName = lockAno.lockParamName();
        this.description = lockAno.description();
        this.lockType = lockAno.lockType();
        this.waitTime = lockAno.waitTime();
        this.leaseTime = lockAno.leaseTime();
        this.unit = lockAno.unit();
    }

    /**
     * Only key and type are set; the other fields stay null, so the getters supply a 120 s wait
     * and 60 s lease.
     */
    public LockRequest(String lockKey){
        this.lockKey = lockKey;
        this.lockType = RedisLockType.REENTRANT_LOCK;
    }

    public String getLockKey() {
        return lockKey;
    }

    public void setLockKey(String lockKey) {
        this.lockKey = lockKey;
    }

    public String getLockParamName() {
        return lockParamName;
    }

    public void setLockParamName(String lockParamName) {
        this.lockParamName = lockParamName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RedisLockType getLockType() {
        return lockType;
    }

    public void setLockType(RedisLockType lockType) {
        this.lockType = lockType;
    }

    public Long getWaitTime() {
        // Wait time in the unit from getUnit; 120 only for requests built from a bare key.
        return (waitTime != null)?waitTime:120;
    }

    public void setWaitTime(Long waitTime) {
        this.waitTime = waitTime;
    }

    public Long getLeaseTime() {
        // Lease time in the unit from getUnit; 60 only for requests built from a bare key.
        return (leaseTime != null) ? leaseTime:60;
    }

    public void setLeaseTime(Long leaseTime) {
        this.leaseTime = leaseTime;
    }

    public TimeUnit getUnit() {
        return (unit != null)? unit:TimeUnit.SECONDS;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }
}
