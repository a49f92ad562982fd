/*
 * Snapshots a telnet session's script properties, current resource and next resource when it is
 * built, and can also record that a connect-and-login was done or which script ran with its commit
 * and abort scripts. TelnetStack replays these records through restore when resuming a stack and
 * applies them through unwind, newest first, when unwinding one.
 */
package com.lanlaria.solution.common.telnet;

import axiom.safe.objects.Resource;

import java.util.HashMap;
import java.util.Map;

/**
 * A command state processed by the telnet stack. This command will
 * often represent an aggregate of several telnet commands.  It also
 * contains rollback information.
 */
public class TelnetStackCommand {
   private boolean connectAndLogin;
   private String scriptName;
   private String commitScript;
   private String abortScript;
   private Map<String, String> scriptProperties;
   private Resource resource;
   private Resource nextResource;
   
   public TelnetStackCommand(SolutionsTelnet telnet) {
	  // The properties go into a new map with each key and value turned into a String by toString
	  // and nulls kept as null, so later changes to the session's own property map do not alter
	  // this snapshot.
	  scriptProperties = new HashMap<String, String>(telnet.getScriptProperties().size());
      for (Map.Entry<Object, Object> entry : telnet.getScriptProperties().entrySet()) {
    	  scriptProperties.put(
    			  entry.getKey() != null ? entry.getKey().toString() : null,
    			  entry.getValue() != null ? entry.getValue().toString() : null);
      }
      resource = telnet.getResource();
      nextResource = telnet.getNextResource();
   }
   
   protected boolean isConnectAndLogin() {
      return connectAndLogin;
   }
   protected void setConnectAndLogin(boolean connectAndLogin) {
      this.connectAndLogin = connectAndLogin;
   }
   protected String getScriptName() {
      return scriptName;
   }
   protected String getCommitScript() {
      return commitScript;
   }
   protected String getAbortScript() {
      return abortScript;
   }
   protected void setScript(String scriptName, String commitScript, 
                            String abortScript) {
      this.scriptName = scriptName;
      this.commitScript = commitScript;
      this.abortScript = abortScript;
   }
   /**
    * Puts the session back exactly as it was when this command was created, including the next
    * resource, so that resume can redo the recorded login or script from the same state.
    */
   protected void restore(SolutionsTelnet telnet) {
   	  telnet.replaceScriptProperties(scriptProperties);
      telnet.setResource(resource);
      telnet.setNextResource(nextResource);
   }
   /**
    * Differs from restore only in clearing the next resource instead of putting back the saved
    * one.
    */
   protected void unwind(SolutionsTelnet telnet) {
      telnet.replaceScriptProperties(scriptProperties);
      telnet.setResource(resource);
      telnet.setNextResource(null);
   }
}
