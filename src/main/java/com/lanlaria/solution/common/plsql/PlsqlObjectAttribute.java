/*
 * Holds one attribute of a PL/SQL object type: the type that contains it, its position, its name
 * and its own type, all set only by the constructor. describe joins the name, the position in
 * parentheses and the type's name. PositionComparator orders attributes by ascending position.
 */
package com.lanlaria.solution.common.plsql;

import java.util.Comparator;

/**
 * The metadata for an attribute of a PL/SQL OBJECT TYPE.
 */
public class PlsqlObjectAttribute
{
    private PlsqlObjectType parentType;
    private int position;
    private String name;
    private PlsqlType type;

    protected PlsqlObjectAttribute(PlsqlObjectType parentType, int position, String name, PlsqlType type) {
	this.parentType = parentType;
	this.position = position;
	this.name = name;
	this.type = type;
    }
    
    public PlsqlObjectType getParentType() {
	return this.parentType;
    }
    
    public int getPosition() {
	return this.position;
    }

    public String getName() {
	return this.name;
    }
    
    public PlsqlType getType() {
	return this.type;
    }
    
    public String describe() {
	return getName() + "(" + getPosition() + ") " + getType().getName();
    }
    
    @Override
    public final String toString() {
	return describe();
    }
    
    public static class PositionComparator implements Comparator<PlsqlObjectAttribute> {
        public int compare(PlsqlObjectAttribute first, PlsqlObjectAttribute second) {
            // A negative result puts first before second, so position 1 sorts before position 3.
            return first.getPosition() - second.getPosition();
        }
    }
}
