package com.lanlaria.solution.cisco.functions;

import com.lanlaria.solution.common.telnet.BackupConfig;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.SolutionsFunction;

/**
 * Backs up a Cisco router's running configuration: the text of "show running-config" without the
 * device's "Building configuration" header, uploaded as a config file of the router. CliProcessor
 * loads it by name for %backup on a "cisco..." chassis type.
 */
public class BackupCisco extends BackupConfig {

   public BackupCisco() {
      super();
   }

   public BackupCisco(SolutionsFunction parentFunction) {
      super(parentFunction);
   }

   @Override
   protected String getCaptureSpecFile() {
      return null;
   }

   @Override
   protected String configCommand() {
      return "show running-config";
   }

   /**
    * Drops the lines before the configuration proper, which starts at the first line beginning
    * with '!' or "version".
    */
   @Override
   protected String trimConfig(String config) {
      // The pattern splits both CRLF and LF output, and the -1 limit keeps trailing empty lines.
      String[] lines = config.split("\r?\n", -1);
      for (int i = 0; i < lines.length; i++) {
         if (lines[i].startsWith("!") || lines[i].startsWith("version")) {
            // The kept lines are joined with LF only and then trimmed, so CRLF output from the
            // device comes out with LF.
            return String.join("\n", java.util.Arrays.copyOfRange(lines, i, lines.length)).trim();
         }
      }
      // If no line starts the configuration, the whole text is kept, trimmed.
      return config.trim();
   }

   @Override
   protected ObjectTreeNode prepareUpload(String hostName, String sysDate, String clobID) {
      ObjectTreeNode body = XmlUtils.newUpload();
      body.setMetadata("clob_mode", "old");

      ObjectTreeNode device = body.addChild("device");
      // Each backup becomes a CONFIG FILE entry named by sysDate, under the router's "Backup
      // Files" group.
      ObjectTreeNode root = device.addChild("CISCO ROUTER", hostName);
      ObjectTreeNode backupsGrp = root.addChild("CONFIG FILES", "Backup Files");
      ObjectTreeNode backup = backupsGrp.addChild("CONFIG FILE", sysDate);
      backup.setMetadata("entry_object", "Y");
      backup.setAttribute("CLOB_(SOLUTION) CONFIG", clobID);
      backup.setAttributeMetadata("CLOB_(SOLUTION) CONFIG", "direct_update", "Y");

      return body;
   }
}
