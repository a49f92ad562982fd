/*
 * Converts objects to and from a text form made of the class name, a newline, then the object's
 * toString value, with null written as the word null. fromString rebuilds the object by loading
 * the named class and calling its public constructor that takes one String, so only types whose
 * String constructor accepts their own toString output round-trip.
 */
package com.lanlaria.solution.common.testing;

import axiom.safe.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class TestCaseConversions {

    /**
     * No instances are made; the assert fires only when assertions are enabled.
     */
    private TestCaseConversions() {
        assert false : "Should not be called";
    }


    public static String toString(Object object) {
        if (object == null) {
            return "null";
        } else {
            StringBuffer buf = new StringBuffer(object.getClass().getName());
            buf.append('\n');
            buf.append(object.toString());
            return buf.toString();
        }
    }
    
    
    public static Object fromString(String string, String requestName) {
        if ("null".equals(string)) {
            return null;
        }
        // Only the first newline splits, so the value may itself span lines; e.g. a first line
        // "java.lang.Integer" followed by "5" loads Integer and calls its constructor with "5".
        int index = string.indexOf('\n');
        if (index < 0) {
            throw new IllegalArgumentException(
                requestName + ": Test case object string should have format class.Name\\nvalue");
        }
        String className = string.substring(0, index).trim();
        String value = string.substring(index + 1);
        Class<?> cls;
        Constructor<?> constructor;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException(
                requestName + ": Invalid class name \"" + className + "\" in test case object string: " + ex);
        }
        try {
            constructor = cls.getConstructor(String.class);
        } catch (Exception ex) {
            Logger.log(ex);
            throw new IllegalArgumentException(
                requestName + ": Class \"" + className + "\" for test case object string"
                    + " should have String constructor: " + ex);
        }
        try {
            return constructor.newInstance(value);
        } catch (InvocationTargetException ex) {
            Logger.log(ex);
            // Reports the exception thrown by the constructor itself rather than the reflection
            // wrapper around it.
            throw new IllegalArgumentException(
                requestName + ": Failed to convert test case object string for \"" + className + "\": "
                    + ex.getTargetException());
        } catch (Exception ex) {
            Logger.log(ex);
            throw new IllegalArgumentException(
                requestName + ": Failed to convert test case object string for \"" + className + "\": " + ex);
        }
    }
}
