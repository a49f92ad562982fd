/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.lanlaria.solution.common.xsl;

class XalanProtocolExtensionClosure {}
