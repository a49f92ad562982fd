package com.lanlaria.solution.juniper.functions;

import com.lanlaria.solution.common.telnet.BackupConfig;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.SolutionsFunction;

/**
 * Backs up a Juniper router's configuration: the text of "show configuration", unpaged, without
 * the "## Last commit" comment lines above it, uploaded as a config file of the router.
 * CliProcessor loads it by name for %backup on a "juniper..." chassis type.
 */
public class BackupJuniper extends BackupConfig {

   public BackupJuniper() {
      super();
   }

   public BackupJuniper(SolutionsFunction parentFunction) {
      super(parentFunction);
   }

   @Override
   protected String getCaptureSpecFile() {
      return null;
   }

   @Override
   protected String configCommand() {
      // "| no-more" turns off CLI paging, so the whole configuration comes back in one response.
      return "show configuration | no-more";
   }

   /**
    * Drops the comment lines ("## ...") and blank lines before the first statement.
    */
   @Override
   protected String trimConfig(String config) {
      // The pattern splits both CRLF and LF; the result is joined with "\n". For example, "## Last
      // commit: x\r\n\r\nsystem {\r\n}\r\n" becomes "system {\n}".
      String[] lines = config.split("\r?\n", -1);
      int first = 0;
      // Only leading lines are dropped, and "##" lines further down stay. Input that is all
      // comments or blanks yields "".
      while (first < lines.length && (lines[first].startsWith("##") || lines[first].trim().length() == 0)) {
         first++;
      }
      // The trim removes trailing blank lines.
      return String.join("\n", java.util.Arrays.copyOfRange(lines, first, lines.length)).trim();
   }

   @Override
   protected ObjectTreeNode prepareUpload(String hostName, String sysDate, String clobID) {
      ObjectTreeNode body = XmlUtils.newUpload();
      body.setMetadata("clob_mode", "old");

      ObjectTreeNode device = body.addChild("device");
      ObjectTreeNode root = device.addChild("JUNIPER ROUTER", hostName);
      ObjectTreeNode backupsGrp = root.addChild("CONFIG FILES", "Backup Files");
      ObjectTreeNode backup = backupsGrp.addChild("CONFIG FILE", sysDate);
      backup.setMetadata("entry_object", "Y");
      backup.setAttribute("CLOB_(SOLUTION) CONFIG", clobID);
      backup.setAttributeMetadata("CLOB_(SOLUTION) CONFIG", "direct_update", "Y");

      return body;
   }
}
