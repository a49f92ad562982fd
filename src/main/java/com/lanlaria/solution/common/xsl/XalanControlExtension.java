package com.lanlaria.solution.common.xsl;

import axiom.safe.exceptions.SafeException;

import com.lanlaria.solution.common.safe.SolutionsSafeException;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.xml.DebuggingErrorListener;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Xalan extension supporting try/catch semantics.
 */
public class XalanControlExtension extends XalanBaseExtension {
    //------------------------------------------------------------------------
    // Private constants
    //------------------------------------------------------------------------

    private static final String TRY_CATCH_TAG_NAME = "control:trycatch";
    private static final String TRY_BLOCK_TAG_NAME = "control:tryblock";
    private static final String CATCH_BLOCK_TAG_NAME = "control:catchblock";
    private static final String FINALLY_BLOCK_TAG_NAME = "control:finallyblock";

    //------------------------------------------------------------------------
    // Private variables
    //------------------------------------------------------------------------

    private TryStatus tryStatus;

    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param xslUtils          XslUtils instance related to XSL transformation being executed.
     */
    public XalanControlExtension(XslUtils xslUtils) {
        super(xslUtils);
    }

    /**
     * XSL tag extension for {@code control:trycatch}.  Used in solution script to catch an
     * exception thrown in a {@code control:tryblock} and evaluate a
     * {@code control:catchblock} or {@code control:finallyblock} exception handler.
     * <p> The tag body should contain a single {@code control:tryblock} tag,
     * optionally followed by a {@code control:catchblock} tag and a {@code control:finallyblock} tag.
     * <p> The tags in the {@code control:tryblock} tag body are evaluated in sequence until
     * the sequence is exhausted, or an exception is thrown.
     * <p> The sequence of included tags ends abruptly at the point of an exception.
     * If {@code control:finallyblock} and possibly {@code control:catchblock} are present,
     * they are evaluated.
     * <p> If a {@code control:catchblock} tag is present,
     * its tag body is evaluated only if the exception matches, based on the
     * exception's class and/or message.
     * Other exceptions are rethrown to the calling routine.
     * If no {@code control:catchblock} tag is present, exception processing continues normally.
     * <p> If a {@code control:finallyblock} tag is present,
     * its tag body is evaluated regardless of whether the {@code control:tryblock} tag throws an exception.
     * <p> The {@code control:rethrow} tag can be used in a {@code control:catchblock} tag body
     * to rethrow the caught exception.
     * <p> For optional use in the {@code control:catchblock} tag body,
     * the current exception is available through the {@code control:exception} function.
     * <p> The {@code control:trycatch} tag can appear in any body block.
     * Only a single exception passes to a selected {@code control:catchblock} block.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  Throwable
     */
    public void trycatch(XSLProcessorContext    context,
                         ElemExtensionCall      extElem) throws Throwable {
        // Save previous try status (if any)
        TryStatus parentStatus = tryStatus;

        // The parent status is saved before this try, so nested trycatch tags each keep their own
        // flags and failure, and the parent's is restored on any exit.
        try {
            // Create new try status
            tryStatus = new TryStatus();

            // Execute the body of the trycatch.
            // The body contains one or more trybody, catchbody, and finallybody tags.
            evaluateBody(context, extElem);

            // A failure that a catch handled is cleared; without a matching catch, or when the catch
            // body fails, the failure is rethrown after the finallyblock has run.
            if (tryStatus.failure != null) {
                // An unhandled failure has occurred
                throw tryStatus.failure;
            }
        }
        finally {
            // Restore previous try status
            tryStatus = parentStatus;
        }
    }

