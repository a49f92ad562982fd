package com.lanlaria.solution.common.testing;

import static org.junit.Assert.fail;

import junit.framework.AssertionFailedError;

import org.junit.Test;

/**
 * The helpers that users' JUnit tests call to compare XML and text.
 */
public class XmlTestingTest {

    @Test
    public void xmlMatchesWithoutStandaloneNoOnThisXerces() {
        // Xerces 2.12 writes no standalone="no", so an expected string holding it still matches
        new XmlTesting(null).matchXml("<?xml version=\"1.0\" standalone=\"no\"?>\n<a>\n  <b/>\n</a>", "<?xml version=\"1.0\"?><a><b/></a>");
    }

    @Test
    public void textComparedWhateverItsSpacing() {
        // All whitespace is ignored, not just collapsed: "a b\n c" equals "ab c".
        SolutionTesting.assertEqualsIgnoreSpace("a b\n c", "ab c");
        try {
            SolutionTesting.assertEqualsIgnoreSpace("a b c", "a b d");
            fail();
        } catch (AssertionFailedError expected) {
        }
        // Extra text on one side fails, so a prefix is not a match.
        try {
            SolutionTesting.assertEqualsIgnoreSpace("a b", "a b c");
            fail();
        } catch (AssertionFailedError expected) {
        }
    }
}
