package com.lanlaria.solution.common.xml;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xml.utils.PrefixResolver;

/**
 * The namespace prefixes declared where a stylesheet element stands, for XPath expressions that
 * the element names.
 */
public class PrefixResolverNamespaceContext implements NamespaceContext {

    private PrefixResolver prefixResolver;

    public PrefixResolverNamespaceContext(ElemExtensionCall extElem) {
        // The extension element is itself a prefix resolver, so lookups see the prefixes in scope
        // where the element stands.
        this.prefixResolver = extElem;
    }

    public String getNamespaceURI(String prefix) {
        String uri = prefixResolver.getNamespaceForPrefix(prefix);
        // An unbound prefix maps to the empty namespace URI, because NamespaceContext must not
        // return null here.
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespaceURI) {
        // Only prefix-to-URI lookup is provided; reverse lookups throw.
        throw new UnsupportedOperationException();
    }

    public Iterator<String> getPrefixes(String namespaceURI) {
        throw new UnsupportedOperationException();
    }
}
