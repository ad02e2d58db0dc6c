/*
 * Redisson-backed client: new locks become RedisLock instances, and keys can be checked or
 * force-unlocked directly in Redis.
 */
package com.alnerex.client;

import com.alnerex.config.RedissonConfig;
import com.alnerex.lock.LockRequest;
import com.alnerex.lock.LockWrapper;
import com.alnerex.lock.RedisLock;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLockClient implements LockClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisLockClient.class);
    /**
     * Shared by all instances; the first constructor builds it under the class monitor, so
     * concurrent construction still creates one.
     */
    private static RedissonClient redissonClient;

    public RedisLockClient(){
        synchronized (RedisLockClient.class){
            if(redissonClient == null){
                redissonClient = new RedissonConfig().newRedissonClient();
            }
        }
    }

    @Override
    public LockWrapper newLock(LockRequest lockRequest){
        LOGGER.info("newLock:{}",lockRequest.toString());
        return new RedisLock(lockRequest,redissonClient);
    }

    @Override
    public void removeLock(String lockKey) {
        // A blank key is ignored.
        if(StringUtils.isNotBlank(lockKey)){
            LOGGER.info("removeLock:{}",lockKey);
            RLock lock = redissonClient.getLock(lockKey);
            if(lock != null){
                // Releases the lock whichever thread or process holds it.
                lock.forceUnlock();
                LOGGER.info("removeLock:{} 移除成功",lockKey);
            }
        }
    }

    @Override
    public boolean isLocked(String key) {
        LOGGER.info("isLocked:{}",key);
        // Keys extended by the aspect with a parameter suffix must be passed in full, e.g.
        // "app.order.pay_42".
        RLock lock = redissonClient.getLock(key);
        boolean locked = false;
        if(lock != null){
            locked = lock.isLocked();
        }
        LOGGER.info("isLocked:{} locked:{}",key,locked);
        return locked;
    }
}
