package com.lanlaria.solution.common.telnet.parsing;

import axiom.utils.Debug;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parser for responses that are in the form of a table with columns and rows.
 * Each line of the response corresponds to an individual data row in the
 * table.  If separator lines between the header lines and the data rows are
 * present, set their number using the TableParser.setSeparatorLines
 * method (the default is to assume two separator lines are present).  If
 * your data rows are split across multiple output lines, you must use
 * setLinesPerRow to indicate how large each row is.
 * 
 * <p>
 * The output XML tag structure looks like this:
 * <pre>
 * &lt;row>
 *     &lt;colName1>colValue1-1&lt;/colName1>
 *     &lt;colName2>colValue1-2&lt;/colName2>
 *     &lt;colName3>colValue1-3&lt;/colName3>
 * &lt;/row>
 * &lt;row>
 *     &lt;colName1>colValue2-1&lt;/colName1>
 *     &lt;colName2>colValue2-2&lt;/colName2>
 *     &lt;colName3>colValue2-3&lt;/colName3>
 * &lt;/row>
 * </pre>
 * where "colName" can be a compound name if the header lines for the
 * data being parsed span multiple lines in the text.  Also, if a column
 * name starts with a digit, "col-" will be prepended to the column name.
 * 
 * <p>Column specifications can be specified in two ways:</p><ol>
 *   <li>Explicitly, using addColumnSpec one or more times to define the
 *     start and end columns for each column to be parsed.  Explicit
 *     column specifications are sorted before use.</li>
 *   <li>Automatically, based on matched positions of header columns and
 *     non-white-space characters in the rows.</li>
 * </ol>
 * <p>The second mechanism generally works quite well, as long as the length
 * of the header names more than horizontal space between columns in the
 * data.  However, if you encounter tables with narrow header columns and
 * relatively sparse data between columns, you can use the method
 * setSpacesBetweenHeaders to tweak the number of spaces the parser uses
 * to determine empty columns in the header.</p>
 */
public class TableParser extends BaseParser {

	private int separatorLines = 2;
	private int headerLines = 0;
	private int spacesBetweenHeaders = 2;
	private int linesPerRow = 1;
	private String columnSeparatorChars = " /";

	private List<ColumnSpec> defaultColSpecs = new ArrayList<>();
	
	public TableParser() {}
	
	public TableParser(Debug parentDebug) {
		super(parentDebug);
	}
	
	/**
	 * Sets the number of separator lines between header rows and data rows.
	 * Defaults to 2.
	 * 
	 * @param separatorLines Number of separator lines, or -1 to disable
	 */
	public void setSeparatorLines(int separatorLines) {
		this.separatorLines = separatorLines;
	}

	/**
	 * Sets the number of header lines before separator lines or data rows. 
	 * Defaults to 0.
	 * 
	 * @param headerLines Number of header lines, or -1 to disable
	 */
	public void setHeaderLines(int headerLines) {
		this.headerLines = headerLines;
	}

	/**
	 * Sets the number of consecutive spaces needed to trigger recognition of
	 * a column in the header row.  This affects the auto-discovery of columns
	 * only (has no effect on column specifications defined via addColumnSpec).
	 * Defaults to 2.
	 * 
	 * @param spacesBetweenHeaders Number of spaces required
	 */
	public void setSpacesBetweenHeaders(int spacesBetweenHeaders) {
		this.spacesBetweenHeaders = spacesBetweenHeaders;
	}

	/**
	 * Chars listed will be used to indicate to the parser that some
	 * text in the data line belongs in an adjacent column.  The parser
	 * processes the first character in the string by replacing all other
	 * characters with the first.
	 * @param columnSeparatorChars Separator characters, or null for none
	 */
	public void setColumnSeparatorChars(String columnSeparatorChars) {
		if (columnSeparatorChars == null) {
			// An empty string turns off separator handling in parseColumns, leaving only fixed
			// offsets.
			this.columnSeparatorChars = "";
		} else {
			this.columnSeparatorChars = columnSeparatorChars;
		}
	}

