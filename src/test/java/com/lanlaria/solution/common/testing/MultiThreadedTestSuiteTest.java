package com.lanlaria.solution.common.testing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import junit.framework.TestResult;

import org.junit.Test;

public class MultiThreadedTestSuiteTest {

    /**
     * Synchronized because the threaded tests add to it at the same time.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * testOne and testTwo each wait here for the other, so they pass only when run in parallel.
     * The 10-second timeout turns a sequential run into a failure instead of a hang.
     */
    static final CyclicBarrier together = new CyclicBarrier(2);

    /**
     * Two tests that can only pass when they run at the same time, and one that must run alone.
     */
    public static class Tests extends TestCase {

        public void testOne() throws Exception {
            together.await(10, TimeUnit.SECONDS);
            events.add("one");
        }

        public void testTwo() throws Exception {
            together.await(10, TimeUnit.SECONDS);
            events.add("two");
        }

        @SingleThreadedTest
        public void testAlone() {
            // The size counts events already recorded, so 2 means both threaded tests finished
            // first.
            events.add("alone after " + events.size());
        }
    }

    @Test
    public void runsTestsOnThreadsThenTheSingleThreadedOnes() {
        TestResult result = new TestResult();

        new MultiThreadedTestSuite(Tests.class, 4).run(result);

        assertEquals(0, result.errorCount() + result.failureCount());
        assertEquals("alone after 2", events.get(2));
    }
}
