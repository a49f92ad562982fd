/*
 * Walks one or more SNMP trees on a device and turns the collected XML through an XSL stylesheet
 * and an optional customer.xsl. It then publishes the result as an upload message or, in debugging
 * mode, writes it to a file. Whatever the outcome, the finally block records it on the activity
 * through SetAttributeValue, using "Call Completed" or the error text. It then sets the activity's
 * work queue through SetObjectWorkQueue, both against the DATABASE resource. errorMessage carries
 * the failure text from the catch blocks to that finally block.
 */
package com.lanlaria.solution.functions;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.exceptions.SafeFunctionException;
import axiom.safe.functionTemplates.UserFunction;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.snmp.SnmpXMLWalker;
import com.lanlaria.solution.common.xsl.XslUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;

public class SnmpUpload extends UserFunctionTemplate
{
	/**
	 * Kept across calls: once found, later calls reuse it without searching again.
	 */
	private Resource snmpResource;
	private int progress = 0;
	private boolean stopped = false;
	/**
	 * Reset at the start of each execute so that an earlier failure is not reported for a later
	 * successful call.
	 */
	private String errorMessage;
	private int debugLevel = -1;

    protected boolean writeToDB = true;
	private XslUtils xsl = new XslUtils();

	public Object execute(Parameter[] param) throws SafeException
	{
		errorMessage = null;
		try {
			if(snmpResource == null) {
				try {
					int i = 0;
					// Skips resources named DATABASE in any letter case and takes the first other
					// one; if getResource throws ResourceException first, it is reported as code
					// 444.
					while("DATABASE".equalsIgnoreCase(getResource(i).getName())) {
						i++;
					}
					snmpResource = getResource(i);
				} catch(ResourceException ex) {
					throw new SafeException(444, "No resource with name other than DATABASE", ex);
				}
			}
			String trees = (String)getParameterByName("TREES", param).getData();
			String xslFile = (String)getParameterByName("XSL", param).getData();
			// TREES may list several roots separated by ':' or ';', so "a:b;c" gives three walks.
			// The walker is shared by all of them, and only its root is serialized afterwards.
			StringTokenizer tokenizer = new StringTokenizer(trees, ":;");
			SnmpXMLWalker walker = new SnmpXMLWalker(snmpResource,
				null, debugLevel);
			while(tokenizer.hasMoreTokens()) {
				walker.walk(tokenizer.nextToken());
			}
			String snmpXml = new ObjectTreeXMLAdapter().toEscapedXML(walker.getRoot());
			String uploadXml = xsl.transform(snmpXml, xslFile);
			try {
			  final String customerXslName = "customer.xsl";
			  // customer.xsl is optional: when it is not on the class path, the
			  // FileNotFoundException skips the second transform and the first result is used.
			  if(getClass().getClassLoader().getResource(customerXslName) == null) {
			    throw new FileNotFoundException(customerXslName);
			  }
                uploadXml = xsl.transform(uploadXml, customerXslName);
			} catch(FileNotFoundException e) {
			  // No customer customization.  That's OK
			}
			if(writeToDB) {
				super.getCallID();
    			UserFunction f = new Publisher();
    			// Appends the four message parameters after the caller's own, in the same layout
    			// SnmpAttributeUpload uses.
    			Parameter[] p = new Parameter[param.length+4];
    			System.arraycopy(param, 0, p, 0, param.length);
    			p[p.length-4] = new Parameter("MESSAGE_DATA",
                    String.class.getName(), uploadXml);
                p[p.length-3] = new Parameter("MESSAGE_TYPE",
    				String.class.getName(), "IMSUpload");
    			p[p.length-2] = new Parameter("MESSAGE_ID",
    				String.class.getName(), snmpResource.getResourceName() +
    					System.currentTimeMillis());
    			p[p.length-1] = new Parameter("CALL_ID",
    				String.class.getName(), Integer.toString(getCallID()));

    			f.execute(p);
			} else {
				System.out.println("file="+new File(snmpResource.getResourceName() + ".xml").getAbsolutePath());
				FileWriter fw = new FileWriter(snmpResource.getResourceName() + ".xml");
				fw.write(uploadXml);
				fw.flush();
				fw.close();
				ViewXMLTree.main(new String[] {snmpResource.getResourceName() + ".xml"});
			}
		} catch(SafeException sex) {
			errorMessage = sex.getMessage();
			sex.printStackTrace();
			throw sex;
		} catch(Exception ex) {
			errorMessage = ex.toString();
			ex.printStackTrace();
			// Any other exception is wrapped with code 1, and errorMessage keeps its toString for
			// the status write below.
			throw new SafeFunctionException(1, "User function exception", ex);
		} finally {
		  try {
			// Runs on success and failure alike; a failure here is only logged, so it never
			// replaces the exception already being thrown or the normal return.
			SetAttributeValue sav = new SetAttributeValue();
			  sav.writeToDb(super.getResource("DATABASE"), param,
                (errorMessage == null) ? "Call Completed" : errorMessage);

			SetObjectWorkQueue sowq = new SetObjectWorkQueue();
			sowq.writeToDb(super.getResource("DATABASE"), param);
		  } catch(Exception ex) {
			Logger.log("Failed to update activity from call :" + getCallID());
			Logger.log(ex);
		  }
		}
		return "";
  }

	public void stop()
	{
		stopped = true;
	}

	public String getStatus()
	{
		return "";
	}

	public int progress()
	{
		return progress;
	}

	/**
	Executes this function in this local classloader.
	Useful for debugging.
	*/

	public static void main(String [] args) throws Exception {
		try {
			SnmpUpload test = new SnmpUpload();
			test.writeToDB = false;
			test.debugLevel = 4;

			Resource [] resources = {
														new Resource("10.0.10.2", 161),
														new Resource("10.0.10.13", 161),
			                       new Resource("192.168.64.242", 161)
												    };
			String xslFile = "ciscoSnmp.xsl";

			for(int i=0; i<resources.length; i++) {
		      StringBuffer buf = new StringBuffer();
		      // The debugging path reads saved walk output named after each resource instead of
		      // contacting devices, in 2048-character chunks. It then applies only the first
		      // stylesheet.
		      FileReader r = new FileReader( resources[i].getResourceName() + " walk.xml");
		      char [] chars = new char[2048];
		      int read = r.read(chars);
		      while(read >= 0) {
						buf.append(chars, 0, read);
						read = r.read(chars);
		        }
		      r.close();
		      String uploadXml = test.xsl.transform(buf.toString(), xslFile);
		      System.out.println("file="+new File(resources[i].getResourceName() + ".xml").getAbsolutePath());
		      FileWriter fw = new FileWriter(resources[i].getResourceName() + ".xml");
		      fw.write(uploadXml);
		      fw.flush();
		      fw.close();
		    }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