	/**
	 * Sets the number of lines comprising each row in the text.
	 * Defaults to 1.&nbsp; The parser will not validate that all rows in 
	 * the response have the indicated number of lines.
	 * 
	 * @param linesPerRow Number of lines per row
	 */
	public void setLinesPerRow(int linesPerRow) {
		this.linesPerRow = linesPerRow;
	}
	
	/**
	 * Adds a column specification.&nbsp; Column specifications may be
	 * added in any order; the class sorts them before use. 
	 * @param colSpec Column specification
	 */
	public void addColumnSpec(ColumnSpec colSpec) {
		defaultColSpecs.add(colSpec);
	}

	/**
	 * Adds a column specification.&nbsp; Column specifications may be
	 * added in any order; the class sorts them before use. 
	 * @param from Starting character offset of column
	 * @param to Ending character offset of column 
	 */
	public void addColumnSpec( int from, int to ) {
		addColumnSpec( new ColumnSpec( from, to ));
	}

	/**
	 * Adds a column specification.&nbsp; Column specifications may be
	 * added in any order; the class sorts them before use. 
	 * @param from Starting character offset of column
	 * @param to Ending character offset of column 
	 * @param name Name of column
	 */
	public void addColumnSpec( int from, int to, String name ) {
		addColumnSpec( new ColumnSpec( from, to, name ));
	}
	
