/*
 * Runs a JUnit 3 suite's test cases concurrently on a fixed-size thread pool, deferring any test
 * whose method carries @SingleThreadedTest until the pooled tests finish. run picks or creates the
 * pool, then the inherited suite loop calls runTest for each test, which either records the test
 * for later or submits it and counts it as started. Each pooled task reports back through
 * testComplete, and run blocks in waitForCompletion until completed catches up with started, then
 * runs the deferred tests one at a time on the calling thread.
 */
package com.lanlaria.solution.common.testing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

public class MultiThreadedTestSuite extends TestSuite {
    
    public static final int UNLIMITED_THREADS = -1;
    
    /**
     * Five threads per available processor, e.g. 20 on a four-processor machine.
     */
    private static int defaultThreadPoolSize = Runtime.getRuntime().availableProcessors() * 5;
    
    private static final Object defaultExecutorServiceLock = new Object();
    /**
     * Shared by every suite whose thread count equals the default size; created lazily under
     * defaultExecutorServiceLock and dropped when the default size changes.
     */
    private static ExecutorService defaultExecutorService;
    
    private int maxThreads;
    private volatile int started;
    private volatile int completed;
    private ExecutorService executorService;
    private final Map<TestCase, TestResult> singleThreadedTests = new LinkedHashMap<>();
    private final Object activeLock = new Object();
    private final Object completionLock = new Object();
    

    public MultiThreadedTestSuite(int maxThreads) {
        this.maxThreads = maxThreads;
    }


    public MultiThreadedTestSuite(Class<? extends TestCase> testSuiteClass, int maxThreads) {
        super(testSuiteClass);
        this.maxThreads = maxThreads;
    }


    public MultiThreadedTestSuite(String name, int maxThreads) {
        super(name);
        this.maxThreads = maxThreads;
    }


    public MultiThreadedTestSuite(Class<? extends TestCase> testSuiteClass, String name, int maxThreads) {
        super(testSuiteClass, name);
        this.maxThreads = maxThreads;
    }


    @Override
    public void run(TestResult result) {
        completed = 0;
        started = 0;
        singleThreadedTests.clear();
        // A negative count, such as UNLIMITED_THREADS, is replaced by the default size and stored,
        // so later runs keep that size even if the default changes afterwards.
        if (maxThreads < 0) {
            maxThreads = getDefaultThreadPoolSize();
        }
        if (maxThreads == getDefaultThreadPoolSize()) {
            synchronized (defaultExecutorServiceLock) {
                if (defaultExecutorService == null) {
                    defaultExecutorService = new ThreadPoolExecutor(
                        maxThreads, maxThreads, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                }
            }
            executorService = defaultExecutorService;
        } else {
            // Core and maximum sizes are equal and the queue is unbounded, so at most maxThreads
            // tests run at once and the rest wait in the queue.
            executorService = new ThreadPoolExecutor(
               maxThreads, maxThreads, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        super.run(result);
        waitForCompletion();
        runSingleThreadedTests();
    }


    @Override
    public void runTest(final Test test, final TestResult result) {
        // Every test handed to this suite must be a TestCase, or the cast throws
        // ClassCastException.
        TestCase testCase = (TestCase) test;
        synchronized (activeLock) {
            boolean singleThreadedTest = SolutionTesting.testMethod(testCase).isAnnotationPresent(SingleThreadedTest.class);
            if (singleThreadedTest) {
                // Deferred tests run later in the order they were added, because the map is a
                // LinkedHashMap.
                singleThreadedTests.put(testCase, result);
            } else {
                this.started++;
                executorService.execute(new Runnable() {
                    public void run() {
                        try {
                            test.run(result);
                        } finally {
                            // Called in finally so a failing or throwing test still counts as
                            // completed; otherwise waitForCompletion would keep waiting.
                            MultiThreadedTestSuite.this.testComplete(test);
                        }
                    }
                });
            }
        }
    }


    void waitForCompletion() {
        synchronized (completionLock) {
            while (completed < started) {
                try {
                    completionLock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait early, so deferred tests may then start while
                    // pooled tests are still running.
                    break;
                }
            }
        }
    }


    void runSingleThreadedTests() {
        for (TestCase test : singleThreadedTests.keySet()) {
            test.run(singleThreadedTests.get(test));
        }
    }


    public void testComplete(Test test) {
        synchronized (activeLock) {
            completed++;
            activeLock.notify();
            
            if (completed == started) {
                synchronized (completionLock) {
                    completionLock.notify();
                }
            }
        }
    }


    public static int getDefaultThreadPoolSize() {
        return defaultThreadPoolSize;
    }


    public static void setDefaultThreadPoolSize(int newDefaultThreadPoolSize) {
        synchronized (defaultExecutorServiceLock) {
            if (newDefaultThreadPoolSize != MultiThreadedTestSuite.defaultThreadPoolSize) {
                // Clearing the shared pool makes the next run at the new default size build a
                // fresh one.
                MultiThreadedTestSuite.defaultThreadPoolSize = newDefaultThreadPoolSize;
                MultiThreadedTestSuite.defaultExecutorService = null;
            }
        }
    }
}
