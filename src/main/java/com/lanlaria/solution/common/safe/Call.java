/*
 * Describes a named call as a mutable holder for its ordered Function list plus settings for
 * language, call type, timeout and retry count; functions are appended one at a time and read back
 * as an array in insertion order.
 */
package com.lanlaria.solution.common.safe;

import java.util.ArrayList;
import java.util.List;

public class Call
{
	/**
	 * The private constructor limits instances to the four declared here, so values can be
	 * compared by reference.
	 */
	public static class CallType
	{
		public static CallType ASYNC = new CallType("ASYNC");	// A call that doesn't wait for the answer
		public static CallType SYNC  = new CallType("SYNC");	// A call that waits for the answer before continuing
		
		public static CallType CMD = new CallType("CMD");		// Command
		public static CallType SYS = new CallType("SYS");		// System call
		
		private final String type;
		
		private CallType(String type)
		{
			this.type = type;
		}
		
		public String getType()
		{
			return type;
		}
	}

	private String name;
	private String lang;
	private CallType callType;
	
	/**
	 * Zero until set, as is the retry count; callType and lang stay null until their setters run.
	 */
	private long timeOut = 0;
	private int numberOfRetries;
	
	private List functions;

	public Call(String name)
	{
		this.numberOfRetries = 0;
		this.functions = new ArrayList();
		this.name = name;
	}

	public void addFunction (Function function)
	{
		this.functions.add(function);
	}

	/**
	 * Copies into a new array on each call, so changes to the returned array do not alter this
	 * call's list.
	 */
	public Function[] getFunctions ()
	{
		return (Function[]) this.functions.toArray(new Function[0]);
	}

	public String getName()
	{
		return name;
	}

	public String getLang()
	{
		return lang;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public CallType getCallType()
	{
		return this.callType;
	}

	public void setCallType(CallType callType)
	{
		this.callType = callType;
	}

	public long getTimeOut()
	{
		return this.timeOut;
	}

	public void setTimeOut(long timeOut)
	{
		this.timeOut = timeOut;
	}

	public int getNumberOfRetries()
	{
		return this.numberOfRetries;
	}

	public void setNumberOfRetries(int numberOfRetries)
	{
		this.numberOfRetries = numberOfRetries;
	}
}
