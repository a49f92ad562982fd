/*
 * Declares a package-private class with no members and no behaviour.
 */
package com.lanlaria.solution.common.xsl;

class XslUtilsClosure {}
