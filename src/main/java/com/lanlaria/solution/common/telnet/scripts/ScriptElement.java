package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.filters.Test;
import com.lanlaria.solution.common.telnet.filters.TestSet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The common base class for script elements holding definitions (actions,
 * filters, tests). Definitions not found in an element are looked up in
 * its parent, forming a tree of scope.
 */
abstract class ScriptElement implements TestSet
{
    public static final String TEST = "test";

    private ScriptElement parent;
    private Map<String,Test> tests = new HashMap<String, Test>();
    private Map<String,Action> actionsByName = new HashMap<String, Action>();
    private List<Action> actions = new ArrayList<Action>();

    private Map<String, Filter> filtersByName = new HashMap<String, Filter>();
    private List<Filter> filters = new ArrayList<Filter>();
    /**
     * Null until getFilters is first called; afterwards it caches the full inherited list and
     * blocks new filters.
     */
    private Filter[] finalFilters;

    protected ScriptElement(ScriptElement parent) {
        this.parent = parent;
    }

    /*
     * returns true if node was a test/action/filter element and was processed
     */
    protected boolean parseNode(Node node) throws XmlParseException {
        if ("test".equals(node.getNodeName())) {
            Test test = new Test(this, (Element)node);
            // A duplicate test name replaces the earlier test.
            tests.put(test.getName(), test);
            return true;
        }
        else if ("action".equals(node.getNodeName())) {
            Action action = new Action(this, (Element)node);
            replaceInList(action, actionsByName, actions);
            return true;
        }
        else if ("filter".equals(node.getNodeName()) && supportsFilters()) {
            if (finalFilters != null) {
                throw new IllegalStateException("Attempt to modify filter list after finalized");
            }
            Filter filter = new Filter(this, (Element)node);
            replaceInList(filter, filtersByName, filters);
            return true;
        }
        return false;
    }

    /**
     * Keeps the map and list in step: a new name is appended, a repeated name replaces the old
     * entry at its original position, so declaration order survives redefinition.
     */
    private static <A extends Action> void replaceInList(A action,
                                                         Map<String, A> byName,
                                                         List<A> list)
            throws IllegalStateException
    {
        // NOTE: if map/list contained a null item, these assumptions would break!
        A oldAction = byName.put(action.getName(), action);
        if (oldAction == null) {
            list.add(action);
        }
        else {
            // indexOf uses equals(); this finds the old entry only while each map value is also
            // held in the list.
            int index = list.indexOf(oldAction);
            if (index < 0) {
                throw new IllegalStateException("Action/Filter found in actionsByName not in actions");
            }
            list.set(index, action);
        }
    }

    protected abstract ScriptSet getScriptSet();

    public String getFileName() {
        return getScriptSet().getFileName();
    }

    public void debug(String message, int dbLevel) {
        getScriptSet().debug(message, dbLevel);
    }

    public boolean supportsTelnet() {
        return true;
    }

    /** Filters are not supported unless a subclass allows them */
    protected boolean supportsFilters() {
        return false;
    }

    /**
     * Tells text substitutions not to remove ignoreable whitespace
     */
    public boolean substitutionsPreserveIgnoreableWhitespace() {
        return true;
    }


    /**
     * Returns test of the given name; if not found in this script, looks
     * to parent
     *
     * @param name test's name
     * @return test; null if not found
     */
    public Test getTest(String name) {
        Test test = tests.get(name);
        // Local definitions shadow the parent's; lookup walks up to the root and returns null if
        // nothing matches.
        if (test == null && parent != null) {
            test = parent.getTest(name);
        }
        return test;
    }

    public boolean performTest(String testName,
                               String response,
                               SolutionsTelnet telnet,
                               Properties additionalProperties)
    {
        // Tests resolve from this element's scope, so an inherited test runs with the inheriting
        // element as context.
        Test test = getTest(testName);
        if (test == null) {
            throw new IllegalArgumentException("Test \"" + testName + "\" not defined.");
        }
        return test.performTest(response, this, telnet, additionalProperties);
    }

    /**
     * Returns action of the given name, or <tt>null</tt> if missing; looks
     * to parent if not found
     *
     * @param actionName action's name
     * @return action; null if not found
     */
    public Action getAction(String actionName) {
        Action action = actionsByName.get(actionName);
        if (action == null && parent != null) {
            action = parent.getAction(actionName);
        }
        return action;
    }

    /**
     * Returns an array with the names of all actions in this script
     *
     * @return an array of action names
     */
    public String[] getActionNames() {
        // Only this element's own actions, in declaration order; inherited actions are not
        // included.
        String[] result = new String[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            result[i] = actions.get(i).getName();
        }
        return result;
    }

    protected Action[] getActions() {
        // A fresh copy each call, so callers cannot alter the internal list.
        Action[] result = new Action[actions.size()];
        actions.toArray(result);
        return result;
    }

    /**
     * Returns filter of the given name, or <tt>null</tt> if missing; looks
     * to parent if not found
     *
     * @param filterName filter's name
     * @return filter, or null
     */
    public Filter getFilter(String filterName) {
        Filter filter = filtersByName.get(filterName);
        if (filter == null && parent != null) {
            filter = parent.getFilter(filterName);
        }
        return filter;
    }

    /**
     * Returns all filters (starting with those in this script, then the parent etc)
     *
     * @return an array of Filter objects
     */
    protected Filter[] getFilters() {
        // Computed once and cached, so parent filters added later are not picked up.
        if (finalFilters == null) {
            List<Filter> finalFiltersList = new ArrayList<Filter>();
            Set<String> filterNames = new HashSet<String>();
            addDistinctFilters(finalFiltersList, filterNames);
            finalFilters = new Filter[finalFiltersList.size()];
            finalFiltersList.toArray(finalFilters);
        }
        // The cached array itself is returned, so a caller writing to it changes later results.
        return finalFilters;
    }

    /**
     * Adds filters from this script, including parents and grandparents.
     * If the same filter name is found in multiple scripts, the FIRST ONE ONLY
     * is added (through use of <tt>filterNames</tt>)
     *
     * @param distinctFilters list of filters to add to
     * @param filterNames the names of the filters in the list
     */
    void addDistinctFilters(List<Filter> distinctFilters, Set<String> filterNames) {
        Iterator<Filter> filtersIter = filters.iterator();
        while (filtersIter.hasNext()) {
            Filter filter = filtersIter.next();
            // Set.add returns false for a name already seen, so a nearer definition hides a parent
            // filter with the same name. For example, local [a,b] and parent [b,c] give
            // [a,b(local),c].
            if (filterNames.add(filter.getName())) {
                distinctFilters.add(filter);
            }
        }
        if (parent != null) {
            parent.addDistinctFilters(distinctFilters, filterNames);
        }
    }

    /**
     * Extracts "name" attribute from the element, or throws an exception if not found.
     */
    static String extractName(Element element) throws XmlParseException {
        String scriptName = extractNameOptional(element);
        // Whitespace-only names are rejected, same as a missing attribute.
        if (scriptName == null || scriptName.trim().length() == 0) {
            throw new XmlParseException("Missing \"name\" attribute on <" + element.getNodeName() +">", element);
        }
        return scriptName;
    }

    /**
     * Extracts "name" attribute from the element, or returns null if not found.
     */
    static String extractNameOptional(Element element) {
        String name = element.getAttribute("name");
        // Blank values become null, so callers see one way of saying "no name".
        if (name != null && name.trim().length() == 0) {
            name = null;
        }
        return name;
    }

}
