package com.lanlaria.solution.common.telnet.parsing;

/**
 * One column of a table in a device's response: the character offsets from (inclusive) and to
 * (exclusive, -1 for the end of the line) and the column's element name. Columns sort by their
 * start.
 */
public class ColumnSpec implements Comparable<ColumnSpec> {

	private int from;
	private int to;
	private String name;

	public ColumnSpec(int from, int to) {
		this(from, to, null);
	}

	public ColumnSpec(int from, int to, String name) {
		this.from = from;
		this.to = to;
		this.name = name;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * True if the other column has the same offsets and name.
	 */
	public boolean matches(ColumnSpec other) {
		// A null name matches only another null name.
		return other != null && from == other.from && to == other.to
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	/**
	 * Appends this column as the stylesheet element that would define it, e.g.
	 * &lt;parser:tablecolumn from="0" to="8" name="Port"/&gt;.
	 */
	public void addXslSpec(StringBuilder buf) {
		// A to of -1, meaning the end of the line, is written as to="-1".
		buf.append("<parser:tablecolumn from=\"").append(from).append("\" to=\"").append(to).append('"');
		if (name != null) {
			buf.append(" name=\"").append(name).append('"');
		}
		buf.append("/>");
	}

	public int compareTo(ColumnSpec other) {
		// Only the start is compared, so two columns with the same from compare equal even when
		// matches is false.
		return Integer.compare(from, other.from);
	}
}
