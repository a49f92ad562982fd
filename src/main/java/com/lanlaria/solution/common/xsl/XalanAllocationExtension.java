package com.lanlaria.solution.common.xsl;

import com.lanlaria.solution.common.allocation.Allocator;
import com.lanlaria.solution.common.allocation.NoMoreValuesException;
import com.lanlaria.solution.common.allocation.NumberRange;
import com.lanlaria.solution.common.xml.PrefixResolverNamespaceContext;

import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NodeList;

/**
 * Xalan extension supporting allocation of a value from a pool of available
 * values.  Useful when generating dynamic configurations within a solution.
 */
public class XalanAllocationExtension extends XalanBaseExtension {
    //------------------------------------------------------------------------
    // Private constants
    //------------------------------------------------------------------------

    private static final String ALLOCATE_TAG_NAME = "allocation:allocate";
    private static final String TRY_VALUE_TAG_NAME = "allocation:tryvalue";

    //------------------------------------------------------------------------
    // Private variables
    //------------------------------------------------------------------------

    private IMSXslUtils imsXslUtils;
    private AllocatorStatus allocatorStatus;

    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param xslUtils          XslUtils instance related to XSL transformation being executed.
     */
    public XalanAllocationExtension(XslUtils xslUtils) {
        super(xslUtils);
    }

