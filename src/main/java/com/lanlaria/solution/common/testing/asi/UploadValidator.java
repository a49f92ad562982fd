/*
 * Checks a parsed upload tree against a fixed layout: an upload root holding searches, references
 * and device elements, which in turn nest object, search, links and link elements. validateUpload
 * walks the tree top-down in document order and records object ids and search ids in two maps that
 * exist only during a call. An idref can therefore only resolve to an id seen earlier, and a
 * search definition must come before any search that uses it. Every check reports through fail,
 * which throws XmlParseException for the offending node, so the first problem ends the walk. Some
 * checks can be skipped by instance flags or by per-node metadata named by the BYPASS_ constants,
 * and checkBypass can write that metadata so a later pass skips the check.
 */
package com.lanlaria.solution.common.testing.asi;

import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Validator for ASI upload XML for specific well defined required format and properties.
 */
public class UploadValidator
{
	//	Controls for bypassing checks
	@Deprecated
	public final static String BYPASS_DIRECT_CHILD_DUPLICATES = "bypass-direct-child-duplicates";
	@Deprecated
	public final static String BYPASS_DUPLICATE_OBJECTS = "bypass-duplicate-objects";
	@Deprecated
	public final static String BYPASS_DIRECT_UPDATE_SEARCH_ATTRIBUTES = "bypass-direct-update-search-attributes";
	@Deprecated
	public final static String BYPASS_DUPLICATE_ELEMENTS = "bypass-duplicate-elements";
	@Deprecated
	public final static String BYPASS_WHITESPACE_NAMES = "bypass-whitespace-names";

	/**
	 * A link's type metadata must be one of these. A missing type is null, is not in the list, and
	 * so fails.
	 */
	private final static List<String> VALID_LINK_TYPES =
		Collections.unmodifiableList(Arrays.asList("L",
				"P"));

	/**
	 * A link's direction metadata must be one of these. As with type, a missing direction fails.
	 */
	private final static List<String> VALID_LINK_DIRECTIONS =
		Collections.unmodifiableList(Arrays.asList("FROM",
			"TO"));

	/**
	 * Maps each object's id metadata to its node. It is filled as objects are visited, and a later
	 * object with the same id replaces the earlier entry. It is created and nulled by
	 * validateUpload, so instances must not validate two trees at once.
	 */
	private Map<String, ObjectTreeNode> objectNodeRefs;

	/**
	 * Maps each search definition's id to its object node under searches. It is read by
	 * validateSearch when a search element names it by idref.
	 */
	private Map<String, ObjectTreeNode> objectSearchRefs;

	/**
	 * When set, checkBypass marks each node it consults, so that validating the same tree again
	 * skips those checks.
	 */
	private boolean bypassOnRetry = false;

	private boolean bypassDuplicateObjects = false;

	private boolean bypassDirectChildDuplicates = false;

	private boolean bypassDirectUpdateSearchAttributes = false;

	private boolean bypassDuplicateElements = false;

	private boolean bypassWhitespaceNames = false;

	/**
	 * Parses the XML and keeps intermediate body text on the nodes, so that validateNoBodyText can
	 * later see it. It then validates the tree and returns the parsed tree to the caller.
	 */
	public ObjectTreeNode validateUpload(String uploadXml) throws XmlParseException, SAXException, IOException, ParserConfigurationException
	{
		ObjectTreeXMLAdapter adapter = new ObjectTreeXMLAdapter();
		adapter.setKeepIntermediateBodyText(true);
		ObjectTreeNode uploadNode = adapter.fromXML(uploadXml);
		validateUpload(uploadNode);
		return uploadNode;
	}

