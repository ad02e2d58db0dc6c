package com.alnerex.annotations;

import com.alnerex.enums.RedisLockType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 业务加锁-注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Lock {
    /**
     * 锁的名称（唯一标识）
     * 必须保证唯一性，防止多人重复定义，不同模块无法区分。
     * 建议采用项目名称（缩写）+"."+模块名称（缩写）+"."+自定义字段+"."+业务定义唯一键，这样的格式保证不会重复
     */
    String lockKey();

    /**
     * 锁的参数名称
     * 建议在第一把锁粒度很大的情况下，针对于某种参数再次添加更为细粒度的锁
     */
    String lockParamName() default "";

    /**
     * 锁描述
     */
    String description() default "不动产登记";

    /**
     * 锁类型
     */
    RedisLockType lockType() default RedisLockType.REENTRANT_LOCK;

    /**
     * 等待时间
     */
    long waitTime() default 120;

    /**
     * 有效时间
     */
    long leaseTime() default 60;

    /**
     * 时间单位
     */
    TimeUnit unit() default TimeUnit.SECONDS;
}
