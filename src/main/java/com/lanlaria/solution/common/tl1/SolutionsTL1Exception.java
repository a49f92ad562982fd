package com.lanlaria.solution.common.tl1;

import axiom.safe.exceptions.SafeException;

import java.text.MessageFormat;

/**
 * Exception in the basic solutions TL1 library.
 */
public class SolutionsTL1Exception extends SafeException
{
    private String[] replaceValues;

    /**
     * Constructs a SolutionsTL1Exception for a Solutions TL1 error.
     *
     * @param atl1ErrorConstant A Solutions TL1 error constant.
     * @param replaceValues Replacement values to substitute into the Solutions
     * TL1 exception message.
     * @param ex The nested exception.
     */
    public SolutionsTL1Exception(int atl1ErrorConstant, String[] replaceValues, Exception ex)
    {
        // Each code maps to ERR_MESSAGES by subtracting ERR_OFFSET. For example, 1001 - 1000 = 1
        // selects the "another device" message, so a code outside 1000 to 1005 throws
        // ArrayIndexOutOfBoundsException.
        super(atl1ErrorConstant,
             MessageFormat.format(SolutionsTL1ErrorConstants.ERR_MESSAGES[atl1ErrorConstant - SolutionsTL1ErrorConstants.ERR_OFFSET], (Object[]) replaceValues),
             replaceValues,
             ex);
        this.replaceValues = replaceValues;
    }


    /**
     * Constructs a SolutionsTL1Exception for a Solutions TL1 error.
     *
     * @param atl1ErrorConstant A Solutions TL1 error constant.
     * @param ex The nested exception.
     */
    public SolutionsTL1Exception(int atl1ErrorConstant, Exception ex)
    {
        // With null replacement values, MessageFormat leaves placeholders such as {0}
        // unsubstituted in the message.
        this(atl1ErrorConstant, null, ex);
    }

    /**
     * Constructs a SolutionsTL1Exception for a Solutions TL1 error.
     *
     * @param atl1ErrorConstant A Solutions TL1 error constant.
     * @param replaceValues Replacement values to substitute into the Solutions
     * TL1 exception message.
     */
    public SolutionsTL1Exception(int atl1ErrorConstant, String[] replaceValues)
    {
        this(atl1ErrorConstant, replaceValues, null);
    }

    /**
     * Constructs a SolutionsTL1Exception for a Solutions TL1 error.
     *
     * @param atl1ErrorConstant A Solutions TL1 error constant.
     */
    public SolutionsTL1Exception(int atl1ErrorConstant)
    {
        this(atl1ErrorConstant, null, null);
    }

    /**
     * Gets the replacement values used by the solutions exception.
     *
     * @return The replacement values used by the solutions exception.
     */
    public String[] getSolutionReplaceValues()
    {
        return replaceValues;
    }
}