	/**
	 * Parse errors on the root are reported before the maps are created. The reference maps are
	 * rebuilt for each call, so ids never carry over between uploads.
	 */
	public void validateUpload(ObjectTreeNode uploadNode) throws XmlParseException
	{
		this.parseValidation(uploadNode);

		this.objectNodeRefs = new HashMap<String, ObjectTreeNode>();
		this.objectSearchRefs = new HashMap<String, ObjectTreeNode>();

		// The root element must be named upload. A null element name also fails here.
		assertEquals("upload", uploadNode.getElementName(), uploadNode);

		for (Iterator<ObjectTreeNode> childIter = uploadNode.getChildren(); childIter.hasNext();)
		{
			ObjectTreeNode child = childIter.next();
			if ("searches".equals(child.getElementName()))
			{
				this.validateSearches(child);
			}
			else if ("references".equals(child.getElementName()))
			{
				this.validateReferences(child);
			}
			else if ("device".equals(child.getElementName()))
			{
				// Device children are validated as top-level objects, so they may use idref. A
				// links element directly under device is rejected.
				this.validateObjectChildren(child, true, false);
			}
			else
			{
				fail("Unrecognized child node", child);
			}
		}

		this.objectNodeRefs = null;
		this.objectSearchRefs = null;
	}

	/**
	 * Each object child must carry a non-empty id and is registered as a search definition. Any
	 * stray text, on the children or on the container itself, fails.
	 */
	private void validateSearches(ObjectTreeNode searchesNode) throws XmlParseException
	{
		this.parseValidation(searchesNode);
		for (Iterator<ObjectTreeNode> childIter = searchesNode.getChildren(); childIter.hasNext();)
		{
			ObjectTreeNode child = childIter.next();
			if ("object".equals(child.getElementName()))
			{
				String id = child.getMetadata("id");
				if ((id == null) || (id.length() == 0))
				{
					fail("Missing value for search id", child);
				}
				this.objectSearchRefs.put(id,  child);
			}
			else
			{
				fail("Unrecognized child node", child);
			}
			this.validateNoBodyText(child);
		}
		this.validateNoBodyText(searchesNode);
	}

	/**
	 * Each reference is validated like an object container but not as top level. Its objects
	 * therefore cannot use idref, while links elements are allowed.
	 */
	private void validateReferences(ObjectTreeNode referencesNode) throws XmlParseException
	{
		this.parseValidation(referencesNode);
		for (Iterator<ObjectTreeNode> childIter = referencesNode.getChildren(); childIter.hasNext();)
		{
			ObjectTreeNode child = childIter.next();
			if ("reference".equals(child.getElementName()))
			{
				this.validateObjectChildren(child, false, false);
			}
			else
			{
				fail("Unrecognized child node", child);
			}
			this.validateNoBodyText(child);
		}
		this.validateNoBodyText(referencesNode);
	}

	/**
	 * topObject decides whether child objects may use idref and whether links elements are
	 * forbidden. linkIdRefs is shared by every links child of this one parent, so duplicate bare
	 * links are caught across all of them.
	 */
	private void validateObjectChildren(ObjectTreeNode objectParent, boolean topObject, boolean ignoreNotFound) throws XmlParseException
	{
		this.parseValidation(objectParent);

		Set<String> linkIdRefs = new HashSet<String>();

		for (Iterator<ObjectTreeNode> childIter = objectParent.getChildren(); childIter.hasNext();)
		{
			ObjectTreeNode child = childIter.next();
			if ("search".equals(child.getElementName()))
			{
				this.validateSearch(child);
			}
			else if ("object".equals(child.getElementName()))
			{
				this.validateObjectNode(child, topObject, true, ignoreNotFound);
			}
			else if ("links".equals(child.getElementName()))
			{
				if (topObject)
				{
					fail("Unexpected <links>", child);
				}
				this.validateLinks(child, linkIdRefs);
			}
			else
			{
				fail("Unrecognized child node", child);
			}
		}
	}

