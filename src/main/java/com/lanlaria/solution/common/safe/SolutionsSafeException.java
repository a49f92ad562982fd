package com.lanlaria.solution.common.safe;

import axiom.safe.exceptions.SafeException;

import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

/**
 * Base for exceptions whose message comes from a per-subclass format table indexed by error code,
 * and which can be rebuilt from a test-case failure node.
 */
public abstract class SolutionsSafeException extends SafeException {

  private TestCaseRequestFailureException recreationSource;
  private String[] replaceValues;

  public SolutionsSafeException(int errorCode, String[] args,
                                Throwable ex, String[] messageFormats) {
    super(errorCode, getMessage(errorCode, args, ex, messageFormats),
          args, ex);
    replaceValues = args;
  }

  public SolutionsSafeException(int errorCode, String[] args,
                                String[] messageFormats) {
    this(errorCode, args, null, messageFormats);
  }

  public static String getMessage(int errorCode,
                                  String[] args,
                                  Throwable ex,
                                  String[] messageFormats) {
    // The error code is used directly as an index, so it must lie within the bounds of
    // messageFormats or an ArrayIndexOutOfBoundsException is thrown before the superclass is
    // built.
    String messageFormat = messageFormats[errorCode];
    String message;
    if (args != null) {
      // Args fill {0}, {1}... placeholders; with args {"x"} and format "Bad {0}" the message is
      // "Bad x". Note MessageFormat treats single quotes as escapes.
      message = MessageFormat.format(messageFormat, (Object[]) args);
    } else {
      message = messageFormat;
    }
    if (ex != null) {
      // The cause's toString is appended so the message shows the underlying failure, e.g. "Bad x:
      // java.io.IOException: gone".
      message += ": " + ex.toString();

    }
    return message;
  }

  public TestCaseRequestFailureException getRecreationSource() {
    return recreationSource;
  }

  private void setRecreationSource(TestCaseRequestFailureException recreationSource) {
    this.recreationSource = recreationSource;
  }

  /**
   * Returns the values that were used in the standard placeholders of the
   * message format.  Note that custom exceptions that extend this class
   * might override this method or extended other fields to hold substitution
   * values for custom placeholders.
   */
  public String[] getSolutionReplaceValues() {
    return replaceValues;
  }

  /**
   * Tests this exception to determine whether it matches the specified parameters.
   * @param className Name of an exception class, or null to match any exception class name.
   *                  The name may be specified with or without the package name;
   *                  if the package name is not specified, the class name must match
   *                  any superclass name in this exception.
   * @param messageFragment Part of the exception message, or null to match any message.
   *                        Uses case-insensitive comparisons.
   */
  public boolean matches(String className, String messageFragment) throws ClassNotFoundException {
    // Only an exception rebuilt by recreateTestCaseFailure has a failure node to match against;
    // any other instance never matches.
    if (getRecreationSource() != null) {
      return matchesFailureNode(getRecreationSource().getFailureNode(), className, messageFragment);
    } else {
      return false;
    }
  }

  private boolean matchesFailureNode(ObjectTreeNode failureNode, String expectedClassName, String expectedMessage) throws ClassNotFoundException {
    // matchClass is assigned on every path below; only matchMessage needs the false default.
    boolean matchClass, matchMessage = false;
    String exceptionClass = XmlUtils.getChildNode(failureNode, "exception-class").getBodyText();
    String actualMessage = XmlUtils.getChildNode(failureNode, "message").getBodyText();

    if (expectedClassName != null && expectedClassName.trim().length() > 0) {
      // Class.forName loads the recorded class, so a name not on this classpath throws
      // ClassNotFoundException rather than returning false.
      matchClass = isClassMatch(expectedClassName, Class.forName(exceptionClass));
    } else {
      matchClass = true;
    }

    if (expectedMessage != null && expectedMessage.trim().length() > 0){
      // The class name is prefixed so a fragment may match either the class or the message text.
      String exceptionMessage = exceptionClass + ": " + actualMessage;
      if (exceptionMessage.toLowerCase().indexOf(expectedMessage.toLowerCase()) >= 0) {
        matchMessage = true;
      }
    } else {
      matchMessage = true;
    }

    if (matchClass && matchMessage) {
      // Return a match
      return true;
    } else {
      // When this level fails, the nested cause chain is searched recursively, so a match anywhere
      // in the chain counts.
      ObjectTreeNode causeNode = XmlUtils.getOptionalChildNode(failureNode, "cause");
      if (causeNode != null) {
        // Check the cause node
        return matchesFailureNode(causeNode, expectedClassName, expectedMessage);
      } else {
        // No match
        return false;
      }
    }
  }

