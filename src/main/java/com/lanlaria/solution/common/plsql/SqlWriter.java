package com.lanlaria.solution.common.plsql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for generating SQL that uses parameters. 
 * This class is given the name of each parameter and keeps record of its
 * position in the statement. This avoids hardcoding of parameter positions.
 */
public class SqlWriter
{
	/**
	 * Non-null only while open; finish() nulls it and sets sql, which is how checkOpen and
	 * checkFinished tell the two states apart.
	 */
	private 	StringBuffer      buf;
	private 	List<String>        parameterPositions = new ArrayList<String>();
	private   String            sql;

	public SqlWriter()
	{
		this.buf = new StringBuffer(50);
	}

	public SqlWriter(String start)
	{
		// A null start gives the same empty buffer as the no-argument constructor.
		if (start != null)
			this.buf = new StringBuffer(start);
		else
			this.buf = new StringBuffer(50); 
	}

	public void append(String text)
	{
		checkOpen();
		this.buf.append(text);
	}

	public void append(SqlWriter sqlWriter)
	{
		checkOpen();
		// Finishes the nested writer, so it cannot be appended to afterwards; its parameter names
		// follow this writer's own, keeping positions in text order.
		sqlWriter.finish();
		this.buf.append(sqlWriter.getSql());
		this.parameterPositions.addAll(sqlWriter.getParameterPositions());
	}
	
	public void addParameter(String parameterName)
	{
		checkOpen();
		this.buf.append("?");
		// Names are lowercased here and in getParameterPosition, so lookups ignore case.
		this.parameterPositions.add(parameterName.toLowerCase());
	}
	
	private List<String> getParameterPositions()
	{
		return this.parameterPositions;
	}
	
	// Finish "writing". getSql will then return the generated sql.
	public void finish()
	{
		checkOpen();
		this.sql = this.buf.toString();
		// The list is frozen once finished, so parameter positions stay fixed.
		this.parameterPositions = Collections.unmodifiableList(this.parameterPositions);
		this.buf = null;
	}
	
	public String getSql()
	{
		checkFinished();
		return this.sql;
	}

	/**
	 * Get position of the named parameter in the SQL statement.
	 * Position are reported based on PreparedStatement numbering - 1-based, 
	 * like JDBC/ODBC/ADO column access.
	 */
	public int getParameterPosition(String parameterName)
	{
		checkFinished();
		// A duplicate name resolves to its first occurrence; for example, the list [a, b] gives
		// position 2 for "B".
		int position = this.parameterPositions.indexOf(parameterName.toLowerCase());
		if (position < 0)
			throw new IllegalArgumentException("Parameter name \"" + parameterName + "\" not present");
		// Statement indexing is 1-based. List indexing is 0-based.
		return position + 1;
	}
	
	// Private methods
	
	private void checkOpen()
	{
		if (this.buf != null && this.sql == null)
			return;
		throw new IllegalStateException("SqlWriter has been closed");
	}
	
	private void checkFinished()
	{
		if (this.buf == null && this.sql != null)
			return;
		throw new IllegalStateException("SqlWriter has not been closed");
	}
}