	/**
	 * There are two paths. An object with idref must be top level or under a link, and the id must
	 * already be known unless ignoreNotFound is set. Otherwise, when nameRequired is set, the
	 * object needs a non-empty name and class and must be unique among its siblings. Either kind
	 * may also declare an id.
	 */
	private void validateObjectNode(ObjectTreeNode child, boolean topObject, boolean nameRequired, boolean ignoreNotFound) throws XmlParseException
	{
		this.parseValidation(child);

		if (child.getMetadata("idref") != null)
		{
			if (!topObject)
			{
				fail("Use of idref for object not valid unless object is top level, or under <link>.", child);
			}
			if (!this.objectNodeRefs.containsKey(child.getMetadata("idref")) && !ignoreNotFound)
			{
				fail("Unable to find matching id for id=\"" + child.getMetadata("idref") + "\"", child);
			}
		}
		else
		{
			if (nameRequired)
			{
				// Name and class are checked here before the whitespace test, because that test
				// calls trim on the name.
				assertTrue("Expecting object name", (child.getObjectName() != null) && (child.getObjectName().length() > 0), child);
				assertTrue("Expecting object class", (child.getObjectClass() != null) && (child.getObjectClass().length() > 0), child);
				// The instance flag is tested first. If it is not set, checkBypass is consulted
				// for every named object, whether or not its name is blank.
				if (!this.bypassWhitespaceNames && !this.checkBypass(child, BYPASS_WHITESPACE_NAMES))
				{
					assertTrue("Object name should not be just whitespace", child.getObjectName().trim().length() > 0, child);
				}

				// The object itself is one of its parent's children, so validateDuplicateObjects
				// expects at least one match.
				this.validateDuplicateObjects(child.getParent(), child.getObjectClass(), child.getObjectName());
			}
		}

		if (child.getMetadata("id") != null)
		{
			// The id is registered only after the object passes its checks. Only later nodes in
			// the walk can then refer to it by idref.
			this.objectNodeRefs.put(child.getMetadata("id"), child);
		}

		this.validateNoBodyText(child);
		// Nested objects are validated with topObject false, so they cannot use idref unless they
		// sit under a link.
		this.validateObjectChildren(child, false, false);
	}

	private void validateSearch(ObjectTreeNode searchNode) throws XmlParseException
	{
		this.parseValidation(searchNode);

		String idref = searchNode.getMetadata("idref");
		// A blank idref fails here. The lookup below uses the untrimmed value.
		if ((idref == null) || (idref.trim().length() == 0))
		{
			fail("Missing idref", searchNode);
		}

		ObjectTreeNode objectSearchNode = this.objectSearchRefs.get(idref);
		if (objectSearchNode == null)
		{
			fail("Unable to find matching id for idref=\"" + idref + "\"", searchNode);
		}

		this.validateNoBodyText(objectSearchNode);

		// A search must wrap exactly one child, and that child must be an object element.
		ObjectTreeNode objectNode = this.checkSingleChild(searchNode, "object");

		String directChildValue = searchNode.getMetadata("direct_child");
		// Only direct_child="Y" turns on the direct-child rules. In that case the wrapped object
		// must have a name and class, must match the search definition, and must be the only
		// matching sibling in the parent.
		boolean directChild = "Y".equals(directChildValue);

		this.validateObjectNode(objectNode, false, directChild, false);

		if (directChild)
		{
			if (!this.matchesSearch(objectNode, objectSearchNode))
			{
				fail("Object under direct_child search should match the search", objectNode);
			}

			// Example: search s1 selects class Port. Its parent holds the search, wrapping Port
			// eth0, and also a plain object Port eth1. Both match, so the scan fails unless it is
			// bypassed.
			this.validateDirectChildSearch(searchNode.getParent(), objectSearchNode);
		}
	}

	private void validateLinks(ObjectTreeNode linksNode, Set<String> linkIdRefs) throws XmlParseException
	{
		this.parseValidation(linksNode);

		for (Iterator<ObjectTreeNode> childIter = linksNode.getChildren(); childIter.hasNext();)
		{
			ObjectTreeNode link = childIter.next();
			if ("link".equals(link.getElementName()))
			{
				// When ignore_not_found is Y, idrefs under this link may name ids that are not yet
				// known.
				boolean ignoreNotFound = "Y".equals(link.getMetadata("ignore_not_found"));

				assertTrue("Link type not valid: " + link.getMetadata("type"), VALID_LINK_TYPES.contains(link.getMetadata("type")), link);
				assertTrue("Link direction not valid: " + link.getMetadata("direction"), VALID_LINK_DIRECTIONS.contains(link.getMetadata("direction")), link);

				// The link's children are validated as top-level objects, so idref is allowed and
				// nested links elements are rejected.
				this.validateObjectChildren(link, true, ignoreNotFound);
				if (link.getChildCount() > 2)
				{
					fail("Too many child nodes under link", link);
				}
				// Only a link holding a single bare idref object with no children is tracked.
				// Example: two links that each hold an object with idref="a" make the second fail
				// with Duplicate link: a.
				if (link.getChildCount() == 1)
				{
					ObjectTreeNode linkChild = link.getChildAt(0);
					String idRef = linkChild.getMetadata("idref");
					if ((idRef != null) && (linkChild.getChildCount() == 0))
					{
						if (!linkIdRefs.add(idRef))
						{
							fail("Duplicate link: " + idRef, linkChild);
						}
					}
				}
			}
			else
			{
				fail("Unrecognized child node", link);
			}
			this.validateNoBodyText(link);
		}
		this.validateNoBodyText(linksNode);
	}