    /**
     * XSL tag extension for {@value #TRY_BLOCK_TAG_NAME}.  Used in solution script to
     * mark the intended body of the {@code control:trycatch} statement as a
     * Java try{} statement.
     * <p> The tag must be nested in a {@code control:trycatch} tag.
     * You can use exactly one {@code control:tryblock} tag per {@code control:trycatch}.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void tryblock(XSLProcessorContext    context,
                         ElemExtensionCall      extElem) throws TransformerException {
        // Tag checks
        checkNesting(extElem);

        // Check to make sure this tag is not a repeat
        if (tryStatus.doneTry) {
            // Only one tryblock is allowed per trycatch; doneTry is set even when the block fails.
            throw new SolutionsTransformerException(getXslUtils(),
                            "Repeated <" + extElem.getTagName() + "> tags not valid in <" + TRY_CATCH_TAG_NAME + ">",
                            extElem);
        }

        try {
            // Mark as inside the try block
            tryStatus.inTry = true;
            // Evaluate the try block body
            evaluateBody(context, extElem);
        }
        catch (Throwable e) {
            // Note failure
            debug("<" + extElem.getTagName() + "> caught exception", 2);
            // A Throwable, including Errors, is caught here so the failure can be kept for
            // catchblock and finallyblock.
            debug(e, 2);

            // Save the test case if generating a test case
            TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
            if (testCaseGenerator != null) {
                // Save any exception generated by the try block
                testCaseGenerator.save("try-failure-" + getXslUtils().counter("control", 3) + ".xml", e);
            }
            // Reset the error listener for the next error encountered.
            ((DebuggingErrorListener) context.getTransformer().getErrorListener()).reset();

            // The failure is kept rather than rethrown; trycatch rethrows it at the end unless a
            // catch handled it.
            tryStatus.failure = e;
            //continue catchBlock processing
        }
        finally {
            // These run on both success and failure, so catch and finally tags may follow and a
            // second tryblock is refused.
            tryStatus.inTry = false;
            tryStatus.doneTry = true;
        }
    }

    /**
     * XSL tag extension for {@value #CATCH_BLOCK_TAG_NAME}.  Used in solution script to
     * establish a catch block for a {@code control:trycatch} tag block.
     * Following a block of script in a {@code control:trycatch} tag,
     * the script in the {@code control:catchblock} tag body is evaluated if an
     * exception was thrown from within the {@code control:tryblock} tag
     * and the exception, or one nested in it, matches the {@code class} and {@code message}
     * attributes of this tag.
     * A {@code SolutionsSafeException} in the chain may also match through its own matching.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void catchblock(XSLProcessorContext    context,
                           ElemExtensionCall      extElem) throws TransformerException {
        // Tag checks
        checkNesting(extElem);
        // A catchblock before the tryblock has no outcome to test, so it is refused.
        if (!tryStatus.doneTry) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + ">  not valid before <" + TRY_BLOCK_TAG_NAME + ">",
                            extElem);
        }
        // Catch must come before finally, matching Java try/catch/finally order.
        if (tryStatus.doneFinally) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + ">  not valid after <" + FINALLY_BLOCK_TAG_NAME + ">",
                            extElem);
        }

        // Return immediately if there is no matching failure, or an earlier catch body failed.
        if (tryStatus.failure == null  ||  tryStatus.doneCatch) {
            // With no failure the catch body is skipped entirely.
            return;
        }

        // Extract match attributes
        String className = getStringAttribute(context, extElem, "class");
        String message = getStringAttribute(context, extElem, "message");

        try {
            // Set inCatch flag
            tryStatus.inCatch = true;

            // Handle an exception stack.  Match the first exception in the stack for which
            // there is a match on class and message. A match is the default if there is no value
            // specified for that match.
            Throwable currentException = tryStatus.failure;
            // Walks the cause chain until a match is found or the chain ends; only the first
            // matching exception runs the catch body.
            while (currentException != null) {
                // Perform match on class
                boolean matchClass = false;
                if (className != null  &&  className.trim().length() > 0) {
                    Class<? extends Throwable> exClass = currentException.getClass();
                    matchClass = SolutionsSafeException.isClassMatch(className, exClass);
                } else {
                    // Default match is true
                    matchClass = true;
                }

                // Perform match on message
                boolean matchMessage = false;
                if (message != null  &&  message.trim().length() > 0) {
                    // The message test is a case-insensitive substring search over toString(),
                    // which includes the class name as well as the message.
                    matchMessage = (currentException.toString().toLowerCase().indexOf(message.toLowerCase()) >= 0);
                } else {
                    // Default match is true
                    matchMessage = true;
                }

                // A blank class or message attribute matches anything, so a catchblock without
                // attributes catches every failure.
                if (matchClass && matchMessage) {
                    // Set the done catch flag
                    tryStatus.doneCatch = true;

                    debug("<" + extElem.getTagName() + " class=\"" + className + "\" message=\"" + message + "\"> matches exception " + currentException.toString(), 2);

                    // Exception matches - evaluate catch block
                    evaluateCatch(context, extElem);

                    // Set current failure to null so that evaluation stops
                    currentException = null;
                }
                else {
                    // Nope - walk down the exception stack looking for any matching exceptions.
                    // Note: This code is ugly because of the various types of exceptions you
                    // can end up with in an XSL transform.
                    if (currentException instanceof TransformerException) {
                        // Continue walking through embedded exceptions
                        currentException = ((TransformerException) currentException).getException();
                    }
                    else if (currentException instanceof SafeException) {
                        // If it's a SolutionsSafeException, use its own matching
                        if (currentException instanceof SolutionsSafeException) {
                            // When this path matches, doneCatch is not set, but evaluateCatch
                            // clears failure, so trycatch still does not rethrow.
                            if (((SolutionsSafeException) currentException).matches(className, message)) {
                                // Exception matches - evaluate catch block
                                evaluateCatch(context, extElem);

                                // Set current failure to null so that evaluation stops
                                currentException = null;
                            }
                            else {
                                // Continue walking through embedded exceptions
                                Throwable nextException = ((SafeException) currentException).getException();
                                // An exception that returns itself as its own nested exception
                                // would make this walk loop forever, so it stops here.
                                if (nextException == currentException) {
                                    // Stop if the exception returns itself as its nested exception
                                    nextException = null;
                                }
                                currentException = nextException;
                            }
                        }
                        else {
                            // Continue walking through embedded exceptions
                            Throwable nextException = ((SafeException) currentException).getException();
                            // Same self-reference guard as above, for other SafeException types.
                            if (nextException == currentException) {
                                // Stop if the exception returns itself as its nested exception
                                nextException = null;
                            }
                            currentException = nextException;
                        }
                    }
                    else {
                        // Cannot match on message nor continue to nested exceptions
                        currentException = null;
                    }
                }
            }
        }
        catch (TransformerException e) {
            // A failure of the catch body is kept, as a tryblock failure is, so a finallyblock
            // still runs before trycatch rethrows it; TransformerExceptions are kept unchanged,
            // other exceptions are wrapped by standardException.
            tryStatus.failure = e;
            tryStatus.doneCatch = true;
        }
        catch (Exception e) {
            tryStatus.failure = standardException(extElem, e);
            tryStatus.doneCatch = true;
        }
        finally {
            // Unset inCatch flag
            tryStatus.inCatch = false;
        }
    }

    /**
     * Routine to evaluate body of control:catchblock.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    private void evaluateCatch(XSLProcessorContext    context,
                               ElemExtensionCall extElem) throws TransformerException {
        // Evaluate the body
        evaluateBody(context, extElem);

        // If we got this far without an exception being thrown, then clear
        // the "failure" variable since a catch handled the exception.
        tryStatus.failure = null;
    }

    /**
     * XSL tag extension for {@value #FINALLY_BLOCK_TAG_NAME}.  Used in solution script to
     * establish a finally block for a {@code control:trycatch} tag block.
     * This tag provides functionality similar to a Java finally block
     * for a try block.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void finallyblock(XSLProcessorContext    context,
                             ElemExtensionCall           extElem) throws TransformerException {
        // Tag checks
        checkNesting(extElem);
        if (!tryStatus.doneTry) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + ">  not valid before <" + TRY_BLOCK_TAG_NAME + ">",
                            extElem);
        }

        // Clean up the output stream if an exception occurred and was not handled by a catch.
        if (tryStatus.failure != null) {
            // An unhandled failure discards any text collected in the telnet CLI writer before the
            // finally body runs.
            StringWriter telnetCliWriter = getXslUtils().getTelnetCliWriter();
            if (telnetCliWriter != null) {
                StringBuffer buffer = telnetCliWriter.getBuffer();
                buffer.setLength(0);
            }
        }

        // Always execute this handler
        try {
            // The finally body runs whether or not the try failed; an exception from it replaces a
            // pending unhandled failure, as in Java.
            tryStatus.inFinally = true;
            evaluateBody(context, extElem);
        }
        finally {
            tryStatus.inFinally = false;
            tryStatus.doneFinally = true;
        }
    }

    /**
     * XSL function extension for {@code control:exception}.  Used in solution script to
     * return an XML form of the exception caught by the {@code control:tryblock} tag,
     * for use in a {@code control:catchblock} tag.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @return  XML representation of exception.
     *
     * @throws  TransformerException
     */
    public Object exception(XSLProcessorContext    context,
                            ElemExtensionCall      extElem) throws TransformerException {
        // Validate nesting
        if (tryStatus == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + "> - not valid outside <" + TRY_CATCH_TAG_NAME + ">",
                            extElem);
        }

