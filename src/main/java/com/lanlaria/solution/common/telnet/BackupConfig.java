package com.lanlaria.solution.common.telnet;

import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunction;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;
import com.lanlaria.solution.functions.Publisher;
import com.lanlaria.solution.functions.SolutionsFunction;
import com.lanlaria.solution.functions.ViewXMLTree;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class for classes that back up a router configuration into the solutions db
 * config files table
 */
public abstract class BackupConfig extends SolutionsFunction {

   private Resource telnetResource = null;

   private SolutionsTelnet telnet = null;
   private String routerRole;
   private String commandPrompt = null;

   private int level = 4;

   private Connection conn;

   private String sysdate;

   /**
    * Basic constructor
    */
   public BackupConfig(){
      super();
   }

   /**
    *
    * @param resources Resources to pass to super class
    * @param parentDebug Debug object for parent object debug flag passthrough
    * @param debugLevel Debug level to use in creating the contained Debug object
    */
   public BackupConfig(Resource[] resources, Debug parentDebug, int debugLevel) {
      super(resources, parentDebug, debugLevel);
   }

   /**
    * Constructor that takes a parent function to assist in force debug func.
    * @param parentFunction parentFunction
   */
   public BackupConfig(SolutionsFunction parentFunction) {
      super(parentFunction);
   }

   /**
    * Default executeSolutions method to handle telnet session and backup.
    * @param param Parameter[]
    * @return Object
    * @throws SafeException
    */
   @Override
   public Object executeSolutions(Parameter[] param) throws SafeException {
      try {
         // The resource lookup happens only once. backupFrom may already have set telnetResource.
         if (telnetResource == null) {
            telnetResource = getResource(getTelnetResourceName());
         }
         // These parameters are added on every call, before SolutionsTelnet is created from the
         // resource.
         telnetResource.addParameter(new Parameter("Encoding", "String","ISO-8859-1"));
         telnetResource.addParameter(new Parameter("HandShaking", "String", "Y"));
         telnetResource.addParameter(new Parameter("CONNECTIONTYPE", String.class.getName(), "cli"));
         
         getDebug().out("creating BackupConfig with " + telnetResource, level);
         telnet = new SolutionsTelnet(telnetResource, this, param, getDebug());
         telnet.setTimeout(telnetResource.getResponseTimeOut());

         getDebug().out("Start of Script (" + telnetResource.getResourceName() + ")", level);
         getDebug().out("...", level);

         telnet.connectAndLogin();
         performBackup(param, true);
      } catch (SafeException sex) {
         throw sex;
      } catch (Exception ex) {
         ex.printStackTrace();
         throw new SafeException(1, "User function exception", ex);
      } finally {
         try {
            getDebug().out("disconecting from database", level);
            // conn may still be null here if the failure happened before performBackup obtained a
            // connection. The resulting exception is only logged.
            conn.close();
         } catch (Exception ex) {Logger.log(ex);}
         conn = null;
         try {
            // The disconnect runs even on failure. An error, including a null telnet, is only
            // logged.
            telnet.disconnect();
            getDebug().out("disconnected", level);
         } catch (Exception ex) {Logger.log(ex);}
      }

      return "";
   }

   /**
    * Do the backup of a configuration of an already-connected device.  This method is provided in additions
    * to execute so that multiple backup objects (of different types) may be
    * generated to extract config from a single connection to a device.
    * @param telnet SolutionsTelnet
    * @param resource A resource
    * @param param Parameter[]
    * @param databaseConnection Connection
    * @throws SQLException
    * @throws SafeException
    * @throws IOException
    */
   public void backupFrom(SolutionsTelnet telnet, Resource resource, Parameter[] param, Connection databaseConnection) throws
                                                                                        SQLException, SafeException, IOException {
      // Here the caller keeps ownership of the connection and the telnet session. Nothing here
      // closes them, and exitTelnet is false.
      this.telnet = telnet;
      this.telnetResource = resource;
      this.conn = databaseConnection;

      performBackup(param, false);
   }

