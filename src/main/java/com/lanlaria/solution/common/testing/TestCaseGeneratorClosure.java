/*
 * Declares an empty package-private class with no members.
 */
package com.lanlaria.solution.common.testing;

class TestCaseGeneratorClosure {}