	/**
	 * Processes the response that was found, and converts it into a
	 * tree of nodes with one "row" child per table row.
	 * 
	 * @param parentNode Parent tree node where this function command's
	 * 		output should be added, or null to create a new root node
	 * @param command Command to which this response pertains
	 * @param response Response to parse
	 * @return Node holding the parsed table
	 */
	@Override
	public ObjectTreeNode processResponse(
		ObjectTreeNode parentNode, 
		String command,
		String response
	) throws TelnetParseException {
		String tagName;
		// A blank command falls back to the tag "table".
		if (command != null && command.trim().length() > 0) {
			tagName = nameToElements(command);
		} else {
			tagName = "table";
		}
	    ObjectTreeNode tableNode;
		if (parentNode == null) {
			tableNode = new ObjectTreeNode(tagName);
		} else {
			tableNode = parentNode.addChild(tagName);
		}
		
		// flags
		BufferedReader br = new BufferedReader(new StringReader(response));
		boolean inHeader = true; // true if we're in a header

		// headers
		List<String> headerRows = new ArrayList<>();
		String line;
		int separatorsSeen = 0; // number of separators seen
		int headersSeen = 0; // number of header lines seen

		// column specs
		ColumnSpec[] colSpecs = null;
		if (!defaultColSpecs.isEmpty() ) {
			// Sorting in place reorders the caller's specs each time; fields are matched to specs
			// by array index, so the order must follow the line from left to right.
			Collections.sort( defaultColSpecs );
			colSpecs = new ColumnSpec[defaultColSpecs.size()];
			for (int i = 0; i < colSpecs.length; i++) {
				ColumnSpec spec = defaultColSpecs.get(i);
				colSpecs[i] = new ColumnSpec(spec.getFrom(), spec.getTo(), spec.getName());
			}
		}
		
		// output
		String trimmedLine;
		ObjectTreeNode rowNode = null;
		int lineInRow = 0;
		int row = 0;
		
		// With no header and no separator lines, every line is data, so the
		// explicit column specs have to be named up front.
		if (headerLines <= 0 && separatorLines <= 0) {
			inHeader = false;
			if (colSpecs != null) {
				nameMissingColumns(colSpecs);
			}
		}
		
        try {
		    while ( (line=br.readLine()) !=null) {
			    trimmedLine = line.trim();
	            // A line consumed by preprocess is skipped entirely and counts neither as header
	            // nor as data.
	            if (preprocess(tableNode, command, line)) {
	            	continue; // Used up the line in preprocessing
	            }

			    // Each separator line before the last one expected drops the header lines
			    // collected so far, so only headers directly above the final separator are used
			    // for naming.
			    if (isSeparatorLine(trimmedLine)) {
			        separatorsSeen+=1;
			        // With separatorLines 0 or -1, separators are counted but never end the
			        // header; the header then ends on a dash-and-space line or after headerLines
			        // lines.
			        if (separatorLines > 0 &&
			                separatorsSeen==separatorLines) 
			        {
			        	// This is the last header lines, so use it to
			        	// determine column spec information.
			        	String[] headersArray = headerRows.toArray(new String[headerRows.size()]);
			    		if (colSpecs == null) {
			    			colSpecs = findColumnsFromHeaders(headersArray);
			    		} else {
			    			nameColumns(command, colSpecs, headersArray);
			    		}
						debugColumnSpecs(colSpecs);
						inHeader = false;
			        } else {
			            headerRows.clear();
			        }
			    } else if (inHeader) {
			        // A row of dashes broken by spaces underlines the headers; with no explicit
			        // specs its dash runs give the column bounds, and the line itself is never
			        // stored as a header.
			        if (isDashesAndSpaces(trimmedLine)) {
			        	if (colSpecs == null) {
			        		// Nobody specified column specs manually, and we
			        		// don't have any separator lines yet, so we have
			        		// to go by the dashes under the column header
			        		colSpecs = findColumns(line);
			        	}
			        	// We've now seen the dashes under the header lines,
			        	// so name the columns.
			        	String[] headersArray = headerRows.toArray(new String[headerRows.size()]);
						nameColumns(command, colSpecs, headersArray);
			        	debugColumnSpecs(colSpecs);
			            inHeader = false;
			            continue;
			        } 
		            headerRows.add(line);
		            headersSeen += 1;
		            // Reaching the set header count ends the header even without a separator line;
		            // with headerLines 0 or less this never triggers.
		            if (headerLines > 0 &&
		                    headersSeen == headerLines) {
		                // We have all of the header lines  
			        	String[] headersArray = headerRows.toArray(new String[headerRows.size()]);
			    		if (colSpecs == null) {
			    			colSpecs = findColumnsFromHeaders(headersArray);
			    		} else {
			    			nameColumns(command, colSpecs, headersArray);
			    		}
						debugColumnSpecs(colSpecs);
						inHeader = false;
		            }  
	            } else if (colSpecs != null && colSpecs.length != 0) {
	            	// Use the column headers to start identifying
	            	// data points in each row of the table.
					lineInRow += 1;
	            	if (lineInRow == 1) {
	    	    		String[] fields = parseColumns(line, colSpecs);
	    				rowNode = tableNode.addChild("row");
	    				rowNode.setMetadata("index", String.valueOf(row++));
	    				for (int f = 0; f < fields.length; f++) {
	    					String colName = colSpecs[f].getName();
	    					String fieldValue = fields[f];
	    					// A compound name like "a, b" pairs with a value like "(1, 2)": the
	    					// parentheses are stripped and each part becomes its own child; parts
	    					// with no matching value get an empty node.
	    					if (colName.indexOf(',') >= 0) {
	    						String[] colSplit = 
	    							StringUtils.split(colName, ",", true);
	    						if (fieldValue.startsWith("(") &&
	    								fieldValue.endsWith(")")) {
	    							fieldValue = fieldValue.substring(
	    									1, fieldValue.length() - 1);
	    						}
	    						String[] fieldSplit = 
	    							StringUtils.split(fieldValue, ",", true);
	    						for (int s = 0; s < colSplit.length; s++) {
		    						ObjectTreeNode fieldNode = 
		    							rowNode.addChild(colSplit[s].trim());
		    						if (s < fieldSplit.length) {
		    							fieldNode.setBodyText(fieldSplit[s].trim());
		    						}	    							
	    						}
	    					} else {
	    						ObjectTreeNode fieldNode = rowNode.addChild(colName);
	    						fieldNode.setBodyText(fieldValue);
	    					}
	    				}
	    			
	            	} else {
	            		// Later lines of a multi-line row are read as name: value pairs rather
	            		// than by column offsets.
	            		parseContinuationLine(rowNode, line);
	            	}
					
					// Reaching linesPerRow closes the row, so the next line starts a new one; with
					// linesPerRow 1 every line is a row and continuation parsing never runs.
					if (lineInRow >= linesPerRow) {
						lineInRow = 0;
						rowNode = null;
					}
	            } else {
					// A data line cannot be split without column specs, so parsing stops here
					// rather than dropping rows silently.
					throw new TelnetParseException(
							1,
							"No column headers found for \"" + command + "\"");	            	
	            }
		    } // end while more lines to read from response
        } catch (IOException e) {
        	e.printStackTrace(); // shouldn't happen
    		throw new TelnetParseException(
    				1,
    				"Failed to read table data from \"" + command +
    				"\": " + e.toString());	            	
        }

		return tableNode;
	}

