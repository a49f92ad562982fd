/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.lanlaria.solution.common.xsl;

class XalanTelnetExtensionClosure {}