   /**
    * Actually performs the backup of the device whose command prompt and parameters are in telnet and resource.
    * @param param Parameter[]
    * @param exitTelnet boolean
    * @throws SQLException
    * @throws SafeException
    * @throws IOException
    */
   private void performBackup(Parameter[] param, boolean exitTelnet) throws SQLException, SafeException, IOException {
      String hostname = telnet.getHostName();
      hostname = (String)CallUtils.getResourceParameter(telnetResource, "DEVICE_OBJECT_NAME", hostname);

      // Dumping a full configuration can be slow, so the timeout is raised 50-fold just for this
      // command and restored afterwards. For example, a 2000 response timeout becomes 100000.
      telnet.setTimeout(telnetResource.getResponseTimeOut() * 50L);
      // The first call to getCommandPrompt sends an empty line to learn the prompt. That has to
      // happen before the prompt can be used as the terminator.
      String config = telnet.sendCommand(configCommand(), getCommandPrompt());
      config = telnet.trimEchoAndPrompt(config, configCommand(), new String[] { getCommandPrompt() });
      telnet.setTimeout(telnetResource.getResponseTimeOut());
      config = trimConfig(config);

      if (runningLocal) {
         System.out.println(config);
      }

      if (conn == null) {
         conn = getDatabaseConnection();
      }
      ObjectTreeNode body = null;
      if (conn == null) {
         getDebug().out("no db connection", level);
      } else {
         sysdate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
         ClobUtils clobUtils = new ClobUtils(conn);
         long clobId = clobUtils.createAxiomClob(config);
         // The commit happens right after the CLOB insert, so the row exists before its id is
         // published in the upload.
         conn.commit();

         // A "ce" role, in any case, selects the CPE object tree. Any other role, including an
         // empty one, uses the subclass's prepareUpload.
         if ("ce".equalsIgnoreCase(getRouterRole(telnetResource))) {
            body = prepareCPEUpload(hostname, sysdate, Long.toString(clobId));
         } else {
            body = prepareUpload(hostname, sysdate, Long.toString(clobId));
         }
      }

      if (exitTelnet) {
         telnet.sendCommand("exit");

         getDebug().out("...", level);
         getDebug().out("End of Script (" + telnetResource.getResourceName() + ")", level);
         getDebug().out("Completion of Agent (" + telnetResource.getResourceName() + ") stopped.", level);
      }

      ObjectTreeXMLAdapter adapter = new ObjectTreeXMLAdapter();
      StringWriter xmlWriter = new StringWriter();
      // Without a database connection, body is null and it is still passed to the writer.
      adapter.writeEscapedXML(body, xmlWriter);

      if (!runningLocal) {
         UserFunction publisher = new Publisher();
         // The caller's parameters come first, followed by the four message parameters in the last
         // four slots.
         Parameter[] msgParms = new Parameter[param.length + 4];
         System.arraycopy(param, 0, msgParms, 0, param.length);
         msgParms[msgParms.length - 4] = new Parameter("MESSAGE_DATA", String.class.getName(), xmlWriter.toString());
         msgParms[msgParms.length - 3] = new Parameter("MESSAGE_TYPE", String.class.getName(), "IMSUpload");
         msgParms[msgParms.length - 2] = new Parameter("MESSAGE_ID", String.class.getName(),
                                                       hostname + System.currentTimeMillis());
         msgParms[msgParms.length - 1] = new Parameter("CALL_ID", String.class.getName(),
                                                       Integer.toString(getCallID()));

         publisher.execute(msgParms);
      } else {
         System.out.println("file=" + new File(hostname + ".xml").getAbsolutePath());
         System.out.println("hostname.length() = " + hostname.length());
         FileWriter fw = new FileWriter(hostname + ".xml");
         fw.write(xmlWriter.toString());
         fw.flush();
         fw.close();
         ViewXMLTree.main(new String[] { hostname + ".xml" });
      }
   }

   /**
    *
    * @param hostName String
    * @param sysDate String
    * @param clobID String
    * @return ObjectTreeNode
    */
   protected ObjectTreeNode prepareCPEUpload(String hostName, String sysDate, String clobID) {
      ObjectTreeNode  body = XmlUtils.newUpload();
      body.setMetadata("clob_mode", "old");

      ObjectTreeNode device = body.addChild("device");
      ObjectTreeNode root = device.addChild("SUBSCRIBER CPE", hostName);
      ObjectTreeNode backupsGrp = root.addChild("SUBSCRIBER CONFIG FILES", "Backup Files");
      ObjectTreeNode backup = backupsGrp.addChild("SUBSCRIBER CONFIG FILE", sysDate);
      backup.setMetadata("entry_object", "Y");
      backup.setAttribute("CLOB_(SOLUTION) CONFIG", clobID);
      backup.setAttributeMetadata("CLOB_(SOLUTION) CONFIG", "direct_update", "Y");

      return body;
   }

   /**
    *
    * @return String
    */
   protected abstract String configCommand();

   /**
    *
    * @param config String
    * @return String
    * @throws IOException
    */
   protected abstract String trimConfig(String config) throws IOException;

   /**
    *
    * @param hostName String
    * @param sysDate String
    * @param clobID String
    * @return ObjectTreeNode
    */
   protected abstract ObjectTreeNode prepareUpload(String hostName, String sysDate, String clobID);

   /**
    *
    * @return String
    * @throws SolutionsTelnetException
    */
   private String getCommandPrompt() throws SolutionsTelnetException {
      if (commandPrompt == null) {
         // Whatever the device returns for an empty command, up to '#' or '>', is cached and
         // reused as the prompt for all later commands.
         commandPrompt = telnet.sendCommand("", new String[] { "#", ">" }, "test command prompt");
      }
      return commandPrompt;
   }

   /**
    *
    * @return String
    */
   private String getTelnetResourceName() {
      return (String)super.getParameter("TELNETRESOURCENAME");
   }

   /**
    *
    * @param resource A Resource
    * @return String
    */
   private String getRouterRole(Resource resource) {
      if (routerRole != null) {
         return routerRole;
      }

      // A missing ROLE is cached as an empty string, so it is looked up only once per instance.
      routerRole = (String)CallUtils.getResourceParameter(resource, "ROLE", "");
      return routerRole;
   }
}