    /**
     * If the user did not explicitly define columns, this is used to discover
     * them from the dashes under the column header names.
     * 
     * @param headerDashes Text consisting of dashes between column header names.
     * @return One ColumnSpec object for each column found.
     */
	private ColumnSpec[] findColumns(String headerDashes) {
		List<ColumnSpec> cols = new ArrayList<>();
		int offset = 0;
		String nonWhitespace;
		int from;
		int to;
        // Each pass takes the next run of non-blank text from offset and ends the column at the
        // next space. For "---- ---" this gives [0,4) and [5,8).
        while ((nonWhitespace = headerDashes.substring(offset).trim()).length() > 0 &&
        		(from = headerDashes.indexOf(nonWhitespace, offset)) >= 0) 
        {
        	to = headerDashes.indexOf(' ', from);
        	if (to < 0) {
        		to = headerDashes.length();
        	}
        	cols.add(new ColumnSpec(from, to));
            offset = to;
        }
		return cols.toArray(new ColumnSpec[cols.size()]);
	}

    /**
     * Reads the column header lines and extracts the column's name.
     * 
     * @param command Command to which the response is associated
     * @param colSpecs Column specifications from prior column names
     * @param currentHeaderLines Lines of column header text
     */
	private void nameColumns(
		String command,
		ColumnSpec[] colSpecs, 
		String[] currentHeaderLines
	) throws TelnetParseException 
	{
		if (currentHeaderLines == null ||
				currentHeaderLines.length == 0) 
		{
			throw new TelnetParseException(
					1,
					"No column headers found in response to \"" + command + "\"");
		}
		
		// If the name is already set, then we won't try to modify it below.
		// If it's not set, then the text of each header line is appended to
		// the column name.  Column names specified explicitly by the user
		// may thus contain embedded spaces and this method will not modify them.
		boolean[] namesKnown = new boolean[colSpecs.length];
		for (int i = 0; i < colSpecs.length; i++) {
			namesKnown[i] = (colSpecs[i].getName() != null);
		}
		for (int h = 0; h < currentHeaderLines.length; h++) {
			String[] fields = parseColumns(currentHeaderLines[h], colSpecs);
			String colName;
			for (int c = 0; c < colSpecs.length; c++) {
				// Names set before this call are kept as they are; otherwise text from each header
				// line is joined with "-", e.g. "Port" over "Id" becomes "Port-Id".
				if (fields[c].length() > 0 && !namesKnown[c]) {
					colName = colSpecs[c].getName();
					if (colName == null) {
						colName = nameToElements(fields[c]);
					} else {
						colName = colName + "-" +
							nameToElements(fields[c]);
					}
					colSpecs[c].setName(colName);
				}
			}
		}
		
		nameMissingColumns(colSpecs);
	}

	/**
	 * Looks for any column for which no name could be discovered from the
	 * header and names it by positions.
	 * 
	 * @param colSpecs Column specifications from which the names are extracted.
	 */
	private void nameMissingColumns(ColumnSpec[] colSpecs) {
		// Name any columns for which no name was specified
		for (int c = 0; c < colSpecs.length; c++) {
			// Blank names fall back to the column's index, e.g. "col-2"; names starting with a
			// digit get a "col-" prefix, since element names cannot start with a digit.
			if (colSpecs[c].getName() == null ||
					colSpecs[c].getName().trim().length() == 0) 
			{
				colSpecs[c].setName("col-" + c);
			} else if (Character.isDigit(colSpecs[c].getName().charAt(0))) {
				colSpecs[c].setName("col-" + colSpecs[c].getName());
			}
		}
	}

