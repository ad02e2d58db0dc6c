/*
 * Integration tests that call annotated Worker and Payer methods through Spring AOP proxies and
 * check that LockAspectService takes, skips and releases Redis keys. Two contexts register the
 * same beans: RedisWiring swaps in RedisLockClient, while DefaultWiring keeps the service's
 * default client, which defaultClientLocksNothing shows locks nothing. The static fields are
 * filled once in start before any test runs. removeKeys clears every key the tests touch after
 * each test, so no test starts with a key left held by another. Contention is simulated by holding
 * a key from another thread, which the test thread cannot re-enter.
 */
package com.alnerex;

import com.alnerex.annotations.Lock;
import com.alnerex.aspect.LockAspectService;
import com.alnerex.client.RedisLockClient;
import com.alnerex.enums.RedisLockType;
import com.alnerex.exception.LockException;
import com.alnerex.lock.LockRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 针对真实Redis（127.0.0.1:6379）测试锁切面的各项功能
 */
class LockAspectServiceTest {
    /**
     * Separate base keys keep the plain, read/write and fair lock tests from contending on one
     * another's keys.
     */
    private static final String KEY = "com.alnerex.test.lock";
    private static final String RW_KEY = "com.alnerex.test.rw";
    private static final String FAIR_KEY = "com.alnerex.test.fair";

    private static AnnotationConfigApplicationContext redisContext;
    private static AnnotationConfigApplicationContext defaultContext;
    /**
     * Taken from the Redis-backed context, so every test that uses lock or worker goes through
     * RedisLockClient.
     */
    private static LockAspectService lock;
    private static Worker worker;

    /**
     * Each method only runs the given body, so a test learns from the return value whether the
     * aspect let the call through; a skipped call returns null.
     */
    public static class Worker {
        @Lock(lockKey = KEY, waitTime = 1)
        public <T> T reentrant(Callable<T> body) throws Exception {
            return body.call();
        }

        /**
         * The id argument's value is appended to the key as KEY_id, and
         * parameterValueMakesAFinerKey shows that a null id falls back to the bare KEY.
         */
        @Lock(lockKey = KEY, lockParamName = "id", waitTime = 1)
        public <T> T byId(String id, Callable<T> body) throws Exception {
            return body.call();
        }

        @Lock(lockKey = RW_KEY, lockType = RedisLockType.READ_LOCK, waitTime = 1)
        public <T> T read(Callable<T> body) throws Exception {
            return body.call();
        }

        @Lock(lockKey = RW_KEY, lockType = RedisLockType.WRITE_LOCK, waitTime = 1)
        public <T> T write(Callable<T> body) throws Exception {
            return body.call();
        }

        @Lock(lockKey = FAIR_KEY, lockType = RedisLockType.FAIR_LOCK, waitTime = 1)
        public <T> T fair(Callable<T> body) throws Exception {
            return body.call();
        }
    }

    /** 实现接口的bean由JDK动态代理，注解与参数名都在实现类上 */
    public interface Payer {
        String pay(String id);
    }

    public static class PayerImpl implements Payer {
        @Lock(lockKey = KEY, lockParamName = "id", waitTime = 1)
        public String pay(String id) {
            // Returns "true" only if KEY_id is held while the method runs, which proves the aspect
            // resolved the parameter name through the JDK proxy.
            return String.valueOf(lock.isLocked(KEY + "_" + id));
        }
    }

    /**
     * EnableAspectJAutoProxy lets the LockAspectService bean advise Worker and Payer. Here
     * setLockClientClass is never called, so the service keeps its default client.
     */
    @Configuration
    @EnableAspectJAutoProxy
    static class DefaultWiring {
        @Bean
        public LockAspectService lockAspectService() {
            return new LockAspectService();
        }

        @Bean
        public Worker worker() {
            return new Worker();
        }

        @Bean
        public Payer payer() {
            return new PayerImpl();
        }
    }

    /**
     * Inherits the Worker and Payer bean methods and overrides only the service, so that it locks
     * through RedisLockClient.
     */
    @Configuration
    static class RedisWiring extends DefaultWiring {
        @Bean
        @Override
        public LockAspectService lockAspectService() {
            LockAspectService service = new LockAspectService();
            service.setLockClientClass(RedisLockClient.class);
            return service;
        }
    }

    @BeforeAll
    static void start() {
        redisContext = new AnnotationConfigApplicationContext(RedisWiring.class);
        defaultContext = new AnnotationConfigApplicationContext(DefaultWiring.class);
        lock = redisContext.getBean(LockAspectService.class);
        worker = redisContext.getBean(Worker.class);
    }

    @AfterAll
    static void stop() {
        redisContext.close();
        defaultContext.close();
    }

