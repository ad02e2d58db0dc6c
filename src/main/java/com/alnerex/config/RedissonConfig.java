/*
 * Builds a Redisson client from the redisson.yaml resource on the classpath. If reading or parsing
 * that file throws, the error is logged and rethrown as a LockException, and no client is created.
 */
package com.alnerex.config;

import com.alnerex.exception.LockException;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedissonConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedissonConfig.class);

    public RedissonClient newRedissonClient() {
        Config config;
        try {
            config = Config.fromYAML(RedissonConfig.class.getClassLoader().getResource("redisson.yaml"));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new LockException("读取Redisson配置redisson.yaml失败！");
        }
        // Redisson.create connects using the parsed settings and returns a new client on each
        // call.
        return Redisson.create(config);
    }
}
