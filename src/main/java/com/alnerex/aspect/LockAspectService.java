/*
 * Spring AOP aspect that runs each method annotated with Lock under a lock from a pluggable
 * LockClient, and lets callers take, test and force-remove locks by key directly. The around
 * advice builds a LockRequest from the annotation, may extend its key with one argument's value,
 * acquires the lock, proceeds, and releases in finally. The client must be injected, or created by
 * afterPropertiesSet, before any of these methods run.
 */
package com.alnerex.aspect;

import com.alnerex.annotations.Lock;
import com.alnerex.client.LockClient;
import com.alnerex.client.NoLockClient;
import com.alnerex.exception.LockException;
import com.alnerex.lock.LockRequest;
import com.alnerex.lock.LockWrapper;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.Order;

@Aspect
@Order(1)
public class LockAspectService implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(LockAspectService.class);
    private static final String CLASS_NAME = LockAspectService.class.getName();
    private LockClient lockClient;
    private Class lockClientClass;

    /**
     * Takes a lock by bare key with the request defaults (reentrant, 120 s wait, 60 s lease) and
     * leaves it held until removeLock or lease expiry. A false tryLock throws LockException, which
     * the catch block wraps again, so callers get the generic message with the specific one as
     * cause.
     */
    public void addNewLock(String lockKey){
        LockRequest lockRequest = new LockRequest(lockKey);
        LockWrapper lock = lockClient.newLock(lockRequest);
        try {
            boolean lockResult = lock.tryLock();
            if (!lockResult) {
                LOGGER.warn("{}：获取锁失败，处理中止！", CLASS_NAME);
                throw new LockException(lockKey + "获取锁失败，处理中止！");
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new LockException("处理加锁逻辑失败！", e);
        }
    }

    public boolean isLocked(String lockKey){
        return lockClient.isLocked(lockKey);
    }

    public void removeLock(String lockKey){
        lockClient.removeLock(lockKey);
    }

    @Pointcut("@annotation(com.alnerex.annotations.Lock)")
    private void LockPoint(){
    }

    @Around("LockPoint()")
    public Object lockAround(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // Resolves the method on the target's own class, so a Lock placed on an implementation is
        // found when the signature points to an interface method.
        Method method = AopUtils.getMostSpecificMethod(signature.getMethod(), joinPoint.getTarget().getClass());
        Lock lockAno = method.getAnnotation(Lock.class);
        //如果添加了锁
        LockRequest request = new LockRequest(lockAno);
        //判断是否可以拼接参数名称形成更为区分的锁
        if (StringUtils.isNotBlank(lockAno.lockParamName())) {
            //获取参数名称
            String[] paramNameArr = new DefaultParameterNameDiscoverer().getParameterNames(method);
            // Without parameter names the base key is kept. Example: lockKey "app.order.pay",
            // lockParamName "orderId", argument 42 gives "app.order.pay_42"; a null argument
            // leaves the key unchanged.
            if (paramNameArr != null && paramNameArr.length > 0) {
                for (int i = 0; i < paramNameArr.length; i++) {
                    if (StringUtils.equals(paramNameArr[i], lockAno.lockParamName())) {
                        Object val = joinPoint.getArgs()[i];
                        if (val != null) {
                            request.setLockKey(request.getLockKey() + "_" + val);
                        }
                    }
                }
            }
        }
        LockWrapper lock = lockClient.newLock(request);
        try {
            boolean lockResult = lock.tryLock();
            if (!lockResult) {
                LOGGER.warn("{}获取锁失败，处理中止！", lockAno.lockKey());
                // If the lock is not obtained within the wait time, the advised method is skipped
                // and null is returned.
                return null;
            }
            LOGGER.info("{}获取锁成功", lockAno.lockKey());
            return joinPoint.proceed();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new LockException(lockAno.lockKey() + "处理加锁逻辑失败！", e);
        } finally {
            // Runs even after a failed tryLock; RedisLock only unlocks when the current thread
            // holds the lock.
            lock.releaseLock();
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Neither a client nor a class set means NoLockClient, so advised methods run without
        // locking; the class needs a public no-arg constructor.
        if(lockClient == null){
            lockClient = (LockClient) getLockClientClass().newInstance();
            LOGGER.error("初始化同步锁 lockClient : {}",lockClient.getClass().getName());
        }
    }

    public Class getLockClientClass() {
        return (lockClientClass != null) ? lockClientClass:NoLockClient.class;
    }

    public void setLockClientClass(Class lockClientClass) {
        this.lockClientClass = lockClientClass;
    }

    public LockClient getLockClient() {
        return lockClient;
    }

    public void setLockClient(LockClient lockClient) {
        this.lockClient = lockClient;
    }
}
