/*
 * Merges two XML Schema documents into a new DOM document, with the second input taking precedence
 * over the first. The constructor parses both sources, and merge() checks that the root tags agree
 * and then recurses through both trees. At each level it copies the first element's attributes and
 * then the second's, and pairs children by a name key or by a shallow structural score. A child
 * whose best partner lies further on in the other tree is parked in waitingMatches until that
 * partner is reached. The merge rewrites doc1 and doc2 as it goes and removes each child from them
 * once it has been copied.
 */
package com.lanlaria.solution.common.xml.schema.merge;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class MergeSchemas {

    /**
     * For elements with these local names the older element is set to null, so only the newer
     * element's attributes and children reach the output.
     */
    private static final List<String> unmergedTags =
	Collections.unmodifiableList(Arrays.asList("simpleContent",
						   "documentation"));
    private Document doc1;
    private Document doc2;
    private DocumentBuilderFactory factory;
    /**
     * Maps a child of the newer element to the older child held back for it; bestChildIn skips any
     * node that is a key here, so a claimed child is not offered twice.
     */
    private Map<Node, Node> waitingMatches = new HashMap<Node, Node>();
    /**
     * Second result of bestChildIn, read right after each call: 1 for a name-key hit, otherwise
     * the best structural score found, or 0.
     */
    int lastScore = 0;
    private Debug db;
    private int debugLevel = -1;
    
    public MergeSchemas(Debug parentDebug, Source source1, Source source2)
	throws IOException, ParserConfigurationException, SAXException {
	    db = DebugFactory.getDebug(parentDebug, getClass(), debugLevel);
	    factory = DocumentBuilderFactory.newInstance();
	    // Namespace-aware parsing keeps prefixes and namespace URIs on the nodes, which
	    // newNodeName and copyAttributes rely on.
	    factory.setNamespaceAware(true);
	    // Do not resolve external entities in the input schemas.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    // The first source is the older, less significant schema, and the second overrides it
	    // wherever they disagree.
	    doc1 = factory.newDocumentBuilder()
		.parse(SAXSource.sourceToInputSource(source1));
	    doc2 = factory.newDocumentBuilder()
		.parse(SAXSource.sourceToInputSource(source2));
    }
    
    /**
     * Serializes with the default XML output properties and leaves the stream open for the caller
     * to close.
     */
    public void merge(OutputStream os)
	throws IOException, ParserConfigurationException, XmlParseException {
	    Document mergedDoc = merge();

            Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
            Serializer ser = SerializerFactory.getSerializer(props);
            ser.setOutputStream(os);

            DOMSerializer dser = ser.asDOMSerializer();
            dser.serialize(mergedDoc);
    }

    /**
     * Clears waitingMatches so that pairings from an earlier run cannot leak into this one.
     */
    public Document merge()
	throws ParserConfigurationException, XmlParseException {
	    // Discard state left over from a previous merge:

	    waitingMatches.clear();

            Document mergedDoc = factory.newDocumentBuilder().newDocument();
	    String elementName1 = doc1.getDocumentElement().getTagName();
	    String elementName2 = doc2.getDocumentElement().getTagName();
	    // Tag names are compared with their prefixes, so "xs:schema" and "xsd:schema" are rejected
	    // even when they share a namespace.
	    if (!elementName1.equals(elementName2))
		throw new XmlParseException
		    ("Document elements mismatch: <"+elementName1+">, <"
		     +elementName2+">", doc1.getDocumentElement());

	    Element mergedElement =
		mergedDoc.createElement(elementName1);
	    mergedDoc.appendChild(mergedElement);
	    merge(doc1.getDocumentElement(), doc2.getDocumentElement(),
		  mergedElement);

            return mergedDoc;
    }

    /**
     * Either element may be null when mergeChildNodes passes an unpaired child; the non-null one
     * is then copied as it is, together with its subtree.
     */
    private void merge(Element el1, Element el2, Element out) {

	// (doc1) el1 will be the older/less significant element.  For
	// tags that are not merged, take el2 (the newer element) only.

	if (el2 != null &&
	    unmergedTags.contains(XmlUtils.getLocalName(el2)))
	    el1 = null;

	// Example: if el2 has an inline complexType child, el1's type attribute is dropped. If el2 has
	// type="xs:string", el1's inline simpleType and complexType children are removed. Either way
	// the output never has both forms of type.
	if (el1 != null && el2 != null) {
	    // Any type attribute and complexType/simpleType
	    // sub-element go together

	    if (XmlUtils.getChildElement(el2, "simpleType") != null ||
		XmlUtils.getChildElement(el2, "complexType") != null)
		el1.removeAttribute("type");

	    String typeString = el2.getAttribute("type");
	    if (typeString != null && typeString.length() > 0) {
		Element typeElement = XmlUtils.getChildElement(el1, "simpleType");
		if (typeElement != null)
		    el1.removeChild(typeElement);		
		typeElement = XmlUtils.getChildElement(el1, "complexType");
		if (typeElement != null)
		    el1.removeChild(typeElement);		
	    }
	}

	if (el1 != null && el2 != null
	    && "complexType".equals(XmlUtils.getLocalName(el1))
	    && "complexType".equals(XmlUtils.getLocalName(el2))) {
	    // If both complexType elements contain a "group", "all",
	    // "choice" or "sequence" element of different kinds, then
	    // wrap both under a choice element, or rename the older
	    // one where an "all" element is involved.

	    Element groupAllChoiceOrSequence2 = getGroupAllChoiceOrSequence(el2);

	    if (groupAllChoiceOrSequence2 != null) {		
		// The older element's simpleContent cannot coexist with
		// the newer group element; drop it and mark the result
		// as mixed.

		Element simpleContentElement =
		    XmlUtils.getChildElement(el1, "simpleContent");
		if (simpleContentElement != null) {
		    el1.removeChild(simpleContentElement);
		    // Set on el2 rather than out because copyAttributes below carries el2's attributes to
		    // the output last.
		    el2.setAttribute("mixed", "true");
		}

		Element groupAllChoiceOrSequence1 = getGroupAllChoiceOrSequence(el1);
		if (groupAllChoiceOrSequence1 != null) {
		    // el1 has a "group", "all", "choice" or
		    // "sequence" element.
		
		    String groupAllChoiceOrSequenceName1 = XmlUtils.getLocalName(groupAllChoiceOrSequence1);
		    String groupAllChoiceOrSequenceName2 = XmlUtils.getLocalName(groupAllChoiceOrSequence2);
		
		    if (!groupAllChoiceOrSequenceName1.equals(groupAllChoiceOrSequenceName2)) {
			// Example: el1 holds a sequence and el2 holds an all. el1's sequence is rebuilt as an
			// all with the same prefix, attributes and children, so mergeChildren later sees two
			// equal tag names and pairs them.
			if ("all".equals(groupAllChoiceOrSequenceName1) ||
			    "all".equals(groupAllChoiceOrSequenceName2)) {
			    // An "all" element can't be placed in a
			    // choice; rename the older element to the
			    // newer one's kind and let the
			    // addNamedParts/mergeChildren machinery
			    // combine the element lists.
			    
			    Element replacement1 =
				doc1.createElement(newNodeName(groupAllChoiceOrSequence1,
								       groupAllChoiceOrSequenceName2));
			    el1.replaceChild(replacement1, groupAllChoiceOrSequence1);
			    
			    copyAttributes(groupAllChoiceOrSequence1, replacement1);
			    moveChildren(groupAllChoiceOrSequence1, replacement1);
			} else {
			    // Move both elements into a newly created
			    // <choice> specification under the
			    // complexType elements.
			    
			    Element newChoice1 =
				doc1.createElement(newNodeName(groupAllChoiceOrSequence1, "choice"));
			    // Example: el1 holds a sequence and el2 holds a choice. Each is wrapped in a new
			    // choice, and the two wrappers pair up. Inside them the sequence and the choice
			    // score 0 against each other, so both are copied one after the other under one
			    // output choice.
			    el1.replaceChild(newChoice1, groupAllChoiceOrSequence1);
			    newChoice1.appendChild(groupAllChoiceOrSequence1);
			    
			    Element newChoice2 =
				doc2.createElement(newNodeName(groupAllChoiceOrSequence2, "choice"));
			    el2.replaceChild(newChoice2, groupAllChoiceOrSequence2);
			    newChoice2.appendChild(groupAllChoiceOrSequence2);			    
			}
		    }
		}
	    }
	}

	// The order matters: el2's attributes are applied second and overwrite any attribute of el1
	// with the same namespace and local name.
	if (el1 != null)
	    copyAttributes(el1, out);
	if (el2 != null)
	    copyAttributes(el2, out);

	mergeChildren(el1, el2, out);

    }

    /**
     * Returns the first kind found in the order group, all, choice, sequence, whatever their order
     * in the document; null if none is present.
     */
    private Element getGroupAllChoiceOrSequence(Element complexTypeElement) {
	Element result = XmlUtils.getChildElement(complexTypeElement, "group");
	if (result == null) {
	    result = XmlUtils.getChildElement(complexTypeElement, "all");
	    if (result == null) {
		result = XmlUtils.getChildElement(complexTypeElement, "choice");
		if (result == null)
		    result = XmlUtils.getChildElement(complexTypeElement, "sequence");
	    }
	}
	return result;
    }

    /**
     * Each attribute is set by namespace URI and qualified name, so prefixes are kept and an
     * existing attribute with the same namespace and local name is replaced.
     */
    private void copyAttributes(Element from, Element to)
	throws DOMException {
	NamedNodeMap attributes = from.getAttributes();
	for (int i=0; i<attributes.getLength(); i++) {
	    Attr attr = (Attr)attributes.item(i);
	    to.setAttributeNS(attr.getNamespaceURI(), attr.getName(),
			      attr.getValue());
	}
    }

    /**
     * appendChild detaches the node from its old parent, which shortens from on each pass and ends
     * the loop.
     */
    private void moveChildren(Element from, Element to) {
	while (from.hasChildNodes())
	    to.appendChild(from.getFirstChild());
    }
    
    /**
     * Each pass looks only at the current first children. Every branch either removes at least one
     * child from el1 or el2 or throws, so the loop ends once both are empty. namedParts maps are
     * kept in step with each removal so that stale nodes are never matched.
     */
    private void mergeChildren(Element el1, Element el2, Element out) {

	Map<String, Node> namedParts1 = null;
	if (el1 != null) {
	    // Name keys cover direct children plus elements nested inside choice and sequence
	    // children.
	    namedParts1 = new HashMap<>();
	    addNamedParts(el1, namedParts1);
	}

	Map<String, Node> namedParts2 = null;
	if (el2 != null) {
	    namedParts2 = new HashMap<>();
	    addNamedParts(el2, namedParts2);
	}

	Node child1;
	Node child2;

	do {

	    child1 = el1 != null ? el1.getFirstChild() : null;
	    child2 = el2 != null ? el2.getFirstChild() : null;

	    if (child1 != null) {

		assert el1 != null;
		assert namedParts1 != null;

		if (child2 != null) {

		    assert el2 != null;
		    assert namedParts2 != null;

		    // With doubleCheck set, a structural match counts only if it is mutual, meaning the
		    // candidate's own best match back is this child.
		    Node match1 = bestChildIn(child2, el1, namedParts1, true);
		    int score1 = lastScore;
		    Node match2 = bestChildIn(child1, el2, namedParts2, true);
		    int score2 = lastScore;

		    // A reserved partner takes priority over any fresh scoring for child2.
		    if (waitingMatches.containsKey(child2)) {
			// child2 has a held-back partner from el1; merge the two now.
			mergeChildNodes(waitingMatches.remove(child2), child2, out);
			el2.removeChild(child2);
			namedParts2.values().remove(child2);
		    } else if (match1 == child1 && match2 == child2) {
			
			// Best match is both children.

			mergeChildNodes(child1, child2, out);

			el1.removeChild(child1);
			namedParts1.values().remove(child1);
			el2.removeChild(child2);
			namedParts2.values().remove(child2);
		    } else if (match2 != null && score2 > score1) {

                        // child1 matches a later child of el2 better;
                        // hold it back until that child is merged.

			waitingMatches.put(match2, child1);
			// Removing child1 now lets the next pass see el1's following child. child1 survives
			// only as a value in waitingMatches.
			el1.removeChild(child1);
			namedParts1.values().remove(child1);
		    } else if (match1 != null) {
			// Force best match if it exists.  Otherwise,
			// just match up nodes below.
			
			mergeChildNodes(match1, child2, out);
			// A name-key hit can be nested inside a choice or sequence of el1. In that case the
			// whole wrapper leaves el1 and its children leave namedParts1. Deeper nesting reaches
			// the exception.
			if (match1.getParentNode() == el1) {
			    el1.removeChild(match1);
			    namedParts1.values().remove(match1);
			} else if (match1.getParentNode() == null ||
				   match1.getParentNode().getParentNode() != el1) {
			    throw new IllegalStateException(describeNode(match1)+" not child of "+describeNode(el1));
			} else {
			    el1.removeChild(match1.getParentNode());
			    namedParts1.values().remove(match1.getParentNode());
			    for (Node n = match1.getParentNode().getFirstChild(); n != null; n = n.getNextSibling())
				namedParts1.values().remove(n);
			}
			el2.removeChild(child2);
			namedParts2.values().remove(child2);
		    } else {
			// No match; copy child1 on its own.

			mergeChildNodes(child1, null, out);
			el1.removeChild(child1);
			namedParts1.values().remove(child1);
		    }

		} else {

		    // Add rest of children from el1.

		    while (child1 != null) {

			mergeChildNodes(child1, null, out);

			el1.removeChild(child1);
			namedParts1.values().remove(child1);
			child1 = el1.getFirstChild();
		    }
		}
	    } else if (child2 != null) {

		assert el2 != null;
		assert namedParts2 != null;

		// Match up new child of el2, if there was a match
		// in el1 that was moved out.

		while (child2 != null) {

		    // remove returns null when no older child was held back for child2, and child2 is then
		    // copied on its own.
		    mergeChildNodes(waitingMatches.remove(child2), child2, out);

		    el2.removeChild(child2);
		    namedParts2.values().remove(child2);
		    child2 = el2.getFirstChild();
		}
	    }
	} while (child1 != null || child2 != null);
    }

    /**
     * child1 takes precedence as the source of the tag name and of the text or comment data.
     * Element attributes and children come from both through merge. CDATA sections and other node
     * types fall to the default branch and are only logged.
     */
    private void mergeChildNodes(Node child1, Node child2, Element out) {

	Node source = (child1 != null) ? child1 : child2;

	switch (source.getNodeType()) {

	case Node.ELEMENT_NODE: {
	    // Merge down one layer / steal subtree.

	    Element newElement =
		out.getOwnerDocument().createElement
		(source.getNodeName());
	    out.appendChild(newElement);
	
	    merge((Element)child1, (Element)child2, newElement);

	    break;
	}

	case Node.TEXT_NODE: {
	    // Copy the text.

	    Text newText =
		out.getOwnerDocument().createTextNode
		(((Text)source).getData());
	    out.appendChild(newText);

	    break;
	}

	case Node.COMMENT_NODE: {
	    // Copy the comment.
		
	    Comment newComment =
		out.getOwnerDocument().createComment
		(((Comment)source).getData());
	    out.appendChild(newComment);

	    break;
	}

	case Node.ATTRIBUTE_NODE: {
	    // Attributes are handled by copyAttributes and are not
	    // expected among the child nodes.

	    throw new IllegalStateException("Attribute data should already have been compared");
	}

	default: {
	    db.out("Ignoring node type: "+source.getNodeType(),
		   5);
	    break;
	}
	}
    }

    /**
     * When two children share a key, the first in document order is kept. Recursion into choice
     * and sequence lets children of el2 match elements nested inside those wrappers.
     */
    private void addNamedParts(Element element, Map<String, Node> namedParts) {
	NodeList nl = element.getChildNodes();
	for (int i=0; i<nl.getLength(); i++) {
	    Node node = nl.item(i);
	    if (Node.ELEMENT_NODE == node.getNodeType()) {
		String key = getNameKey((Element)node);
		if (key != null && !namedParts.containsKey(key))
		    namedParts.put(key, node);
		String localName = XmlUtils.getLocalName((Element)node);
		if ("choice".equals(localName) ||
		    "sequence".equals(localName))
		    addNamedParts((Element)node, namedParts);
	    }
	}
    }

    /**
     * An absent DOM attribute reads as an empty string, so <element name="a"> gives
     * "element/a//null" and <enumeration value="x"> gives "enumeration///x". Elements with none of
     * the three values get null and are never looked up by name.
     */
    private String getNameKey(Element element) {
	String name = element.getAttribute("name");
	String ref = element.getAttribute("ref");
	String value = null;
	if ("enumeration".equals(XmlUtils.getLocalName(element)))
	    value = element.getAttribute("value");
	if ((name == null || name.trim().length() == 0) &&
	    (ref == null || ref.trim().length() == 0) &&
	    (value == null || value.trim().length() == 0))
	    return null;
	else
	    return XmlUtils.getLocalName(element)+"/"+name+"/"+ref+"/"+value;
    }

    /**
     * Scores similarity. Nodes of different types, or elements with different tags or name keys,
     * score 0. A matching element scores 1, plus the scores of its children compared position by
     * position while depth exceeds 1. Example at depth 2: two sequences whose children are
     * whitespace text, <element name="a"> and whitespace text score 1+1+1+1 = 4, since text is
     * compared trimmed.
     */
    private int match(Node node1, Node node2, int depth) {
	
	if (node1 != null) {
	    if (node2 != null) {
		short type1 = node1.getNodeType();
		short type2 = node2.getNodeType();
		if (type1 != type2) {
		    return 0;
		} else switch (type1) {
		case Node.ELEMENT_NODE: {
		    Element el1 = (Element)node1;
		    Element el2 = (Element)node2;
		    if (el1.getTagName().equals(el2.getTagName())) {
			if (equalOrNull(getNameKey(el1), getNameKey(el2),
					false)) {
			    int result = 1;
			
			    if (depth > 1) {
				NodeList nl1 = el1.getChildNodes();
				NodeList nl2 = el2.getChildNodes();
				for (int i = 0;
				     i<nl1.getLength() && i<nl2.getLength();
				     i++) {
				    result += match(nl1.item(i),
						    nl2.item(i),
						    depth-1);
				}
			    }
			
			    return result;
			} else {
			    return 0;
			}
		    } else {
			return 0;
		    }
		}

		case Node.ATTRIBUTE_NODE: {
		    // These should have been compared/resolved before
		    // calling.

		    throw new IllegalStateException("Attribute data should already have been compared");
		}

		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE: 
		case Node.COMMENT_NODE: {
		    String data1 = ((CharacterData)node1).getData();
		    String data2 = ((CharacterData)node2).getData();
		    if (equalOrNull(data1, data2, true)) {
			return 1;
		    } else {
			return 0;
		    }
		}

		default: {
		    db.out("Ignoring node type: "+type1,
			   5);
		    return 1;
		}
		}
	    } else {
		return 0;
	    }
	} else {
	    // Reached only when node1 is null; two absent nodes count as equal.
	    if (node2 == null) {
		return 1;
	    } else {
		return 0;
	    }
	}
    }

    /**
     * Keeps the existing prefix: "xs:sequence" with "choice" gives "xs:choice", and "sequence"
     * gives "choice".
     */
    private String newNodeName(Node existingNode, String newLocalName) {
	String existingName = existingNode.getNodeName();
	int colonIndex = existingName.indexOf(':');
	if (colonIndex < 0) {
	    return newLocalName;
	} else {
	    return existingName.substring(0, colonIndex+1)+newLocalName;
	}
    }

    /**
     * Two nulls count as equal, and a single null never matches.
     */
    private boolean equalOrNull(String val1, String val2, boolean trim) {
	if (val1 == null || val2 == null) {
	    return val1 == val2;
	} else {
	    if (trim) {
		return val1.trim().equals(val2.trim());
	    } else {
		return val1.equals(val2);
	    }
	}
    }

    /**
     * A name-key hit is returned at once, with no waitingMatches check and no mutual check.
     * Otherwise every child of element is scored at depth 2. Only a strictly higher score replaces
     * the current best, so the first of several equal matches wins. The reverse check passes null
     * namedParts and no doubleCheck, which limits recursion to one level. The nested call
     * overwrites lastScore, which is why it is set only at the end.
     */
    private Node bestChildIn(Node child, Element element,
			     Map<String, Node> namedParts, boolean doubleCheck) {
	if (namedParts != null && Node.ELEMENT_NODE == child.getNodeType()) {
	    String childKey = getNameKey((Element)child);
	    Node namedMatch = namedParts.get(childKey);
	    if (namedMatch != null) {
		lastScore = 1;
		return namedMatch;
	    }
	}
	NodeList nl = element.getChildNodes();
	int best = 0;
	Node bestNode = null;
	for (int i=0; i<nl.getLength(); i++) {
	    Node node = nl.item(i);
	    if (!waitingMatches.containsKey(node)) {
		int score = match(child, node, 2);
		if (score > best) {
		    if (doubleCheck) {
			// child must have an element parent here, because the reverse search runs over child's
			// siblings.
			Node bestMatchBack = bestChildIn(node, (Element)child.getParentNode(), null, false);
			if (bestMatchBack != child) {
			    continue;
			}
		    }
		    best = score;
		    bestNode = node;
		}
	    }
	}
	lastScore = best;
	return bestNode;
    }

    /**
     * Builds a short label for exception messages, with the tag plus name and ref for elements and
     * trimmed data for text and comments.
     */
    private String describeNode(Node node) {
	if (node == null)
	    return "";
	
	StringBuffer buf = new StringBuffer();

	switch (node.getNodeType()) {

	case Node.ELEMENT_NODE: {
	    Element element = (Element)node;
	    buf.append("<");
	    buf.append(element.getTagName());
	    String name = element.getAttribute("name");
	    if (name != null) {
		buf.append(" name=\"");
		buf.append(name);
		buf.append('"');
	    }
	    String ref = element.getAttribute("ref");
	    if (ref != null) {
		buf.append(" ref=\"");
		buf.append(ref);
		buf.append('"');
	    }
	    buf.append('>');
	    break;
	}

        case Node.TEXT_NODE:
	    buf.append("Text: ");
	    buf.append(((CharacterData)node).getData().trim());
	    break;

	case Node.COMMENT_NODE:
	    buf.append("Comment: ");
	    buf.append(((CharacterData)node).getData().trim());
	    break;

	default:
	    buf.append("Ignoring node type: ");
	    buf.append(node.getNodeType());
	    break;
	}

	// The line suffix is added only when XmlUtils reports a non-negative line number.
	int lineNo = XmlUtils.getLineNumber(node);
	if (lineNo >= 0) {
	    buf.append(" (line ");
	    buf.append(lineNo);
	    buf.append(")");
	}

	return buf.toString();
    }
    
    /**
     * Expects the older schema first and the newer schema second. An optional third argument names
     * the output file, and standard output is used without it. Fewer than two arguments prints
     * usage and exits with status 1.
     */
    public static void main(String[] args) throws IOException,
	    ParserConfigurationException, SAXException, XmlParseException {
	
	if (args.length < 2) {
	    System.err.println("java "+MergeSchemas.class.getName()+
			       " file1.xsd file2.xsd output.xsd");
	    System.err.println("  (file1.xsd is the older/less significant schema)");
	    System.exit(1);
        }

	Source schema1 = new StreamSource(new File(args[0]));
	Source schema2 = new StreamSource(new File(args[1]));

	MergeSchemas merge = new MergeSchemas(null, schema1, schema2);

	String fileName = null;

	if (args.length >= 3)
	    fileName = args[2];

        OutputStream os = null;
	try {
	    if (fileName != null) {
		os = new FileOutputStream(args[2]);
	    } else {
		os = System.out;
	    }

	    merge.merge(os);
        } finally {
	    // Only a stream this method opened on a file is closed; System.out is left open.
	    if (fileName != null && os != null) {
		try {
		    os.close();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
        }
    }
}
