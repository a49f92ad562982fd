/*
 * Holds one pending upload tree and folds later uploads into it by pairing nodes that share a
 * merge_id value, then publishes the combined XML. Construction scans the tree for merge_id nodes
 * and hands their keys to the owning DeferredUpload. Each mergeUpload checks that the uploads
 * overlap, merges every shared node and then the new device branch, strips the used parts from the
 * new tree, rejects anything left over and re-registers the keys. upload serialises the tree once,
 * saves a merged test case copy if a merge happened, publishes, notifies any listener and drops
 * the keys. Instances sort by runTime.
 */
package com.lanlaria.solution.common.xml;

import axiom.safe.objects.Parameter;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;
import com.lanlaria.solution.functions.Publisher;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Holds a deferred upload request.
 */
class DeferredUploadNode implements Comparable<DeferredUploadNode> {

    /**
     * Metadata key whose values pair nodes across uploads; getMergeIDs skips null or blank values.
     */
    public static final String MERGE_ID = "merge_id";

    /**
     * Metadata-name array passed to findChildren when collecting merge_id nodes.
     */
    private static final String[] MERGE_ID_ARRAY = { MERGE_ID };

    /**
     * Metadata that mergeNode uses, together with element name, object class and object name, to
     * find the existing child matching a new child; idValues is filled in this same order.
     */
    private static final String[] IDENTIFYING_METADATA =
    { "id", "idref" };

    /**
     * Keys that must agree between uploads: mergeNode throws when the existing value is non-blank
     * and differs from the new one.
     */
    private static final List<String> MATCHING_METADATA_LIST =
        Arrays.asList(new String[] { "id", "idref", MERGE_ID } );

    /**
     * The only top-level element names a new upload may still hold once merging is done.
     */
    private static final List<String> TOP_ELEMENTS_LIST =
        Arrays.asList(new String[] { "searches", "references", "device" } );

    /**
     * Element names allowed between a top-level branch and a merge node; anything else makes
     * getBranchName throw, except a link, which ends the walk.
     */
    private static final List<String> VALID_OBJECT_PARENTS =
        Arrays.asList(new String[] { "object", "search" } );

    /**
     * Owner whose merge-id registry is updated through addMergeIDs and removeMergeIDs, and which
     * may hold an upload listener.
     */
    private DeferredUpload deferredUpload;

    /**
     * Tree that is merged into in place and finally serialised by upload.
     */
    private ObjectTreeNode uploadNode;

    private Publisher publisher;

    private boolean jms;

    private String messageID;

    private String testCaseFile;

    private String uploadID;

    private Parameter[] functionParameters;

    /**
     * Sort key used by compareTo; only set through setRunTime.
     */
    private long runTime;

    /**
     * Current merge_id value to node map for uploadNode; null until the constructor's setMergeIDs
     * call.
     */
    private Map<String,ObjectTreeNode> mergeIDs;

    private Debug db;

    /**
     * Set once a merge passes the overlap check; upload then saves the merged test case copy.
     */
    private boolean modified;

    protected DeferredUploadNode(DeferredUpload deferredUpload,
                               ObjectTreeNode uploadNode,
                               Debug parentDebug,
                               Publisher publisher,
                               boolean jms, String messageID, String testCaseFile,
                               String uploadID, Parameter[] functionParameters) {

        this.deferredUpload = deferredUpload;
        this.uploadNode = uploadNode;
        this.publisher = publisher;
        this.jms = jms;
        this.messageID = messageID;
        this.testCaseFile = testCaseFile;
        this.uploadID = uploadID;
        this.functionParameters = functionParameters;

        db = DebugFactory.getDebug(parentDebug, getClass());
        // Must come after the field assignments, because it reads uploadNode and deferredUpload; a
        // duplicate merge_id in the tree makes the constructor throw IllegalArgumentException.
        setMergeIDs();
    }

    protected ObjectTreeNode getUploadNode() {
        return uploadNode;
    }

    protected String getTestCaseFile() {
        return testCaseFile;
    }