    /**
     * XSL tag extension for {@value #ALLOCATE_TAG_NAME}.  Allocates an integer value from a pool of available values,
     * using try/commit/rollback semantics on the allocated value.
     * <p> The pool of available values may be initially empty.
     * There may be child {@value #TRY_VALUE_TAG_NAME}, {@code availablevalues} and {@code usedvalues} tags.
     * <p> If no {@code object} attribute is specified, allocation starts after the value of the
     * {@code after} attribute, which is then required.
     * Otherwise allocation starts after the value of the object's attribute named by the
     * {@code attribute} attribute, or after 0 if that attribute has no value yet.
     * <p> There should be one or more {@value #TRY_VALUE_TAG_NAME} tag defining
     * a body of code to attempt one allocation, using a value generated internally by the
     * {@code allocation:allocate} tag.
     * The code generally includes one or more {@code allocation:rejectvalue} tags to reject inappropriate
     * values from the pool of available values.
     * <p> If an allocation attempt fails,
     * values rejected during the attempt are added to the pool of used values,
     * the initial value is set to the failing value,
     * and the allocation starts over with a new internally-generated value.
     * Allocation stops at the first success,
     * or after {@code max-attempts} (10000 by default) attempts.
     * <p> The current allocated value is available through the {@code allocation:value} function.
     * If the first {@value #TRY_VALUE_TAG_NAME} succeeds without calling {@code allocation:rejectvalue},
     * the tag body is evaluated only once.
     * On the tag body of later attempts, do not assume that earlier rejected values,
     * recorded in the used values list, are not available.
     * <p> If successful, the root {@code allocation:allocate} tag saves the allocated value to
     * an attribute of an object managed by the invoking utility when the tag body ends normally.
     * The object is specified by the {@code object} attribute, and the attribute is specified,
     * by the {@code attribute} attribute.
     * If the invoking utility surrounds the tag body in a transaction,
     * the save can occur at the discretion of the utility.
     * If no {@code object} and {@code attribute} attributes are specified,
     * the allocated value is not saved anyplace.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void allocate(XSLProcessorContext  context,
                         ElemExtensionCall    extElem) throws TransformerException {
        // Save parent allocator status (if any)
        AllocatorStatus parentAllocator = allocatorStatus;

        // The parent status is saved before this try so the finally always restores it, letting
        // allocate tags nest; each nested allocate gets its own pool, attempt count and flags, and
        // the status is null again after the outermost tag.
        try {
            // Create a new allocator status
            allocatorStatus = new AllocatorStatus();

            // Get object and attribute names, if any
            allocatorStatus.objectID = getLongAttribute(context, extElem, "object", -1L);

            // Whether to commit the value when saving it to the object
            boolean commit = getBooleanAttribute(context, extElem, "commit", true);

            // Determine the starting value from "after" or from the object attribute
            int after;
            // An object ID of -1 (the default) or any negative value means no object, so the start
            // value must come from the "after" attribute.
            if (allocatorStatus.objectID < 0) {
                // No object - so "after" must be specified to force creation of new value not
                // already in available values
                after = getIntAttribute(context, extElem, "after", Integer.MIN_VALUE);
                // Integer.MIN_VALUE is the marker for a missing "after" attribute, so
                // after="-2147483648" cannot be given explicitly and is reported as missing.
                if (after == Integer.MIN_VALUE) {
                    throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + "> - either specify after=\"value\" or object=\"value\" and attribute=\"value\"",
                            extElem);
                }
            }
            else {
                // Object specified - must have attribute
                allocatorStatus.attName = getStringAttribute(context, extElem, "attribute");
                // A blank or whitespace-only attribute name is treated the same as a missing one.
                if (allocatorStatus.attName == null  ||  allocatorStatus.attName.trim().length() == 0) {
                    throw new SolutionsTransformerException(getXslUtils(),
                            "<" + extElem.getTagName() + "> - either specify after=\"value\" or object=\"value\" and attribute=\"value\"",
                            extElem);
                }

                // Create IMSXslUtils on first use
                if (imsXslUtils == null) {
                    // The IMSXslUtils helper is created once per extension instance and reused by
                    // later allocate tags, including nested ones.
                    imsXslUtils = new IMSXslUtils(this);
                }
                // Lock the object
                imsXslUtils.lockObject(context, extElem, allocatorStatus.objectID, true, "fail");
                // Get attribute value
                String attValue = imsXslUtils.getAttributeValue(context, extElem, allocatorStatus.objectID, allocatorStatus.attName);
                // An attribute with no value or only whitespace starts allocation after 0, so the
                // first value tried comes from the allocator's next(0).
                if (attValue == null || attValue.trim().length() == 0) {
                    // Not present yet
                    after = 0;
                }
                else {
                    try {
                        // Surrounding whitespace is not trimmed before parsing, so a value such as
                        // " 5" fails with NumberFormatException.
                        after = Integer.parseInt(attValue);
                    }
                    catch (NumberFormatException e) {
                        // Bad value - can't use it
                        throw new SolutionsTransformerException(getXslUtils(),
                                "<" + extElem.getTagName() + " object=\"" + allocatorStatus.objectID +"\" attribute=\"" + allocatorStatus.attName + "\"> - attribute should have integer value: " + attValue,
                                extElem, e);
                    }
                }

            }
            // This is the seed passed to the allocator's next() in the first tryvalue; each later
            // tryvalue seeds from the value tried before it.
            allocatorStatus.value = after;

            // Handle initial available values if any
            String availableValues = getStringAttribute(context, extElem, "available-values");
            if (availableValues != null  &&  availableValues.trim().length() > 0) {
                // The available-values attribute is added once, before any attempt;
                // availablevalues tags in the body run again on each attempt.
                allocatorStatus.allocator.addAvailable(availableValues);
            }

            // Max number of attempts = 10000 by default
            allocatorStatus.maxAttempts = getIntAttribute(context, extElem,
                    "max-attempts", allocatorStatus.maxAttempts);

            // Loop until success flag is set or max-attempts attempts, whichever comes first
            do {
                // The count increases before the body runs, so with max-attempts="1" the body is
                // evaluated exactly once.
                ++allocatorStatus.attemptNumber;
                // Reset for each attempt so every pass through the body must reach a tryvalue tag.
                allocatorStatus.foundTryValue = false;
                // Evaluate the body - which is expected to use the value, allocation:value,
                // and possibly allocation:rejectvalue, and allocation:tryvalue.
                // Rejections are caught in the tryvalue routine.
                evaluateBody(context, extElem);

                // Did the body contain at least one tryvalue block?
                if (!allocatorStatus.foundTryValue) {
                    // A body that never reaches tryvalue would loop without trying a value, so it
                    // fails on the first attempt.
                    throw new SolutionsTransformerException(getXslUtils(),
                                "<" + extElem.getTagName() + "> - no child <" + TRY_VALUE_TAG_NAME + "> tag found",
                                extElem);
                }

            }
            while (!allocatorStatus.success && allocatorStatus.attemptNumber < allocatorStatus.maxAttempts);

            // Success?
            if (allocatorStatus.success) {
                // Yes - if an object and attribute are specified, save the value
                if (allocatorStatus.objectID >= 0) {
                    // imsXslUtils is never null here, because an object ID of 0 or more always
                    // passes through the branch that creates it.
                    imsXslUtils.setAttributeValue(context, extElem, allocatorStatus.objectID, allocatorStatus.attName, commit, String.valueOf(allocatorStatus.value));
                }
            }
            else {
                // No - give up
                throw new SolutionsTransformerException(getXslUtils(),
                        "<" + extElem.getTagName() + "> - failed to allocate value in " + allocatorStatus.attemptNumber + " attempts.\n" +
                        "Last failure: " + allocatorStatus.lastRejection,
                        extElem,
                        allocatorStatus.lastRejection);
            }
        }
        finally {
            // Restore the parent alloator status (or null if none)
            allocatorStatus = parentAllocator;
        }
    }

    /**
     * XSL tag extension for {@code allocation:availablevalues}.  Sets or appends to the current pool of
     * available values for a value allocation.
     * <p> Tag may not be nested in a child {@value #TRY_VALUE_TAG_NAME} tag.
     * <p> This tag must be called in the {@code allocation:allocate} tag body,
     * but not in a child {@value #TRY_VALUE_TAG_NAME} tag's body.
     * A call in a child {@code allocation:allocate} tag is allowed, subject to the preceding restrictions.
     * <p> The {@code mode} attribute specifies whether the tag adds to ("append"),
     * or replaces ("replace") the current set of available values (which can be empty).
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void availablevalues(XSLProcessorContext     context,
                                ElemExtensionCall       extElem) throws TransformerException {
        // Tag checks
        checkNesting(extElem);

        // Once an attempt has succeeded, re-evaluation in the same body leaves the pool unchanged.
        if (!allocatorStatus.success) {
            try {
                // Extract value(s)
                NumberRange range = extractNumberRange(context, extElem);
                if (range != null) {
                    // Get mode - append or replace?
                    String mode = getStringAttribute(context, extElem, "mode", "replace");
                    if ("append".equalsIgnoreCase(mode)) {
                        debug("<" + extElem.getTagName() + "> - adding available value(s): " + range, 5);
                        // Append keeps the existing pool and adds the range to it.
                        allocatorStatus.allocator.addAvailable(range);
                    }
                    else if ("replace".equalsIgnoreCase(mode)) {
                        debug("<" + extElem.getTagName() + "> - setting available value(s): " + range, 5);
                        // Replace discards the current pool, including values added by the
                        // available-values attribute.
                        allocatorStatus.allocator.setAvailable(range);
                    }
                    else {
                        // Unknown mode
                        throw new SolutionsTransformerException(getXslUtils(),
                                "<" + extElem.getTagName() + " mode=\"" + mode + "\"> not supported.  Valid values = \"replace\", \"append\"",
                                extElem);
                    }
                }
            }
            catch (TransformerException e) {
                // TransformerExceptions pass through unchanged; any other exception is wrapped by
                // standardException.
                throw e;
            }
            catch (Exception e) {
                throw standardException(extElem, e);
            }
        }
    }

    /**
     * XSL tag extension for {@code allocation:usedvalues}.  Sets or appends to the current list of used
     * values for a value allocation.
     * <p> Tag may not be nested in a child {@value #TRY_VALUE_TAG_NAME} tag.
     * <p> This tag must be called in the {@code allocation:allocate} tag body,
     * but not in a child {@value #TRY_VALUE_TAG_NAME} tag's body.
     * A call in a child {@code allocation:allocate} tag is allowed, subject to the preceding restrictions.
     * <p> The {@code mode} attribute specifies whether the tag adds to ("append"),
     * or replaces ("replace") the current list of used values (which can be empty).
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void usedvalues(XSLProcessorContext    context,
                           ElemExtensionCall      extElem) throws TransformerException {
        // Tag checks
        checkNesting(extElem);

        // Once an attempt has succeeded, re-evaluation in the same body leaves the used list
        // unchanged.
        if (!allocatorStatus.success) {
            try {
                // Extract value(s)
                NumberRange range = extractNumberRange(context, extElem);
                if (range != null) {
                    // Get mode - append or replace?
                    String mode = getStringAttribute(context, extElem, "mode", "replace");
                    if ("append".equalsIgnoreCase(mode)) {
                        debug("<" + extElem.getTagName() + "> - adding used value(s): " + range, 5);
                        allocatorStatus.allocator.addUsed(range);
                    }
                    else if ("replace".equalsIgnoreCase(mode)) {
                        debug("<" + extElem.getTagName() + "> - setting used value(s): " + range, 5);
                        // Both the "replace" and "append" modes call addUsed here.
                        allocatorStatus.allocator.addUsed(range);
                    }
                    else {
                        // Unknown mode
                        throw new SolutionsTransformerException(getXslUtils(),
                                "<" + extElem.getTagName() + " mode=\"" + mode + "\"> not supported.  Valid values = \"replace\", \"append\"",
                                extElem);
                    }
                }
            }
            catch (TransformerException e) {
                throw e;
            }
            catch (Exception e) {
                throw standardException(extElem, e);
            }
        }
    }

    /**
     * Routine to extract value(s) from a tag body or selection.
     * Returns null if the value is specified as a constant, and the
     * tag has already been executed earlier in this allocation request.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @return  Number range, or null.
     *
     * @throws  XPathExpressionException
     * @throws  ParserConfigurationException
     * @throws  IllegalArgumentException
     * @throws  TransformerException
     */
    private NumberRange extractNumberRange(XSLProcessorContext    context,
                                           ElemExtensionCall      extElem)
            throws XPathExpressionException, ParserConfigurationException, IllegalArgumentException, TransformerException {
        // Value allowed to be a constant or variable
        String usage = getStringAttribute(context, extElem, "usage", "variable");
        if ("constant".equalsIgnoreCase(usage)) {
            // usage="constant" applies a tag's range on the first attempt only; the set is keyed
            // by the tag element, so the same tag repeated on later attempts returns null and adds
            // nothing.
            if (!allocatorStatus.constantTags.add(extElem)) {
                // Constant and the tag has been executed already - don't reapply value
                return null;
            }
        }
        String method = getOutputMethod(context, extElem, "xml");
        NumberRange range;
        // With method "text" the body or select result is read as a string; with "xml" the body is
        // built as nodes.
        if ("text".equalsIgnoreCase(method)) {
            // Output method value
            String content = evaluateBodyOrSelect(context, extElem, method);
            range = new NumberRange(content);
        }
        else if ("xml".equalsIgnoreCase(method)) {
            // Parent of value in XML node tree
            String selectValue = extElem.getAttribute("select");
            // The select attribute is accepted only with method "text"; with "xml" the body must
            // supply the value.
            if (selectValue != null  &&  selectValue.trim().length() > 0) {
                throw new SolutionsTransformerException(getXslUtils(),
                        "<" + extElem.getTagName() + " method=\"" + method + "\" select=\"" + selectValue + "\"> - select attribute only valid for method=\"text\"",
                        extElem);
            }
            // Evaluate body as document fragment
            DocumentFragment frag = evaluateBodyAsDocumentFragment(context, extElem);
            String xpathString = getStringAttribute(context, extElem, "xpath");
            NodeList nodeSet;
            if (xpathString != null  &&  xpathString.trim().length() > 0) {
                // Evaluate XPath
                XPathFactory xpathFactory = XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();
                // Namespace prefixes in the xpath attribute resolve against the stylesheet
                // element's prefixes.
                xpath.setNamespaceContext(new PrefixResolverNamespaceContext(extElem));
                nodeSet = (NodeList) xpath.evaluate(xpathString, frag, XPathConstants.NODESET);
            }
            else {
                // Use document fragment as is - probably just the value
                nodeSet = frag.getChildNodes();
            }
            // Without an xpath attribute, the fragment's top-level child nodes are used as the
            // range source.
            range = new NumberRange(nodeSet);
        }
        else {
            // Unknown method
            throw new SolutionsTransformerException(getXslUtils(),
                "<" + extElem.getTagName() + " method=\"" + method + "\"> not supported.  Valid values = \"text\", \"xml\"",
                extElem);
        }
        return range;
    }