	/**
	 * Counts the sibling object elements whose class and name both equal the given values. A
	 * second match fails unless the instance flag is set or the parent's metadata bypasses it. No
	 * match at all fails.
	 */
	private void validateDuplicateObjects(ObjectTreeNode parent, String objectClass, String objectName) throws XmlParseException
	{
		boolean haveMatch = false;
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			ObjectTreeNode child = parent.getChildAt(i);
			if (!"object".equals(child.getElementName()))
			{
				continue;
			}
			if (objectClass.equals(child.getObjectClass()) && objectName.equals(child.getObjectName()))
			{
				// The bypass metadata is read from the parent, not from the duplicate child.
				if (haveMatch && (!this.bypassDuplicateObjects && !this.checkBypass(parent, BYPASS_DUPLICATE_OBJECTS)))
				{
					fail("Duplicate child objects with name=\"" + objectName + "\" class=\"" + objectClass + "\"", child);
				}
				haveMatch = true;
			}
		}
		if (!haveMatch)
		{
			fail("No matching object for name=\"" + objectName + "\" class=\"" + objectClass + "\"", parent);
		}
	}

	/**
	 * Scans every child of the search's parent. A search sibling stands for its single wrapped
	 * child, so a wrapped object and a plain object are compared alike.
	 */
	private void validateDirectChildSearch(ObjectTreeNode parent, ObjectTreeNode objectSearchNode) throws XmlParseException
	{
		boolean haveMatch = false;
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			ObjectTreeNode child = parent.getChildAt(i);
			if ("search".equals(child.getElementName()))
			{
				// Any count other than exactly one child under a search sibling fails here.
				if (child.getChildCount() == 1)
				{
					child = child.getChildAt(0);
				}
				else
				{
					fail("More than one child node under a search node", child);
				}
			}

			if (!this.matchesSearch(child, objectSearchNode))
			{
				continue;
			}

			// The first match only sets haveMatch. Any later match fails unless the instance flag
			// is set or the matching node's metadata bypasses the check.
			if (haveMatch && (!this.bypassDirectChildDuplicates && !this.checkBypass(child, BYPASS_DIRECT_CHILD_DUPLICATES)))
			{
				fail("More than one matching object for direct_child search id=\"" + objectSearchNode.getMetadata("id") + "\"", child);
			}
			haveMatch = true;
		}
		if (!haveMatch)
		{
			fail("No matching object for direct_child search id=\"" + objectSearchNode.getMetadata("id") + "\"", parent);
		}
	}

	/**
	 * Text that is only whitespace, such as indentation between elements, is allowed.
	 */
	private void validateNoBodyText(ObjectTreeNode node) throws XmlParseException
	{
		if ((node.getBodyText() != null) && (node.getBodyText().trim().length() > 0))
		{
			fail("Stray body text? - " + node.getBodyText(), node);
		}
	}

	/**
	 * Reads the VALIDATION_ERRORS user property, a map from message class to message. Each entry
	 * is reported through fail. Only PARSE_VALIDATION_DUPLICATES entries can be bypassed, by the
	 * flag or by the node's metadata.
	 */
	private void parseValidation(ObjectTreeNode node) throws XmlParseException
	{
		Map<String, String> validationErrors = (Map<String, String>)node.getUserProperty("VALIDATION_ERRORS");
		if (validationErrors != null)
		{
			for (String messageClass : validationErrors.keySet())
			{
				if ("PARSE_VALIDATION_DUPLICATES".equals(messageClass))
				{
					if (this.bypassDuplicateElements || this.checkBypass(node, BYPASS_DUPLICATE_ELEMENTS))
					{
						continue;
					}
				}

				String message = validationErrors.get(messageClass);
				UploadValidator.this.fail(message, node);
			}
		}
	}

	/**
	 * Indicates if discovered object matches the specified search criteria.
	 *
	 * @param child The object node being searched.
	 * @param objectSearchNode The search query node.
	 * @return Indicates if the object matches the search criteria.
	 * @throws XmlParseException Thrown if problems.
	 */
	private boolean matchesSearch(ObjectTreeNode child, ObjectTreeNode objectSearchNode) throws XmlParseException
	{
		// Class and name are compared only when the search definition gives them as non-empty. A
		// search with neither matches any node on those two counts.
		boolean matches = true;

		String objectClass = objectSearchNode.getObjectClass();
		if ((objectClass != null) && (objectClass.length() > 0))
		{
			if (!objectClass.equals(child.getObjectClass()))
			{
				matches = false;
			}
		}
		String objectName = objectSearchNode.getObjectName();
		if (matches && (objectName != null) && (objectName.length() > 0))
		{
			if (!objectName.equals(child.getObjectName()))
			{
				matches = false;
			}
		}

		if (matches)
		{
			//	Check search attributes for match too
			Map<String, String> attributes = objectSearchNode.getAttributes();
			boolean usingDirectUpdate = true;
			// Every attribute on the search must equal the child's attribute, and a null search
			// value requires the child's value to be null. The loop stops at the first mismatch.
			for (Iterator<String> iter = attributes.keySet().iterator(); matches && iter.hasNext();)
			{
				String attName = iter.next();
				String attValue = objectSearchNode.getAttribute(attName);
				if (attValue == null)
				{
					matches &= (child.getAttribute(attName) == null);
				}
				else
				{
					matches &= attValue.equals(child.getAttribute(attName));
				}

				if (matches)
				{
					// usingDirectUpdate stays true only while every matched attribute on the child
					// has direct_update metadata Y. A search with no attributes leaves it true.
					usingDirectUpdate &= "Y".equals(child.getAttributeMetadata(attName, "direct_update"));
				}
			}

			// Example: the search gives speed=10 and the child has speed=10 without direct_update.
			// The child still matches, but this check reports it.
			if (matches && !usingDirectUpdate)
			{
				//	All attributes on the object used in a direct_child search should be direct_update
				String message = "direct_child search with attributes - all attributes on the object should use direct_update=\"Y\".  (Otherwise re-upload will fail to match unless discrepancies have been resolved).";
				// When bypassed, the message is built through fail and caught, then printed to
				// stderr as a warning. The match result is still returned.
				if (this.bypassDirectUpdateSearchAttributes || this.checkBypass(child, BYPASS_DIRECT_UPDATE_SEARCH_ATTRIBUTES))
				{
					try
					{
						this.fail(message, child);
					}
					catch (XmlParseException ex)
					{
						System.err.println("Warning: " + ex.getMessage());
					}
				}
				else
				{
					this.fail(message, child);
				}
			}
		}

		return matches;
	}

	/**
	 * Fails unless the node has exactly one child and that child has the expected element name. It
	 * returns that child.
	 */
	protected ObjectTreeNode checkSingleChild(ObjectTreeNode node, String expectedElementName) throws XmlParseException
	{
		if (node.getChildCount() != 1)
		{
			fail("Expected single child node at " + node.getPathAndLine() + ", found " + node.getChildCount(), node);
		}
		ObjectTreeNode childNode = node.getChildAt(0);
		this.assertEquals(expectedElementName, childNode.getElementName(), childNode);
		return childNode;
	}

	/**
	 * Returns true when the node's metadata for this name counts as true under XmlUtils.isTrue,
	 * with a missing value counting as false. Otherwise, with bypassOnRetry set, it writes Y
	 * before returning false. A later pass over the same tree then returns true for this check.
	 */
	private boolean checkBypass(ObjectTreeNode node, String bypassMetadataName)
	{
		if (XmlUtils.isTrue(node.getMetadata(bypassMetadataName), false))
		{
			return true;
		}
		else
		{
			if (this.isBypassOnRetry())
			{
				//	Set for future passes to skip this check
				node.setMetadata(bypassMetadataName, "Y");
			}
			return false;
		}
	}

	private void assertTrue(String message, boolean b, ObjectTreeNode node) throws XmlParseException
	{
		if (!b)
		{
			fail(message, node);
		}
	}

	/**
	 * Two nulls count as equal. A null expected value against a non-null actual value fails.
	 */
	private void assertEquals(String expected, String actual, ObjectTreeNode node) throws XmlParseException
	{
		if ((expected == null) && (actual == null))
		{
			return;
		}
		else if ((expected != null) && expected.equals(actual))
		{
			return;
		}
		fail("Expected <" + expected + ">, actual <" + actual + ">", node);
	}

	/**
	 * The single exit for every failed check. The node travels with the exception so that the
	 * failure can be tied to its place in the upload.
	 */
	private void fail(String message, ObjectTreeNode node) throws XmlParseException
	{
		throw new XmlParseException(message, node);
	}

	/** If true, set flags on checked nodes as needed so on retry previously reported errors are bypassed */
	public boolean isBypassOnRetry()
	{
		return this.bypassOnRetry;
	}

	/** If true, set flags on checked nodes as needed so on retry previously reported errors are bypassed */
	public void setBypassOnRetry(boolean bypassOnRetry)
	{
		this.bypassOnRetry = bypassOnRetry;
	}

	/** If true, will bypass error for duplicate (same class/same name) children within any object */
	@Deprecated
	public boolean isBypassDuplicateObjects()
	{
		return this.bypassDuplicateObjects;
	}

	/** If true, will bypass error for duplicate (same class/same name) children within any object */
	@Deprecated
	public void setBypassDuplicateObjects(boolean bypassDuplicateObjects)
	{
		this.bypassDuplicateObjects = bypassDuplicateObjects;
	}

	/** If true, will bypass error for duplicate direct_child search matches */
	@Deprecated
	public boolean isBypassDirectChildDuplicates()
	{
		return this.bypassDirectChildDuplicates;
	}

	/** If true, will bypass error for duplicate direct_child search matches */
	@Deprecated
	public void setBypassDirectChildDuplicates(boolean bypassDirectChildDuplicates)
	{
		this.bypassDirectChildDuplicates = bypassDirectChildDuplicates;
	}

	/** If true, will only warn for direct_update search attribute when not all attributes are direct_update */
	@Deprecated
	public boolean isBypassDirectUpdateSearchAttributes()
	{
		return this.bypassDirectUpdateSearchAttributes;
	}

	/** If true, will bypass error for direct_update search attributes */
	@Deprecated
	public void setBypassDirectUpdateSearchAttributes(boolean bypassDirectUpdateSearchAttributes)
	{
		this.bypassDirectUpdateSearchAttributes = bypassDirectUpdateSearchAttributes;
	}

	/** If true, will bypass error for duplicate elements */
	@Deprecated
	public boolean isBypassDuplicateElements()
	{
		return this.bypassDuplicateElements;
	}

	/** If true, will bypass error for duplicate elements */
	@Deprecated
	public void setBypassDuplicateElements(boolean bypassDuplicateElements)
	{
		this.bypassDuplicateElements = bypassDuplicateElements;
	}

	/** If true, will bypass error for just whitespace object names */
	@Deprecated
	public boolean isBypassWhitespaceNames()
	{
		return this.bypassWhitespaceNames;
	}

	/** If true, will bypass error for just whitespace object names */
	@Deprecated
	public void setBypassWhitespaceNames(boolean bypassWhitespaceNames)
	{
		this.bypassWhitespaceNames = bypassWhitespaceNames;
	}
}