    @AfterEach
    void removeKeys() {
        // Includes KEY_A and KEY_B, the forms built from a parameter value, so a key left held by
        // one test cannot leak into the next.
        for (String key : new String[]{KEY, KEY + "_A", KEY + "_B", RW_KEY, FAIR_KEY}) {
            lock.removeLock(key);
        }
    }

    /** 在另一个线程中加锁，使当前线程无法重入 */
    private static void holdElsewhere(String key) throws InterruptedException {
        // join waits until the key is taken. The thread then ends without releasing it, so the key
        // stays held until removeKeys.
        Thread thread = new Thread(() -> lock.addNewLock(key));
        thread.start();
        thread.join();
    }

    @Test
    void lockedMethodReturnsItsValueAndReleasesTheKey() throws Exception {
        // The body runs while the aspect holds KEY, so it sees true; once the call returns, the
        // key is free again.
        assertEquals(Boolean.TRUE, worker.reentrant(() -> lock.isLocked(KEY)));
        assertFalse(lock.isLocked(KEY));
    }

    @Test
    void keyHeldElsewhereSkipsTheBodyAndStaysHeld() throws Exception {
        holdElsewhere(KEY);
        AtomicBoolean ran = new AtomicBoolean();
        // The contended call returns null without running the body and leaves the other thread's
        // hold in place.
        assertNull(worker.reentrant(() -> ran.getAndSet(true)));
        assertFalse(ran.get());
        assertTrue(lock.isLocked(KEY));
    }

    @Test
    void parameterValueMakesAFinerKey() throws Exception {
        holdElsewhere(KEY + "_A");
        assertNull(worker.byId("A", () -> "A"));
        assertEquals(Boolean.TRUE, worker.byId("B", () -> lock.isLocked(KEY + "_B")));
        assertEquals(Boolean.TRUE, worker.byId(null, () -> lock.isLocked(KEY)));
        // KEY_B is only locked if the JDK-proxied Payer's parameter name is resolved from the
        // implementation class.
        assertEquals("true", redisContext.getBean(Payer.class).pay("B"));
    }

    @Test
    void readLocksShareAndWriteLockWaits() throws Exception {
        // inside signals that the reader holds the read lock, and leave keeps it held until the
        // main thread's assertions are done.
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch leave = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try {
                worker.read(() -> {
                    inside.countDown();
                    return leave.await(10, TimeUnit.SECONDS);
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        try {
            assertTrue(inside.await(10, TimeUnit.SECONDS));
            assertEquals("read", worker.read(() -> "read"));
            // No write lock is granted while the reader holds the read lock, so the call is
            // skipped.
            assertNull(worker.write(() -> "write"));
        } finally {
            // Counting down in finally stops the reader waiting, so join returns promptly even
            // when an assertion fails.
            leave.countDown();
            reader.join();
        }
        // With the reader finished, the write lock is free.
        assertEquals("write", worker.write(() -> "write"));
        assertEquals(Boolean.TRUE, worker.fair(() -> lock.isLocked(FAIR_KEY)));
        assertFalse(lock.isLocked(FAIR_KEY));
    }

    @Test
    void lockByHand() throws Exception {
        lock.addNewLock(KEY);
        assertTrue(lock.isLocked(KEY));
        lock.removeLock(KEY);
        assertFalse(lock.isLocked(KEY));
        lock.removeLock("");
        // 另一个线程持有180秒的锁：addNewLock等满120秒后失败
        LockRequest longLease = new LockRequest(KEY);
        longLease.setLeaseTime(180L);
        // tryLock runs on the FutureTask's own thread, which then owns the lock, so the test
        // thread cannot re-enter it; get waits until the lock is taken.
        FutureTask<Boolean> holder = new FutureTask<>(() -> lock.getLockClient().newLock(longLease).tryLock());
        new Thread(holder).start();
        assertTrue(holder.get());
        assertThrows(LockException.class, () -> lock.addNewLock(KEY));
    }

    @Test
    void defaultClientLocksNothing() throws Exception {
        holdElsewhere(KEY);
        LockAspectService noLock = defaultContext.getBean(LockAspectService.class);
        // The body runs although KEY is held in Redis, because the default client never consults
        // it.
        assertEquals("ran", defaultContext.getBean(Worker.class).reentrant(() -> "ran"));
        assertFalse(noLock.isLocked(KEY));
    }

    @Test
    void failureInsideBecomesLockExceptionAndFreesTheKey() {
        // The body's exception reaches the caller wrapped in a LockException whose message starts
        // with the key and whose cause is the original, and the key is still released.
        LockException e = assertThrows(LockException.class,
                () -> worker.reentrant(() -> { throw new IllegalStateException("boom"); }));
        assertTrue(e.getMessage().startsWith(KEY));
        assertTrue(e.getCause() instanceof IllegalStateException);
        assertFalse(lock.isLocked(KEY));
    }
}
