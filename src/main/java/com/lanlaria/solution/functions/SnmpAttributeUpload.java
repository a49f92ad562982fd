/*
 * Reads SNMP attribute values for the objects described in an XML_INPUT request and passes the
 * result on as an upload message. execute parses the request, takes the device node under the
 * root, and calls its deepCopy with a new upload node stamped with the current time. It then hands
 * that upload tree and the SNMP resource to SnmpAttributeGetter. In normal mode the resource is
 * the first one not named DATABASE, and the serialized tree goes to a Publisher with four extra
 * message parameters. In the main debugging mode the resource is assigned directly, logging goes
 * to standard error, and the tree is written to a file and opened in a viewer.
 */
package com.lanlaria.solution.functions;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunction;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.safe.utils.SafeDebug;
import axiom.utils.Debug;

import com.lanlaria.solution.common.snmp.SnmpAttributeGetter;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class SnmpAttributeUpload extends UserFunctionTemplate
{
	/**
	 * Set by execute in normal mode, or assigned directly by main before execute runs.
	 */
	private Resource snmpResource = null;
	/**
	 * False only on the main debugging path, which changes both the logging setup and the output,
	 * from publishing to a local file.
	 */
	private boolean writeToDB = true;

	private Debug db = null;
	private int debugLevel;

	/**
	 * Sample request for main: nested objects under a device, with SNMP ATTRIBUTE children that
	 * each carry a filled OID attribute and an empty value attribute.
	 */
	private static final String TEST_INPUT_XML =
"<download type=\"activate\">\n"+
" <device>\n"+
"  <object white_listed=\"N\">\n"+
"   <name><![CDATA[YILDUM]]></name>\n"+
"   <class><![CDATA[CISCO CHASSIS]]></class>\n"+
"   <object white_listed=\"N\">\n"+
"    <name><![CDATA[Management]]></name>\n"+
"    <class><![CDATA[CISCO MANAGEMENT]]></class>\n"+
"    <object white_listed=\"N\" entry_object=\"Y\">\n"+
"     <name><![CDATA[SNMP attributes]]></name>\n"+
"     <class><![CDATA[SNMP ATTRIBUTES]]></class>\n"+
"     <attributes>\n"+
"      <attribute>\n"+
"       <name><![CDATA[ICON NAME]]></name>\n"+
"       <value><![CDATA[FOLDER]]></value>\n"+
"      </attribute>\n"+
"     </attributes>\n"+
"     <object white_listed=\"N\">\n"+
"      <name><![CDATA[sys-contact]]></name>\n"+
"      <class><![CDATA[SNMP ATTRIBUTE]]></class>\n"+
"      <attributes>\n"+
"       <attribute>\n"+
"        <name><![CDATA[(E2E) SNMP VALUE]]></name>\n"+
"        <value><![CDATA[]]></value>\n"+
"       </attribute>\n"+
"       <attribute>\n"+
"        <name><![CDATA[(E2E) SNMP OID]]></name>\n"+
"        <value><![CDATA[1.3.6.1.2.1.1.4.0]]></value>\n"+
"       </attribute>\n"+
"       <attribute>\n"+
"        <name><![CDATA[ICON NAME]]></name>\n"+
"        <value><![CDATA[]]></value>\n"+
"       </attribute>\n"+
"      </attributes>\n"+
"     </object>\n"+
"     <object white_listed=\"N\">\n"+
"      <name><![CDATA[sys-descript]]></name>\n"+
"      <class><![CDATA[SNMP ATTRIBUTE]]></class>\n"+
"      <attributes>\n"+
"       <attribute>\n"+
"        <name><![CDATA[(E2E) SNMP VALUE]]></name>\n"+
"        <value><![CDATA[]]></value>\n"+
"       </attribute>\n"+
"       <attribute>\n"+
"        <name><![CDATA[(E2E) SNMP OID]]></name>\n"+
"        <value><![CDATA[1.3.6.1.2.1.1.1.0]]></value>\n"+
"      </attribute>\n"+
"       <attribute>\n"+
"        <name><![CDATA[ICON NAME]]></name>\n"+
"        <value><![CDATA[]]></value>\n"+
"       </attribute>\n"+
"      </attributes>\n"+
"     </object>\n"+
"     <object white_listed=\"N\">\n"+
"      <name><![CDATA[sys-contact]]></name>\n"+
"      <class><![CDATA[SNMP ATTRIBUTE]]></class>\n"+
"      <attributes>\n"+
"       <attribute>\n"+
"        <name><![CDATA[(E2E) SNMP VALUE]]></name>\n"+
"        <value><![CDATA[]]></value>\n"+
"       </attribute>\n"+
"       <attribute>\n"+
"        <name><![CDATA[(E2E) SNMP OID]]></name>\n"+
"        <value><![CDATA[ifAdminStatus.5]]></value>\n"+
"       </attribute>\n"+
"       <attribute>\n"+
"        <name><![CDATA[ICON NAME]]></name>\n"+
"        <value><![CDATA[]]></value>\n"+
"       </attribute>\n"+
"      </attributes>\n"+
"     </object>\n"+
"    </object>\n"+
"   </object>\n"+
"  </object>\n"+
" </device>\n"+
"</download>";

	public SnmpAttributeUpload()
	{
    }

	public Object execute(Parameter[] param) throws SafeException
	{
		try
		{
			if (writeToDB)
			{
				db = SafeDebug.getDebug(this.getClass());
			}
			else
			{
				//  Running in "main" mode for debugging only...
				Writer outputWriter = new OutputStreamWriter(System.err);
				Logger.setWriter(outputWriter);
				db = new Debug(getClass(),outputWriter);
				db.setDebugLevel(debugLevel);
				db.setDisplayDate(false);
			}

			// Skipped in debugging mode so that the resource assigned by main is kept.
			if (writeToDB) snmpResource = getSnmpResource();

			Parameter xmlInputParam = getParameterByName("XML_INPUT", param);
			// Error codes tell the failures apart: 1 for a missing XML_INPUT, 2 for input that
			// does not parse, and 3 for any other exception, wrapped at the end.
			if (xmlInputParam == null) throw new SafeException(1L, "Missing XML_INPUT parameter", null);
			String xmlInput = (String)xmlInputParam.getData();

			ObjectTreeNode requestXML;
			try {
				requestXML = new ObjectTreeXMLAdapter().fromXML(xmlInput);
			}
			catch(Exception ex) {
				throw new SafeException(2, "Unable to parse XML_INPUT parameter as XML", ex);
			}
			// Only the first child of the root is used; any further devices in the request are
			// ignored.
			ObjectTreeNode requestDevice = requestXML.getChildAt(0);  //don't care about root <download> node here...

			//  Create an "upload" node...
			ObjectTreeNode uploadXML = new ObjectTreeNode("upload");
			uploadXML.setMetadata("time",String.valueOf(System.currentTimeMillis()));
			requestDevice.deepCopy(uploadXML);

			new SnmpAttributeGetter(snmpResource, debugLevel).requestAttributes(uploadXML);

			if (writeToDB)
			{
    			UserFunction f = new Publisher();
    			// The caller's parameters stay at the front and four message parameters are
    			// appended. For example, five input parameters give an array of nine, with the new
    			// ones at indexes 5 to 8.
    			Parameter[] p = new Parameter[param.length+4];
    			System.arraycopy(param, 0, p, 0, param.length);
    			p[p.length-4] = new Parameter("MESSAGE_DATA",
                    String.class.getName(), new ObjectTreeXMLAdapter().toEscapedXML(uploadXML));
                p[p.length-3] = new Parameter("MESSAGE_TYPE",
    				String.class.getName(), "IMSUpload");
    			p[p.length-2] = new Parameter("MESSAGE_ID",
    				String.class.getName(), snmpResource.getResourceName() +
    					System.currentTimeMillis());
    			p[p.length-1] = new Parameter("CALL_ID",
    				String.class.getName(), Integer.toString(getCallID()));

    			f.execute(p);
			}
			else
			{
				// The output file name is the resource name plus a fixed suffix, so the file is
				// written to the working directory.
				String fileName = snmpResource.getResourceName() + " SnmpAttribute.xml";
				System.out.println("file=" + fileName);
				FileWriter fw = new FileWriter(fileName);
				new ObjectTreeXMLAdapter().writeEscapedXML(uploadXML,fw);
				fw.flush();
				fw.close();
				ViewXMLTree.main(new String[] {fileName});
			}
			return "";
		}
		catch(SafeException ex)
		{
			// A SafeException is rethrown unchanged so that its code survives.
			throw ex;
		}
		catch(Exception ex)
		{
			throw new SafeException(3, "SnmpAttributeUpload function failed: " + ex, ex);
		}
	}


	/**
	 * Walks resources from index 0 upward, skips any named DATABASE in any letter case, and
	 * returns the first other one. For example, with DATABASE at 0 and an SNMP resource at 1 it
	 * returns index 1. The loop ends only by returning, or when getResource throws for an index,
	 * which becomes a ResourceException.
	 */
	private Resource getSnmpResource() throws ResourceException
	{
		for(int i=0; ; i++)
		{
			Resource res;
			try
			{
				res = getResource(i);
			}
			catch(Exception ex)
			{
				throw new ResourceException(1, "No SNMP Resource found", ex, null);
			}

			if ("DATABASE".equalsIgnoreCase(res.getName()))
			{
				continue;
			}

			return res;
		}
	}

	/**
	 * Stop requests are ignored and progress always reports 0, so execute runs to completion once
	 * started.
	 */
	public void stop()
	{
	}

	public String getStatus()
	{
		return "";
	}

	public int progress()
	{
		return 0;
	}

	/**
	Executes this function in this local classloader.
	Useful for debugging.
	*/

	public static void main(String [] args) throws Exception
	{
		try
		{
			// Runs without publishing: debug output at level 4 goes to standard error and the
			// result is written to a file.
			SnmpAttributeUpload test = new SnmpAttributeUpload();
			test.writeToDB = false;
			test.debugLevel = 4;

			// The agent's address and port may be given as arguments
			Resource resource = new Resource(args.length > 0 ? args[0] : "10.0.10.2", args.length > 1 ? Integer.parseInt(args[1]) : 161);
			Parameter[] param = new Parameter[5];
			param[0] = new Parameter("XML_INPUT", "java.lang.String", TEST_INPUT_XML);

			// These JMS entries are passed to execute unchanged; in this mode no publisher
			// receives them.
			param[1] = new Parameter("JMS", "java.lang.Boolean", new Boolean(false));
			param[2] = new Parameter("JMS_CONN_FACTORY", "java.lang.String", "jms/cf/AXiOSS");
			param[3] = new Parameter("JMS_TOPIC", "java.lang.String", "jms/topic/AXiOSS");
			param[4] = new Parameter("JMS_JNDI_URL", "java.lang.String", "t3://jms-host.example:7011");

			// The SNMP version, read community, MIB list and repetition limit are attached to the
			// resource object rather than to the call parameters.
			resource.addParameter(new Parameter("SNMP_VERSION", "java.lang.String", "V2C"));
			resource.addParameter(new Parameter("CommunityRO", "java.lang.String", "public"));
			resource.addParameter(new Parameter("MIB_PATH", "java.lang.String", "RFC1155-SMI.mib;RFC1213-MIB.my;RFC1271-MIB.mib;DNS-SERVER-MIB.my;CISCO-V2.zip"));
			resource.addParameter(new Parameter("MAX_REPETITIONS", "java.lang.Integer", new Integer(10)));

			test.snmpResource = resource;

			test.execute(param);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
