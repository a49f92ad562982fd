package com.lanlaria.solution.common.plsql;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.sql.CallableStatement;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Describes how an individual parameter is represented in PLSQL.
 */
public class ProcedureParameter
{
	// Functional return parameter has position 0 and name RETURN
	public static final String RETURN = "return";

	private ProcedureOverload overload;
	private int position;
	private String name;
	private boolean defaultValue;
	private boolean in;
	private boolean out;
	private PlsqlType type;

	/**
	 * Position 0 marks the functional return value; declared arguments are numbered from 1.
	 */
	protected ProcedureParameter(int position)
	{
		this.position = position;
	}
	
	public int getPosition()
	{
		return this.position;
	}
	
	public boolean isFunctionReturn()
	{
		return getPosition() == 0;
	}
	
	public ProcedureOverload getOverload()
	{
		return this.overload;
	}
	
	protected void setOverload(ProcedureOverload overload)
	{
		this.overload = overload;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	protected void setName(String name)
	{
		this.name = name;
	}
	
	public boolean hasDefaultValue()
	{
		return this.defaultValue;
	}
	
	protected void setDefaultValue(boolean defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Yields "IN OUT", "IN", "OUT", or an empty string when neither flag is set.
	 */
	public String getInOut()
	{
		return (isIn()
			? (isOut()
				? "IN OUT"
				: "IN")
			: (isOut()
				? "OUT"
				: ""));
	}
	
	public boolean isIn()
	{
		return this.in;
	}
	
	protected void setIn(boolean in)
	{
		this.in = in;
	}
	
	public boolean isOut()
	{
		return this.out;
	}
	
	protected void setOut(boolean out)
	{
		this.out = out;
	}
	
	public PlsqlType getType()
	{
		return this.type;
	}
	
	protected void setType(PlsqlType type)
	{
		this.type=type;
	}
	
	/**
	 * Get and record the result parameter for this parameter position.
	 */
	protected Object getResultObject(PlsqlCall call, CallableStatement statement, SqlWriter sqlWriter, Iterator<String> outVarIterator) throws SolutionsPlsqlException
	{
		// Get SQL result object
		Object sqlValue = getType().getSqlResult(statement, sqlWriter, this, getValueName());
		
		// Get or create the parameter value object that stores what we return
		ParameterValue paramValue = call.getOrCreateParameterValue(getValueName());

		// Get and store a parameter value object that represents the output parameter
		Object valueObject = getType().getResultObject(sqlValue, this, outVarIterator, getValueName());
		// Storing the value on the call's parameter value keeps it under the same lowercased name
		// used to read it from the statement.
		paramValue.setValue(valueObject);
		
		return valueObject;
	}
	
	/**
	 * The return value is always keyed as "return"; other parameters use their lowercased name, so
	 * a null name throws here for any non-return parameter.
	 */
	protected String getValueName()
	{
		return (isFunctionReturn() ? RETURN : getName().toLowerCase());
	}
	
	protected ObjectTreeNode addValueNode(ObjectTreeNode resultNode, Object valueObject) throws SolutionsPlsqlException
	{
		// The child node takes the same key as the stored parameter value, so tree and call
		// results line up by name.
		ObjectTreeNode valueNode = resultNode.addChild(getValueName());
		
		// Allow the type object (that creates the copy of the object) to set the node details
		getType().setValueNode(valueNode, valueObject, getValueName());
		
		return valueNode;
	}
	
	public void describe(StringBuffer buf)
	{
		// The return value has no name or direction, so only its type and default flag are
		// printed.
		if (getPosition() == 0)
		{
			buf.append("RETURN ");
		}
		else
		{
			buf.append(getName());
			buf.append(' ');
			if (isIn())
			{
				buf.append("IN ");
			}
			if (isOut())
			{
				buf.append("OUT ");
			}
		}
		
		// A parameter with no resolved type is described as "NULL" instead of failing.
		if (this.type != null)
		{
			type.describe(buf);
		}
		else
		{
			buf.append("NULL");
		}
		
		if (hasDefaultValue())
		{
			buf.append(" DEFAULTED");
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		describe(buf);
		
		return buf.toString();
	}
	
	public static class PositionComparator implements Comparator<ProcedureParameter>
	{
		public int compare(ProcedureParameter p1, ProcedureParameter p2)
		{
			// Subtraction orders by ascending position, so the return value (0) sorts first; with
			// position values this small the difference cannot overflow.
			return (p1.getPosition() - p2.getPosition());
		}
	}
}