    /**
     * XSL tag extension for {@value #TRY_VALUE_TAG_NAME}.  Used in solution script when allocating
     * a value from a pool of available values.
     * <p> See comments for {@code allocate} regarding how the tag body is used in an allocation attempt.
     * <p> The value is put into the used list when {@code allocation:rejectvalue} is called.
     * The absence of an exception indicates success.
     * A failed allocation attempt is reported through a call to {@code allocation:rejectvalue};
     * other exceptions are rethrown.
     * <p> The tag may not be nested in another {@value #TRY_VALUE_TAG_NAME} tag, unless the inner tag is nested
     * in another {@code allocation:allocate}.
     * <p> If all allocation attempts fail to allocate a value, a TransformerException is raised.
     * <p> The current allocated value is available through the {@code allocation:value} function.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @throws  TransformerException
     */
    public void tryvalue(XSLProcessorContext    context,
                         ElemExtensionCall      extElem) throws TransformerException {
        // Tag checks
        checkNesting(extElem);

        // Setting this flag tells allocate that the body contained a tryvalue, even if the attempt
        // is rejected later.
        allocatorStatus.foundTryValue = true;

        // Once an attempt has succeeded, later tryvalue tags in the same body are skipped.
        if (allocatorStatus.success) {
            return;
        }

        // Set flag to enable allocation:rejectvalue
        allocatorStatus.inTryValue = true;
        // inTryValue is set before the try so the finally always clears it, including when next()
        // throws.
        try {
            // Obtain the next value
            allocatorStatus.value = allocatorStatus.allocator.next(allocatorStatus.value);
            // After next() replaces the value, allocation:value in the body returns the candidate
            // being tried.
            debug("<" + extElem.getTagName() + "> - trying value: " + allocatorStatus.value, 5);
            // Attempt to allocate the value
            evaluateBody(context, extElem);
            // Success
            allocatorStatus.success = true;
        }
        catch (NoMoreValuesException e) {
            // An exhausted pool ends the allocation at once, without using the remaining attempts.
            throw standardException(extElem, e);
        }
        catch (TransformerException e) {
            // Rethrow unless it is an exception stored in allocatorStatus.lastRejection
            if (allocatorStatus.lastRejection != e) {
                // Unknown exception - don't recover
                throw e;
            }

            // Recover on allocation:rejectvalue
        }
        finally {
            // inTryValue is cleared on every exit, so tags after this tryvalue in the same body
            // pass checkNesting.
            allocatorStatus.inTryValue = false;
        }
    }