  public static boolean isClassMatch(String expectedClassName, Class<?> testClass) throws ClassNotFoundException {
    boolean matchClass = false;
    // A simple name matches the simple name of the class or any superclass; a dotted name matches
    // exactly or by assignability, which also covers interfaces.
    if (expectedClassName.indexOf('.') < 0) {
      // No package name, check entire superclass hierarchy
      while (testClass != null) {
        String name = testClass.getName();
        int lastDot = name.lastIndexOf('.');
        // Only names containing a dot are compared here, so classes in the default package never
        // match a simple name.
        if (lastDot >= 0 && expectedClassName.equals(name.substring(lastDot+1))) {
          matchClass = true;
          break;
        }
        testClass = testClass.getSuperclass();
      }
    } else {
      // Package name is specified, just compare full name or assignment
      // compatibility
      if (expectedClassName.equals(testClass.getName())) {
        matchClass = true;
      } else {
        // Check assignment compatibility
        Class<?> wantedClass = Class.forName(expectedClassName);
        if (wantedClass.isAssignableFrom(testClass)) {
          matchClass = true;
        }
      }
    }
    return matchClass;
  }

  /**
   * Rebuilds a typed exception from a serialized failure node; the recorded class must equal
   * expectedExceptionClass exactly, a subclass is rejected.
   */
  public static <T extends SolutionsSafeException> T recreateTestCaseFailure(TestCaseRequestFailureException ex,
                                                                             Class<T> expectedExceptionClass) {
    ObjectTreeNode failureNode = ex.getFailureNode();
    String className = XmlUtils.getChildNode(failureNode, "exception-class").getBodyText();
    if (!expectedExceptionClass.getName().equals(className)) {
      String message = XmlUtils.getChildNode(failureNode, "message").getBodyText();
      throw new IllegalStateException("Failed to reconstruct test case request failure - unsupported exception class "
                                      + className + ":\n" + message);
    }

    String idString = XmlUtils.getChildNode(failureNode, "id").getBodyText();
    int id;
    try {
      id = Integer.parseInt(idString);
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("Invalid integer value for SolutionsPlsqlException id: " + idString);
    }

    // Replace values are taken in child order and become the args array, so their order must match
    // the placeholders.
    ObjectTreeNode[] replaceValueNodes = failureNode.findChildren("replace-value", null, null, null, null, null, null, false);
    String[] replaceStrings = new String[replaceValueNodes.length];
    for (int i = 0; i < replaceValueNodes.length; i++) {
      replaceStrings[i] = replaceValueNodes[i].getBodyText();
    }

    try {
      // The target class must expose a public (int, String[]) constructor; otherwise the generic
      // catch wraps the reflection error.
      Constructor<T> constructor = expectedExceptionClass.getConstructor(new Class[] {int.class, String[].class});
      T recreatedException = constructor.newInstance(new Object[] {new Integer(id), replaceStrings});
      ((SolutionsSafeException) recreatedException).setRecreationSource(ex);
      return recreatedException;
    } catch (InvocationTargetException e) {
      Throwable targetException = e.getTargetException();
      // The constructor's own exception is logged and rethrown as the cause instead of the
      // reflective wrapper.
      CallUtils.logThrowable(targetException);
      throw new IllegalStateException("Failed to construct " + expectedExceptionClass + ": "
                                      + targetException.toString(), targetException);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to construct " + expectedExceptionClass + ": " + e.toString(), e);
    }
  }

}
