/*
 * Assertion and reflection helpers for JUnit 3 tests. assertEqualsIgnoreSpace compares two strings
 * as runs of non-whitespace characters, printing both full strings to standard error before
 * failing through mismatchedToken, and testMethod resolves the Method behind a TestCase so callers
 * can read its annotations.
 */
package com.lanlaria.solution.common.testing;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

import junit.framework.Assert;
import junit.framework.TestCase;

public class SolutionTesting {

    /**
     * Compares strings ignoring whitespace.  If they are different,
     * the exact strings are printed to standard error and the assertion fails.
     */
    public static void assertEqualsIgnoreSpace(String expected, String actual) {
        assertEqualsIgnoreSpace(null, expected, actual);
    }

    
    /**
     * Compares strings ignoring whitespace.  If they are different,
     * the exact strings are printed to standard error and the assertion fails,
     * with message included in the failure.
     */
    public static void assertEqualsIgnoreSpace(String message, String expected, String actual) {
        // A null expected value passes only for a null actual value; a non-null one first requires
        // a non-null actual.
        if (expected == null) {
            Assert.assertNull((message != null ? message + " - " : "")
                + "Actual value = " + actual, actual);
        } else {
            Assert.assertNotNull((message != null ? message + " - " : "")
                + "Actual value = null", actual);

            // The loop below matches prefixes across token boundaries, so whitespace is ignored
            // even inside words: expected "a b" against actual "ab" compares "a" with "ab", cuts
            // actual to "b", which then equals the next expected token, and the assertion passes.
            StringTokenizer expectedTokenizer = new StringTokenizer(expected, " \t\n\r");
            StringTokenizer actualTokenizer = new StringTokenizer(actual, " \t\n\r");
            String expectedToken = expectedTokenizer.hasMoreTokens() ? expectedTokenizer.nextToken() : null;
            // Empty or all-whitespace strings yield no tokens on either side and therefore match
            // each other.
            String actualToken = actualTokenizer.hasMoreTokens() ? actualTokenizer.nextToken() : null;
            while (expectedToken != null && actualToken != null) {
                if (expectedToken.equals(actualToken)) {
                    expectedToken = expectedTokenizer.hasMoreTokens() ? expectedTokenizer.nextToken() : null;
                    actualToken = actualTokenizer.hasMoreTokens() ? actualTokenizer.nextToken() : null;
                } else if (expectedToken.startsWith(actualToken)) {
                    expectedToken = expectedToken.substring(actualToken.length());
                    actualToken = actualTokenizer.hasMoreTokens() ? actualTokenizer.nextToken() : null;
                } else if (actualToken.startsWith(expectedToken)) {
                    actualToken = actualToken.substring(expectedToken.length());
                    expectedToken = expectedTokenizer.hasMoreTokens() ? expectedTokenizer.nextToken() : null;
                } else {
                    // The tokens differ and neither is a prefix of the other, so the assertion
                    // inside fails and ends the loop by exception.
                    mismatchedToken(message, expected, actual, expectedToken, actualToken);
                }
            }
            // Leftover text means one string has characters the other lacks; comparing it with an
            // empty string makes the failure show the surplus.
            if (expectedToken != null) {
                mismatchedToken(message, expected, actual, expectedToken, "");
            }
            if (actualToken != null) {
                mismatchedToken(message, expected, actual, "", actualToken);
            }
            if (expectedTokenizer.hasMoreTokens()) {
                mismatchedToken(message, expected, actual, expectedTokenizer.nextToken(), "");
            }
            if (actualTokenizer.hasMoreTokens()) {
                mismatchedToken(message, expected, actual, "", actualTokenizer.nextToken());
            }
        }
    }


    private static void mismatchedToken(String message, String expected, String actual, String expectedToken, String actualToken) {
        System.err.println("Expected: ");
        System.err.println(expected);
        System.err.println("Actual: ");
        System.err.println(actual);
        // The casts select the Object overload of assertEquals instead of the String one.
        Assert.assertEquals(message, (Object) expectedToken, (Object) actualToken);
    }


    protected static Method testMethod(TestCase test) {
        try {
            // Looks up a public, no-argument method named after the test case's name, in its class
            // or a superclass.
            return test.getClass().getMethod(test.getName(), (Class[])null);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            Assert.fail(ex.getMessage());
            // Assert.fail always throws, but the compiler cannot tell, so this throw satisfies the
            // return requirement.
            throw new IllegalStateException("Unreachable exception");
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
            Assert.fail(ex.getMessage());
            throw new IllegalStateException("Unreachable exception");
        }
    }
}