    /**
     * If the user did not explicitly define columns, this is used to discover
     * them from the column header names.
     * 
     * @param currentHeaderLines Lines of column header text 
     * @return One ColumnSpec object for each column found
     */
	private ColumnSpec[] findColumnsFromHeaders(String[] currentHeaderLines) {
		List<ColumnSpec> cols = new ArrayList<>();
		boolean betweenColumns = true; // between columns
		int length = 0;
		int colStart = 0;
		int colEnd = 0;
		for (int h = 0; h < currentHeaderLines.length; h++) {
			length = Math.max(length, currentHeaderLines[h].length());
		}
		// A column is a run of positions where any header line has a non-blank character; it
		// closes only after spacesBetweenHeaders blank positions past its last char, so single
		// spaces inside a name stay in one column.
		for (int c = 0; c < length; c++) {
			boolean isChar = false;
			for (int h = 0; h < currentHeaderLines.length; h++) {
				if (c < currentHeaderLines[h].length()) {
					if (!Character.isWhitespace(currentHeaderLines[h].charAt(c))) {
						isChar = true;
						break;
					}
				}
			}
			if (isChar && betweenColumns) {
				colStart = c;
				betweenColumns = false;
			}
			if (!betweenColumns && !isChar) {
				if (c - colEnd >= spacesBetweenHeaders) {
					cols.add(extractColumnSpec(
						currentHeaderLines, colStart, colEnd + 1));
					betweenColumns = true;
				}
			}
			if (isChar) {
				colEnd = c;
			}
		}
		// A column still open at the end of the headers runs to the longest header's length.
		if (!betweenColumns) {
			cols.add(extractColumnSpec(
				currentHeaderLines, colStart, length));
		}
		ColumnSpec[] colSpecs = new ColumnSpec[cols.size()];
		cols.toArray(colSpecs);
		nameMissingColumns(colSpecs);
		return colSpecs;
	}

	/**
	 * Creates a column specification from a rectangular block
	 * of the header text.
	 * 
	 * @param currentHeaderLines Lines of column header text
	 * @param from Starting column offset
	 * @param to Ending column offset
	 * @return New ColumnSpec object
	 */
	private ColumnSpec extractColumnSpec(
		String[] currentHeaderLines,
		final int from,
		final int to) 
	{
		StringBuilder colName = new StringBuilder();
		ColumnSpec colSpec = new ColumnSpec(from, to); 
		int h, len;
		for (h = 0; h < currentHeaderLines.length; h++) {
			len = currentHeaderLines[h].length();
			// Header lines too short to reach this column add nothing to the name.
			if (from < len) {
				if (colName.length() > 0) {
					colName.append('-');
				}
				colName.append(
					nameToElements( 
						currentHeaderLines[h].substring(
							from, Math.min(to, len))));
			}
		}
		colSpec.setName(colName.toString());
		return colSpec;
	}

	/**
	 * Given a data line, returns a String array with the entries for each
	 * column within the line.
	 * 
	 * @param line Line to parse into columns
	 * @param colSpecs ColumnSpecs describing the columns the line may contain
	 * @return Array of strings representing the column values for the line
	 */
	private String[] parseColumns(String line, ColumnSpec[] colSpecs) {
		String[] fields = new String[colSpecs.length];
		String modifiedLine = line;
		char separatorChar = 0;
		if (columnSeparatorChars.length() > 0) {
			separatorChar = columnSeparatorChars.charAt(0);
			// Every other listed character is folded into the first, so only one separator char is
			// searched for below; offsets still index the original line because replace keeps the
			// length unchanged.
			for (int s = 1; s < columnSeparatorChars.length(); s++) {
				modifiedLine = modifiedLine.replace(
					columnSeparatorChars.charAt(s), separatorChar);
			}
		}
		for (int c = 0; c < colSpecs.length; c++) {
			int from = colSpecs[c].getFrom();
			int to = colSpecs[c].getTo();
			// A negative or overlong end means "to end of line", so the last column of a short
			// data line still yields its text rather than failing in substring.
			if (to < 0 || to > line.length()) {
				to = line.length();
			}
			if (columnSeparatorChars.length() > 0) {
				// A start offset that lands inside a word is pulled back to just after the
				// previous separator, so text straddling a column boundary stays whole; with no
				// earlier separator lastIndexOf gives -1 and the start becomes 0.
				if (modifiedLine.length() > from &&
						modifiedLine.charAt(from) != separatorChar) 
				{
					from = modifiedLine.lastIndexOf(separatorChar,
						from) + 1;
				}
				// The search starts at to - 1 so a separator sitting exactly at the column end
				// stops the field there; when none follows, the field runs to the end of the line.
				to = modifiedLine.indexOf(separatorChar, to - 1);
				if (to < 0) {
					to = line.length();
				}
			}
			if (to > from) {
				fields[c] = line.substring(from, to).trim();
			} else {
				fields[c] = "";
			}
		}
		return fields;
	}
	