    /**
     * XSL function extension for {@code allocation:value}.  Used in solution script when allocating
     * a value from a pool of available values.  This function returns the current value to
     * be allocated.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @return  Current value to be allocated.
     *
     * @throws  TransformerException
     */
    public int value(XSLProcessorContext    context,
                     ElemExtensionCall      extElem) throws TransformerException {
        // The value function needs an enclosing allocate tag; there is no value outside one.
        if (allocatorStatus == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <" + ALLOCATE_TAG_NAME + ">",
                    extElem);
        }

        // Before the first tryvalue runs this returns the starting value from "after" or from the
        // object attribute.
        return allocatorStatus.value;
    }

    /**
     * XSL function extension for {@code allocation:rejectvalue}.  Used in solution script when allocating
     * a value from a pool of available values.  This routine should be used in an
     * {@code allocation:tryvalue} block after inspecting a new value from an
     * {@code allocation:tryvalue} tag.  If the value is not a suitable value
     * (for whatever reason), this routine should be called to
     * mark the value as unsuitable.  It then throws a TransformerException containing an explanation,
     * which ends the current allocation attempt.
     * <p> If a tag body detects a problem with a value and throws a TransformerException
     * without using this routine, the exception is not recovered and the allocation fails.
     * <p> This routine is most useful in {@code allocation:tryvalue} tags,
     * but may be used from within routines used in {@code allocation:tryvalue} tags.
     *
     * @param   context         Transformer context.
     * @param   extElem         Extension tag.
     *
     * @return  Never returns normally.
     *
     * @throws  TransformerException
     */
    public int rejectvalue(XSLProcessorContext    context,
                           ElemExtensionCall      extElem) throws TransformerException {
        // Tag checks
        if (allocatorStatus == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <" + ALLOCATE_TAG_NAME + ">",
                    extElem);
        }
        // rejectvalue is only valid inside a tryvalue body, where tryvalue's catch can recover its
        // exception.
        if (!allocatorStatus.inTryValue) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <" + TRY_VALUE_TAG_NAME + ">",
                    extElem);
        }

        // Put value on used list
        allocatorStatus.allocator.addUsed(allocatorStatus.value);

        // Extract a message
        String message = evaluateBodyOrSelect(context, extElem, "text");
        // An empty or whitespace-only body falls back to a message naming the rejected value.
        if (message == null || message.trim().length() == 0) {
            message = "<" + extElem.getTagName() + "> - value rejected: " + allocatorStatus.value;
        }

        // Throw the exception without making a log entry
        allocatorStatus.lastRejection = new SolutionsTransformerException(getXslUtils(), message, extElem);
        // tryvalue recovers this exception only by matching this stored reference, so it must be
        // thrown as the same object.
        throw allocatorStatus.lastRejection;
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
        // Used by availablevalues, usedvalues and tryvalue; each must sit in an allocate body but
        // not inside a tryvalue body.
        if (allocatorStatus == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <" + ALLOCATE_TAG_NAME + ">",
                    extElem);
        }
        // A nested allocate replaces the status object, so inTryValue is false there and the tags
        // are accepted again.
        if (allocatorStatus.inTryValue) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid in another <" + TRY_VALUE_TAG_NAME + "> (unless in nested <" + ALLOCATE_TAG_NAME + ">)",
                    extElem);
        }
    }

    //------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------

    /**
     * Inner class used to record processing details
     * of a specific allocate tag
     */
    private class AllocatorStatus {

        //--------------------------------------------------------------------
        // Members
        //--------------------------------------------------------------------

        /** Current allocator */
        private Allocator allocator = new Allocator();

        /** Object ID or -1 if none */
        private long objectID;

        /** Attribute name or null if none */
        private String attName;

        /** Maximum number of attempts, default 10000 */
        private int maxAttempts = 10000;

        /** Number of attempts so far */
        private int attemptNumber = 0;

        /** True when the current attempt has succeeded */
        private boolean success = false;

        /** True when a <tryvalue> tag has been executed */
        private boolean foundTryValue = false;

        /** Last rejection exception or null if none */
        private SolutionsTransformerException lastRejection;

        /** True when executing body of a <tryvalue> tag */
        private boolean inTryValue = false;

        /** Current value */
        private int value;

        /** Constant value tags */
        private Set<ElemExtensionCall> constantTags = new HashSet<ElemExtensionCall>();
    }
}