    protected long getRunTime() {
        return runTime;
    }

    protected void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    /**
     * Orders by ascending runTime, returning only -1, 0 or 1 from the sign of the difference;
     * runTime 100 against 250 gives -1.
     */
    public int compareTo(DeferredUploadNode other) {
        long diff = this.getRunTime() - other.getRunTime();
        if (diff < 0) {
            return -1;
        } else if (diff == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The new map is built before the old keys are dropped, so if the scan throws on a duplicate
     * merge_id the previous registration is left untouched.
     */
    private void setMergeIDs() {
        Map<String,ObjectTreeNode> replacementMergeIDs = getMergeIDs(getUploadNode());
        dropMergeIDs();
        mergeIDs = replacementMergeIDs;
        deferredUpload.addMergeIDs(mergeIDs.keySet(), this);
    }

    /**
     * Does nothing before the first setMergeIDs; the field still holds the map afterwards, so a
     * second call passes the same keys to removeMergeIDs again.
     */
    protected void dropMergeIDs() {
        if (mergeIDs != null) {
            deferredUpload.removeMergeIDs(mergeIDs.keySet());
        }
    }

    /**
     * The tree is serialised once, and the same string goes to the test case file, the publisher
     * and the listener.
     */
    protected void upload() throws IOException, NamingException, JMSException {
        String uploadXML = publisher.getXMLAdapter().toEscapedXML(getUploadNode());

        if (modified) {
            TestCaseGenerator testCaseGenerator = publisher.getTestCaseGenerator();
            if (testCaseGenerator != null) {
                // For example "case.xml" becomes "case-merged.xml"; a null name or one without a
                // dot throws IllegalStateException here, before anything is published.
                String modifiedTestCaseFile = appendTestCaseFileName(testCaseFile, "merged.xml");
                testCaseGenerator.save(modifiedTestCaseFile, uploadXML);
            }
        }

        publisher.publishUpload(uploadXML,
                                new Boolean(jms),
                                messageID,
                                uploadID, functionParameters);

        if (deferredUpload.getUploadListener() != null) {
            deferredUpload.getUploadListener().uploadPublished(messageID, uploadXML);
        }

        // Runs only after a successful publish, so the keys stay registered if publishing throws.
        dropMergeIDs();
    }

    /**
     * Merges the new upload into this one.
     *
     * @param newUploadNode the upload to merge
     * @throws XmlParseException if parsing problem
     */
    protected void mergeUpload(ObjectTreeNode newUploadNode)
            throws XmlParseException {
        // Throws IllegalArgumentException if the new upload itself repeats a merge_id.
        Map<String,ObjectTreeNode> newMergeIDs = getMergeIDs(newUploadNode);
        mergeUpload(newUploadNode, newMergeIDs);
    }

    /**
     * Takes a precomputed merge_id map for the new upload. The existing tree is changed in place,
     * so an exception part way through can leave it partly merged.
     */
    void mergeUpload(ObjectTreeNode newUploadNode,
                     Map<String,ObjectTreeNode> newMergeIDs)
        throws XmlParseException {

        // A copy, so newMergeIDs is not altered; if no key is shared nothing has been changed yet
        // and modified stays false.
        Set<String> overlap = new HashSet<String>(newMergeIDs.keySet());
        overlap.retainAll(mergeIDs.keySet());
        if (overlap.isEmpty()) {
            throw new XmlParseException(
                "DeferredNode: No merge_id values in new upload found in existing upload");
        }
        // Set before the later checks, so it stays true even when one of them throws.
        modified = true;

        // Both uploads must hold exactly one searches branch, otherwise getTopNode or getSearches
        // throws.
        ObjectTreeNode currentSearchesNode = getTopNode(getUploadNode(), "searches", "existing", true);
        Map<String,ObjectTreeNode> currentSearches = getSearches(getUploadNode(), "existing");
        Map<String,ObjectTreeNode> newSearches = getSearches(newUploadNode, "new");

        // The overlap set is modified while merging, so restart the iterator each time
        for (Iterator<String> overlapIter = overlap.iterator();
             overlapIter.hasNext(); overlapIter = overlap.iterator()) {
            // mergeNode removes every merge_id it meets in nested children from overlap, so a key
            // merged as part of an ancestor is not merged again; if node A contains child B and
            // both keys overlap, merging A drops B. Removing through the set rather than the
            // iterator is why the iterator is fetched again each pass.
            String mergeID = overlapIter.next();
            overlapIter.remove();
            ObjectTreeNode currentNode = mergeIDs.get(mergeID);
            // The existing node's branch must be device; getBranchName returns null for a node
            // with fewer than two parents, which also fails here.
            String branchName = getBranchName(currentNode);
            if (!"device".equals(branchName)) {
                throw new XmlParseException(
                          "Node with " + MERGE_ID + " \"" + mergeID
                          +" found in existing upload must be under <device> branch", currentNode);
            }

            ObjectTreeNode newNode = newMergeIDs.get(mergeID);
            branchName = getBranchName(newNode);
            // On the new side a device or references node is merged and detached, while a node
            // inside a link is merged and replaced by an idref to the existing object.
            if ("device".equals(branchName) || "references".equals(branchName)) {
                mergeFromMergeNode(currentNode, currentSearches, currentSearchesNode,
                                   newNode, newSearches, overlap);
            } else if ("link".equals(branchName)) {
                mergeLinkObject(currentNode, currentSearches, currentSearchesNode,
                                newNode, newSearches, overlap);
            } else {
                throw new XmlParseException(
                          "Node with " + MERGE_ID + " \"" + mergeID
                          +" found in existing upload must be under <device> or <references> branch"
                          + ", or be under a link", newNode);
            }
        }

        // Whatever remains of the new device branch is merged from the top with no matching set,
        // so nodes with no merge_id are matched by name and identifying metadata instead.
        ObjectTreeNode newDevices = getTopNode(newUploadNode, "device", "new", false);
        if (newDevices != null) {
            ObjectTreeNode currentDevices = getTopNode(getUploadNode(), "device", "existing", true);
            mergeNode(currentDevices, currentSearches, currentSearchesNode,
                      newDevices, newSearches, null);

            // Recomputed because the targeted merges above have already detached some merge nodes
            // from the new tree.
            newMergeIDs = getMergeIDs(newUploadNode);
            // Remove the merged information from the new upload so that:
            // a) It is easier to see which parts have been used if there is
            //    a mismatch caused by a missing merge_id
            // b) If there is a missing merge_id, then we won't be able to
            //    mistakingly merge separate objects, as the parent will be
            //    empty
            for (Iterator<ObjectTreeNode> newMergeNodesIter = newMergeIDs.values().iterator();
                 newMergeNodesIter.hasNext();) {
                ObjectTreeNode newMergeNode = newMergeNodesIter.next();

                ObjectTreeNode newMergeParent = newMergeNode.getParent();
                if (newMergeParent != null) {
                    newMergeParent.removeChild(newMergeNode);
                    removeUniqueParents(newMergeParent, newSearches);
                }
            }
        }

        // Check for problems with the branches not yet processed
        // Include children in this check, to cope with new branch names
        for (Iterator<ObjectTreeNode> children = newUploadNode.getChildren();
             children.hasNext();) {
            ObjectTreeNode remainingNewNode = children.next();
            if (!TOP_ELEMENTS_LIST.contains(remainingNewNode.getElementName())) {
                throw new XmlParseException(
                    "Unrecognised top-level element type found in new upload - \""
                    + remainingNewNode.getElementName() + "\"", remainingNewNode);
            }
            if (remainingNewNode.getChildCount() > 0) {
                // A fresh adapter only for the debug output; the publisher's adapter is used for
                // the real upload.
                ObjectTreeXMLAdapter xmlAdapter = new ObjectTreeXMLAdapter();
                db.out("Existing (merged) XML: \n" + xmlAdapter.toEscapedXML(getUploadNode()), 3);
                db.out("New XML: \n" + xmlAdapter.toEscapedXML(newUploadNode), 3);

                ObjectTreeNode remainingChild = remainingNewNode.getChildAt(0);
                while (remainingChild.getChildCount() > 0) {
                    remainingChild = remainingChild.getChildAt(0);
                }
                throw new XmlParseException(
                   "Merge failed to locate node(s) in existing upload.  Missing " +
                   MERGE_ID + " value? ", remainingChild);
            }
        }
        // Rescans because mergeNode copies all metadata, merge_id included, so the existing tree
        // may now carry new keys that must be registered.
        setMergeIDs();
    }

    /**
     * Merges a device or references node into its existing match, then detaches it from the new
     * tree and prunes ancestors that became empty.
     */
    private static void mergeFromMergeNode(ObjectTreeNode currentNode,
                                           Map<String,ObjectTreeNode> currentSearches,
                                           ObjectTreeNode currentSearchesNode,
                                           ObjectTreeNode newNode,
                                           Map<String,ObjectTreeNode> newSearches,
                                           Set<String> matchingMergeIDs)
    throws XmlParseException {
        mergeNode(currentNode, currentSearches, currentSearchesNode,
                  newNode, newSearches, matchingMergeIDs);

        // Remove the merged node from the new upload so that:
        //
        // a) It is easier to see which parts have been used if there is
        //    a mismatch caused by a missing merge_id
        // b) If there is a missing merge_id, then we won't be able to
        //    mistakingly merge separate objects, as the parent will be
        //    empty
        ObjectTreeNode newParentNode = newNode.getParent();
        // A merge node found below the upload root always has a parent, so a missing one is
        // treated as a broken tree rather than an input error.
        if (newParentNode != null) {
            newParentNode.removeChild(newNode);
            removeUniqueParents(newParentNode, newSearches);
        } else {
            throw new IllegalStateException("Missing parent at " + newNode.getPathAndLine());
        }
    }

    /**
     * Merges a new node that sits inside a link, then swaps it for an object whose idref points at
     * the existing node's id, so the link keeps pointing at the object that now lives in the
     * existing upload.
     */
    private static void mergeLinkObject(ObjectTreeNode currentNode,
                                        Map<String,ObjectTreeNode> currentSearches,
                                        ObjectTreeNode currentSearchesNode,
                                        ObjectTreeNode newNode,
                                        Map<String,ObjectTreeNode> newSearches,
                                        Set<String> matchingMergeIDs)
        throws XmlParseException {

        mergeNode(currentNode, currentSearches, currentSearchesNode,
                  newNode, newSearches, matchingMergeIDs);

        ObjectTreeNode newParentNode = newNode.getParent();
        if (newParentNode != null) {
            newParentNode.removeChild(newNode);
            // Links are never pruned, so the first ancestor kept is expected to be the link; it
            // can differ when an intermediate parent still has other children or carries its own
            // merge_id.
            ObjectTreeNode linkNode = removeUniqueParents(newParentNode, newSearches);
            if (linkNode != null && "link".equals(linkNode.getElementName())) {
                String id = currentNode.getMetadata("id");
                // The existing node needs a non-blank id because the new idref reference is built
                // from it.
                if (id != null && id.trim().length() != 0) {
                    ObjectTreeNode linkObject = linkNode.addChild("object");
                    linkObject.setMetadata("idref", id);
                } else {
                    throw new XmlParseException(
                        "Attempt to link to existing object with " + MERGE_ID + " \""
                        + currentNode.getMetadata(MERGE_ID)
                        + "\" - no id=\"\" has been defined for this object",
                        currentNode);
                }
            } else {
                throw new IllegalStateException(
                    "Expected link parent object for new object with " + MERGE_ID + " \""
                    + newNode.getMetadata(MERGE_ID) + "\": "
                    + ((linkNode != null) ? linkNode : newParentNode).getPathAndLine());
            }
        } else {
            throw new IllegalStateException("Missing parent at " + newNode.getPathAndLine());
        }
    }

    /**
     * Recursively copies the new node onto the existing one. Object class and name are replaced
     * only when the new value is non-blank; attributes and their metadata are set key by key, and
     * attributes absent from the new node are left in place.
     */
    private static void mergeNode(ObjectTreeNode currentNode,
                                  Map<String,ObjectTreeNode> currentSearches,
                                  ObjectTreeNode currentSearchesNode,
                                  ObjectTreeNode newNode,
                                  Map<String,ObjectTreeNode> newSearches,
                                  Set<String> matchingMergeIDs)
    throws XmlParseException {


        // Meta-data overrides, everything else merges
        if (newNode.getObjectClass() != null
            && newNode.getObjectClass().trim().length() > 0) {
            currentNode.setObjectClass(newNode.getObjectClass());
        }
        if (newNode.getObjectName() != null
            && newNode.getObjectName().trim().length() > 0) {
            currentNode.setObjectName(newNode.getObjectName());
        }
        // Each attribute's metadata is copied entry by entry onto the existing attribute, not
        // replaced as a whole.
        Map<String,String> newAttributes = newNode.getAttributes();
        for (Iterator<String> newAttsIter = newAttributes.keySet().iterator();
             newAttsIter.hasNext();) {
            String attributeName = newAttsIter.next();
            currentNode.setAttribute(attributeName,
                                     newNode.getAttribute(attributeName));
            Map<String,String> attMetadata = newNode.getAttributeMetadata(attributeName);
            for (Iterator<String> attMetadataIter = attMetadata.keySet().iterator();
                 attMetadataIter.hasNext();) {
                String metaName = attMetadataIter.next();
                currentNode.setAttributeMetadata(attributeName, metaName,
                    newNode.getAttributeMetadata(attributeName, metaName));
            }
        }

        Map<String,String> newMetadata = newNode.getMetadata();
        for (Iterator<String> newMetaIter = newMetadata.keySet().iterator();
             newMetaIter.hasNext();) {
            String metaName = newMetaIter.next();
            String newValue = newNode.getMetadata(metaName);

            // id, idref and merge_id may be filled in when blank but never changed; since keys are
            // written as the loop goes, an exception here can leave earlier keys already copied.
            if (MATCHING_METADATA_LIST.contains(metaName)) {
                String currentValue = currentNode.getMetadata(metaName);
                if (currentValue != null && currentValue.trim().length() > 0
                    && !currentValue.equals(newValue)) {
                    throw new XmlParseException(
                        "Mismatch on metadata (XML attribute) values for \"" + metaName
                        +"\" -  new \"" + newValue
                        + "\" - existing \"" + currentValue + "\""
                        + "\n- at new     : " + newNode.getPathAndLine()
                        + "\n     existing: " + currentNode.getPathAndLine());
                }
            }
            // Drops this key from the caller's overlap set so the outer loop in mergeUpload skips
            // it; null when merging the device branch wholesale.
            if (matchingMergeIDs != null && MERGE_ID.equals(metaName)) {
                matchingMergeIDs.remove(newValue);
            }
            currentNode.setMetadata(metaName, newValue);
        }
        // A search element refers by idref to an object in the searches branch; that object is
        // deep-copied into the existing searches branch if missing there, and is always removed
        // from the new tree so the leftover check does not flag it.
        if ("search".equals(newNode.getElementName())) {
            // Handle search objects inline
            String searchID = newNode.getMetadata("idref");
            if (searchID == null || searchID.trim().length() <= 0) {
                throw new XmlParseException("<search> node found with no id", newNode);
            }
            ObjectTreeNode newSearch = newSearches.get(searchID);
            if (!currentSearches.containsKey(searchID)) {
                // Need to add the search object
                if (newSearch == null) {
                    // Only reached when neither upload defines the referenced search object.
                    throw new XmlParseException(
                        "Unable to find search object for id \"" + searchID + "\"", newNode);
                }
                ObjectTreeNode currentSearch = newSearch.deepCopy(currentSearchesNode);
                currentSearches.put(searchID, currentSearch);
            }
            if (newSearch != null) {
                // Remove the unwanted search object
                newSearch.getParent().removeChild(newSearch);
                newSearches.remove(searchID);
            }
        }
        // Each new child is matched against the existing children: none gives a new empty child
        // that the recursive call then fills, one is merged into, and more than one is ambiguous
        // and throws listing every candidate.
        Iterator<ObjectTreeNode> newChildren = newNode.getChildren();
        // Reused for every child; all entries are overwritten before each findChildren call.
        String[] idValues = new String[IDENTIFYING_METADATA.length];
        while (newChildren.hasNext()) {
            ObjectTreeNode newChild = newChildren.next();
            for (int i = 0; i < IDENTIFYING_METADATA.length; i++) {
                idValues[i] = newChild.getMetadata(IDENTIFYING_METADATA[i]);
            }
            ObjectTreeNode[] currentChildren =
                currentNode.findChildren(newChild.getElementName(),
                                         newChild.getObjectClass(),
                                         newChild.getObjectName(),
                                         null, null,
                                         IDENTIFYING_METADATA, idValues, false);
            ObjectTreeNode currentChild = null;
            if (currentChildren.length == 0) {
                // Unmatched child - add to parent
                currentChild = currentNode.addChild(newChild.getElementName());
            } else if (currentChildren.length == 1) {
                currentChild = currentChildren[0];
            } else {
                // An error - too many matches
                StringBuffer buf = new StringBuffer(
                    "More than one match found in existing upload found for ");
                buf.append(newChild.getPathAndLine());
                buf.append("\nExisting matches are");
                for (int i = 0; i < currentChildren.length; i++) {
                    buf.append("\n  ");
                    buf.append(currentChildren[i].getPathAndLine());
                }
                throw new XmlParseException(buf.toString());
            }
            mergeNode(currentChild,
                      currentSearches, currentSearchesNode,
                      newChild, newSearches,
                      matchingMergeIDs);
        }
    }

    /**
     * Removes unique parents that are no longer used.  Retains parents
     * for unsaved objects, as we would not want to combine unsaved objects
     * with different parents.  Also retains parents that have children
     * remaining
     *
     */
    private static ObjectTreeNode removeUniqueParents(
        ObjectTreeNode newNode, Map<String, ObjectTreeNode> newSearches)
    throws XmlParseException {
        // Walks upward, detaching nodes that are empty, have no merge_id and are not links, and
        // returns the first node it keeps, or null when given null. For an empty object inside a
        // link, the object is detached and the link is returned.
        if (newNode != null
            && newNode.getChildCount() == 0
            && newNode.getMetadata(MERGE_ID) == null
            // Re-used objects may have no merge_id, so need to keep the link
            // With only one object
            && !"link".equals(newNode.getElementName())) {

            // A pruned search node also takes its referenced search object out of the new searches
            // branch and map, as mergeNode does.
            if ("search".equals(newNode.getElementName())) {
                // Handle search objects inline
                String searchID = newNode.getMetadata("idref");
                if (searchID == null || searchID.trim().length() <= 0) {
                    throw new XmlParseException("<search> node found with no id", newNode);
                }
                ObjectTreeNode newSearch = newSearches.get(searchID);
                if (newSearch != null) {
                    // Remove the unwanted search object
                    newSearch.getParent().removeChild(newSearch);
                    newSearches.remove(searchID);
                }
            }
            ObjectTreeNode newParentNode = newNode.getParent();
            newParentNode.removeChild(newNode);
            return removeUniqueParents(newParentNode, newSearches);
        } else {
            return newNode;
        }
    }

    /**
     * Builds the merge_id value to node map from the nodes findChildren returns for the merge_id
     * metadata name; blank values are ignored and a repeated value throws IllegalArgumentException
     * naming both positions.
     */
    static Map<String,ObjectTreeNode> getMergeIDs(ObjectTreeNode node) {
        Map<String,ObjectTreeNode> newMergeIDs = new HashMap<String,ObjectTreeNode>();
        ObjectTreeNode[] mergeNodes =
            node.findChildren(null, null, null, null, null,
                              MERGE_ID_ARRAY, null,
                              true);
        for (int i = 0; i < mergeNodes.length; i++) {
            String mergeID = mergeNodes[i].getMetadata(MERGE_ID);
            if (mergeID != null && mergeID.trim().length() > 0) {
                ObjectTreeNode duplicateNode = newMergeIDs.put(mergeID, mergeNodes[i]);
                if (duplicateNode != null) {
                    throw new IllegalArgumentException(
                        "Duplicate " + MERGE_ID + "\"" + mergeID + "\" found at:\n    "
                        + duplicateNode.getPathAndLine()
                        + "\nand " + mergeNodes[i].getPathAndLine());
                }
            }
        }
        return newMergeIDs;
    }

    /**
     * Maps each object directly under the single searches branch by its id; a missing or blank id
     * throws, and when two objects share an id the later one wins, since put overwrites.
     */
    private static Map<String,ObjectTreeNode> getSearches(ObjectTreeNode uploadNode,
                                        String uploadName)
        throws XmlParseException {
        ObjectTreeNode searchesNode = getTopNode(uploadNode, "searches", uploadName, true);
        ObjectTreeNode[] searchObjects = searchesNode.findChildren("object", null, null,
                                   null, null, null, null, false);
        Map<String,ObjectTreeNode> result = new HashMap<String,ObjectTreeNode>(searchObjects.length);
        for (int i = 0; i < searchObjects.length; i++) {
            String id = searchObjects[i].getMetadata("id");
            if (id == null || id.trim().length() == 0) {
                throw new XmlParseException("Missing id on search node", searchObjects[i]);
            }
            result.put(id, searchObjects[i]);
        }
        return result;
    }

    /**
     * Returns the single child with the given element name. Zero matches give null only when not
     * required and throw otherwise; two or more always throw. uploadName only labels the message
     * as new or existing.
     */
    private static ObjectTreeNode getTopNode(ObjectTreeNode uploadNode, String elementName,
                                             String uploadName, boolean required)
            throws XmlParseException {
        ObjectTreeNode[] topNodes =
            uploadNode.findChildren(elementName, null, null, null, null, null, null, false);
        if (topNodes.length == 0) {
            if (!required) {
                return null;
            } else {
                throw new XmlParseException(
                   "No <" + elementName + "> branch found in " + uploadName + " upload");
            }
        } else if (topNodes.length > 1) {
            throw new XmlParseException(
               "More than one <" + elementName + "> branch found in "
               + uploadName +  " upload");
        }
        return topNodes[0];
    }

    /**
     * Takes the element name at parents[1] as the branch, after checking every entry from the last
     * down to index 2. A link anywhere there is returned at once, and any name other than object
     * or search throws. Element names upload, device, object, object give device.
     */
    private static String getBranchName(ObjectTreeNode node) throws XmlParseException {
        ObjectTreeNode[] parents = node.getParents();
        if (parents.length >= 2) {
            for (int i = parents.length - 1; i >= 2; i--) {
                String elementName = parents[i].getElementName();
                if ("link".equals(elementName)) {
                    return elementName;
                }
                if (!VALID_OBJECT_PARENTS.contains(elementName)) {
                    throw new XmlParseException(
                        "Unexpected parent object found - element name = \"" + elementName
                        + "\", expected: " + VALID_OBJECT_PARENTS, parents[i]);
                }
            }
            return parents[1].getElementName();
        } else {
            return null;
        }
    }

    /**
     * Replaces everything from the last dot onward with a dash and the suffix: "run.xml" with
     * "merged.xml" gives "run-merged.xml".
     */
    static String appendTestCaseFileName(String testCaseFile, String suffix)
    throws IllegalStateException {
        if (testCaseFile == null) {
            throw new IllegalStateException("Missing test case file name for test case capture");
        }
        int dotIndex = testCaseFile.lastIndexOf('.');
        if (dotIndex < 0) {
            throw new IllegalStateException(
                "No extension in test case file name: " + testCaseFile);
        }
        return testCaseFile.substring(0, dotIndex) + "-" + suffix;
    }
}