	/**
	 * Parses a continuation line of a multi-line row, adding a child node
	 * to the row for each "name: value" pair found in the line.
	 * 
	 * @param rowNode Row node to which the fields are added
	 * @param line Line to be parsed
	 */
	private void parseContinuationLine(ObjectTreeNode rowNode, String line) {
		// Pairs are taken from the right: the name is the word just before the last ": ", and the
		// text to its left is parsed again the same way, so "a: 1 b: 2" gives a=1 and b=2.
		int colon = line.lastIndexOf(": ");
		if (colon < 0) {
			return;
		}
		int nameStart = line.lastIndexOf(' ', colon) + 1;
		if (nameStart > 0) {
			parseContinuationLine(rowNode, line.substring(0, nameStart));
		}
		ObjectTreeNode fieldNode = rowNode.addChild(
			nameToElements(
				line.substring(nameStart, colon)));
		fieldNode.setBodyText(
			line.substring(colon + 2).trim());		
	}
	
	/**
	 * Output the column spec information to the debug originator in the
	 * XSL command style.
	 * 
	 * @param colSpecs Column specifications
	 */
	private void debugColumnSpecs(ColumnSpec[] colSpecs) {
		StringBuilder buf = null;
		boolean changed = false;
		// A count that differs from the explicit specs means the specs were discovered; equal
		// counts with any difference in bounds or names mean they were changed.
		if (defaultColSpecs.size() != colSpecs.length) {
			buf = new StringBuilder("Column specs auto-discovered:\n");
			changed = true;
		}
		if (!changed) {
			for (int i = 0; i < colSpecs.length; i++) {
				if (!colSpecs[i].matches(
					defaultColSpecs.get(i))) 
				{
					changed = true;
					buf = new StringBuilder("Column specs modified:\n");
					break;
				}
			}
		}
		if (changed) {
			assert buf != null;
			for (int i = 0; i < colSpecs.length; i++) {
				buf.append("   ");
				colSpecs[i].addXslSpec(buf);
				buf.append('\n');
			}
			debug(buf.toString(), 5);
		}
	}

    /**
     * Returns true if the line consists only of dashes and spaces,
     * with at least one of each after the first character.
     * 
     * @param line String to evaluate
     * @return True if the line is made of dashes and spaces
     */
	private boolean isDashesAndSpaces(String line) {
		// lastIndexOf > 0 needs a dash and a space after the first character; a line made only of
		// spaces fails the first test.
		return line.lastIndexOf('-') > 0 && line.lastIndexOf(' ') > 0 &&
				line.replace('-', ' ').trim().length() == 0;
	}


    /**
     * Returns true if the line qualifies as a "separator line"
     * (i.e. only dashes, at least two of them, and no spaces).
     * 
     * @param line String to evaluate
     * @return True if the the line is a separator line
     */
	private boolean isSeparatorLine(String line) {
		// This needs at least two characters, all dashes and no spaces, so a lone "-" is not a
		// separator.
		return line.lastIndexOf('-') > 0 && line.indexOf(' ') < 0 &&
				line.replace('-', ' ').trim().length() == 0;
	}
	
}
