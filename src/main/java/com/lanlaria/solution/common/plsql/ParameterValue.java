package com.lanlaria.solution.common.plsql;

import java.util.Comparator;

public class ParameterValue {
    private String name;
    private Object value;
    private ProcedureParameter parameter;
	
    /**
     * Create a new parameter value holder.
     * 
     * @param name
     * @param value
     */
    protected ParameterValue(String name, Object value) {
        // A null name is rejected here because equals and hashCode call methods on the name.
        if (name == null)
            throw new IllegalArgumentException("Missing parameter name");
        this.name = name;
        this.value = value;
    }
    
    /**
     * The name of the parameter.
     * @return the name of the parameter.
     */
    public String getName() {
        return name;
    }
    /**
     * The specified value of the parameter (can be either
     * an input or output type value).
     * @return the value.
     */
	public Object getValue() {
		return value;
	}
	/**
	 * Set the value.
	 * @param value The value to set.
	 */
	protected void setValue(Object value) {
		this.value = value;
	}
	/**
	 * The {@link ProcedureParameter} for this value.
	 * @return The {@link ProcedureParameter} for this value, or
	 * null if it hasn't yet been been resolved.
	 */
	public ProcedureParameter getParameter() {
		return parameter;
	}

	/**
	 * @param parameter The parameter to set.
	 */
	protected void setParameter(ProcedureParameter parameter) {
		this.parameter = parameter;
	}
	
	/**
	 * Two parameter values are the same if they have the same name.
	 */
	public boolean equals(Object other) {
		// Equality is by name alone, so two holders for the same parameter with different values
		// compare equal. The cast assumes the other object is a ParameterValue.
		return this.getName().equals(((ParameterValue)other).getName());
	}
	
	/**
	 * Hashcode of the name.
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		return this.getName().hashCode();
	}
	
	/**
	 * returns "name => value".
	 */
	public String toString() {
		if (this.getValue() != null)
			return getName() + " => " + getValue();
		else
			return getName();
	}

	/**
	 * Sorts two parameters by position.
	 */
    static class ByParameterPosition implements Comparator<ProcedureParameter> {
        /**
    		Compare by position in the parameter list, in ascending order. 
        */
        public int compare(ProcedureParameter l, ProcedureParameter r) {
    		// Nulls sort after every real parameter, and two nulls compare equal.
    		if (l == null) {
    			if (r == null)
    				return 0;
    			else
    				return 1;
    		}
    		if (r == null)
    			return -1;
    		// Subtraction gives the ascending order; for example positions 2 and 5 give -3, so
    		// position 2 sorts first.
    		return l.getPosition() - r.getPosition();
        }
    }
}
