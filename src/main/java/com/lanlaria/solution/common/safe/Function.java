/*
 * Describes a named function step with a function type and two growable lists, one of Parameter
 * and one of Resource objects, each kept in the order added and read back as fresh arrays.
 */
package com.lanlaria.solution.common.safe;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Function
{
	/**
	 * Only the six instances declared here can exist because the constructor is private.
	 */
	public static class FunctionType
	{
		public static FunctionType FUNCTION = new FunctionType("FUNCTION");
		public static FunctionType LOGGING  = new FunctionType("LOGGING");	// Log a message
		public static FunctionType FAIL     = new FunctionType("FAIL");		// Fail the call
		
		public static FunctionType DATABASE = new FunctionType("DATABASE");
		public static FunctionType RETURN   = new FunctionType("RETURN");
		public static FunctionType SYSTEM   = new FunctionType("SYSTEM");
		
		private final String type;
		
		private FunctionType(String type)
		{
			this.type = type;
		}
		
		public String getType()
		{
			return type;
		}
	}

	private String name;
	/**
	 * Null until setFunctionType is called; the constructor sets only the name and the two empty
	 * lists.
	 */
	private FunctionType functionType;

	private List params;
	private List resources;

	public Function(String name)
	{
		this.name = name;
		this.params = new ArrayList();
		this.resources = new ArrayList();
	}

	public void addParameter(Parameter parameter)
	{
		params.add(parameter);
	}

	/**
	 * Appends the array's elements in order; a null array makes Arrays.asList throw
	 * NullPointerException, while null elements are added as they are.
	 */
	public void addParameters(Parameter[] parameters)
	{
		params.addAll(Arrays.asList(parameters));
	}

	public Parameter[] getParameters()
	{
		return (Parameter[]) params.toArray(new Parameter[0]);
	}

	public void addResource(Resource resource)
	{
		resources.add(resource);
	}

	public void addResources(Resource[] newResources)
	{
		resources.addAll(Arrays.asList(newResources));
	}

	public Resource[] getResources()
	{
		return (Resource[]) resources.toArray(new Resource[0]);
	}

	public String getName()
	{
		return name;
	}

	public FunctionType getFunctionType()
	{
		return functionType;
	}

	public void setFunctionType(FunctionType functionType)
	{
		this.functionType = functionType;
	}
}