        // Convert the exception or exception chain into a node
        return exceptionNode(context, extElem, tryStatus.failure);
    }

    /**
     * XSL tag extension for {@code control:rethrow}.  Used in the {@code control:catchblock}
     * tag body to rethrow an exception.
     * If the text inside the tag is empty and the caught exception is a TransformerException,
     * that exception is rethrown as is.
     * Otherwise the {@code control:rethrow} tag throws
     * a SolutionsTransformerException having
     * the message inside the tag text, and the current exception chained from
     * the SolutionsTransformerException.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void rethrow(XSLProcessorContext    context,
                        ElemExtensionCall      extElem) throws TransformerException {
        // Evaluate the tag contents for an exception message
        String message = evaluateBodyOrSelect(context, extElem, "text");
        // An empty rethrow keeps the original TransformerException; any other kind of failure is
        // wrapped even when the body is empty.
        if ((message == null || message.trim().length() == 0) && tryStatus.failure instanceof TransformerException) {
            // Tag is empty - rethrow the exception
            throw (TransformerException) tryStatus.failure;
        }

        // Create a new exception wrapping the failure with a message
        throw new SolutionsTransformerException(getXslUtils(), message, extElem, tryStatus.failure);
    }

    //------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------

    /**
     * Routine to validate tag location in script.
     *
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    private void checkNesting(ElemExtensionCall extElem) throws TransformerException {
        // Shared by tryblock, catchblock and finallyblock; each must sit directly in a trycatch
        // and not inside another block's body.
        if (tryStatus == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + "> - not valid outside <" + TRY_CATCH_TAG_NAME + ">",
                            extElem);
        }
        // A nested trycatch creates a new TryStatus with these flags false, so blocks inside it
        // are accepted.
        if (tryStatus.inTry) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + "> - not valid in another <" + TRY_BLOCK_TAG_NAME + "> (unless in nested <" + TRY_CATCH_TAG_NAME + ">)",
                            extElem);
        }
        if (tryStatus.inCatch) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + "> - not valid in another <" + CATCH_BLOCK_TAG_NAME + "> (unless in nested <" + TRY_CATCH_TAG_NAME + ">)",
                            extElem);
        }
        if (tryStatus.inFinally) {
            throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + "> - not valid in another <" + FINALLY_BLOCK_TAG_NAME + "> (unless in nested <" + TRY_CATCH_TAG_NAME + ">)",
                            extElem);
        }
    }

    //------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------

    /**
     * Inner class used to record processing details
     * related to try sub-tags.
     */
    private class TryStatus {

        //--------------------------------------------------------------------
        // Members
        //--------------------------------------------------------------------

        /** Currently inside the TRY_BLOCK_TAG_NAME tag? */
        boolean inTry = false;

        /** Done with the TRY_BLOCK_TAG_NAME tag? */
        boolean doneTry = false;

        /** Currently inside the CATCH_BLOCK_TAG_NAME tag? */
        boolean inCatch = false;

        /** Done with the CATCH_BLOCK_TAG_NAME tag? */
        boolean doneCatch = false;

        /** Currently inside the FINALLY_BLOCK_TAG_NAME tag? */
        boolean inFinally = false;

        /** Done with the FINALLY_BLOCK_TAG_NAME tag? */
        boolean doneFinally = false;

        /** A caught exception or null */
        Throwable failure = null;
    }
}
