package com.lanlaria.solution.common.telnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A stack of commands to be run against a telnet session. This should be used
 * when a sequence of commands need to be run in a specified order and
 * a clean rollback procedure needs to be supported.
 */
public class TelnetStack {
   /**
    * A null parent marks the bottom of the chain; unwinding and resuming walk parents until they
    * reach it.
    */
   private TelnetStack parent;
   private List<TelnetStackCommand> commands = new ArrayList<TelnetStackCommand>();
   
   /**
    * Creates the stack with a parent stack.
    * @param parent the stack before this one
    */
   public TelnetStack(TelnetStack parent) {
      this.parent = parent;
   }
   
   /**
    * Returns the parent of the stack
    * @return returns null if there is no parent
    */
   public TelnetStack getParent() {
      return parent;
   }
   
   /**
    * The copy shares the parent and the command objects, but gets its own list, so adding to one
    * stack afterwards does not change the other.
    */
   protected TelnetStack copy() {
      TelnetStack copy = new TelnetStack(getParent());
      copy.commands.addAll(commands);
      return copy;
   }
   
   /**
    * Verifies if the specified parent stack is actually an intermediate parent of
    * this stack.
    * @param previousStack is the stack to test
    * @return true if the specified stack is a parent
    */
   private boolean isParent(TelnetStack previousStack) {
      // Null counts as an ancestor so that unwindTo(telnet, null, ...) unwinds the whole chain
      // down to the root.
      if (previousStack == null) return true;
      if (previousStack == this) return true;
      if (getParent() == null) return false;
      return getParent().isParent(previousStack);
   }
   
   /**
    * Connects telnet to the server and performs the login process.
    * @param telnet is the object to connect
    * @return the result of the commands
    * @throws SolutionsTelnetException
    * @throws IOException
    */
   public String connectAndLogin(SolutionsTelnet telnet)
         throws SolutionsTelnetException, IOException {
      // The command is recorded before connecting, so if the connect throws, the command is still
      // on the stack and is undone on unwind.
      TelnetStackCommand command = new TelnetStackCommand(telnet);
      command.setConnectAndLogin(true);
      commands.add(command);
      telnet.setCurrentStack(this);
      return telnet.connectAndLogin();
   }
   
   /**
    * Runs the named script against the telnet instance
    * @param telnet is the object to connect
    * @param scriptName is the name of the script to run
    * @param commitScript is a script to run when the stack is unwound
    * successfully.
    * @param abortScript is a script to run if the process is aborted 
    * @return the result of the commands
    * @throws SolutionsTelnetException
    * @throws IOException
    */
   public String runScript(
         SolutionsTelnet telnet
       , String scriptName
       , String commitScript
       , String abortScript)
         throws SolutionsTelnetException, IOException {
      // The command is recorded before the script runs, so a failing script still gets its commit
      // or abort script during unwind.
      TelnetStackCommand command = new TelnetStackCommand(telnet);
      command.setScript(scriptName, commitScript, abortScript);
      commands.add(command);
      telnet.setCurrentStack(this);
      return telnet.runScript(scriptName);
   }
   
   /**
    * Marks the current position of the telnet process so that all
    * commands after this will be undone if the stack is unwound.
    * @param telnet is the object being tracked
    */
   public void mark(SolutionsTelnet telnet) {
      // A mark records only the current properties and resources, so unwinding past it restores
      // that state without running any script.
      commands.add(new TelnetStackCommand(telnet));
      telnet.setCurrentStack(this);
   }
   
   /**
    * Resumes any connections and script property variables as well as 
    * restoring the current resource.
    * @param telnet is the object to resume
    * @throws SolutionsTelnetException
    * @throws IOException
    */
   public void resume(
         SolutionsTelnet telnet)
         throws SolutionsTelnetException, IOException {
      // Parents are replayed first, so the commands run again in the order they were first made,
      // from the root up to this stack.
      if (getParent() != null) {
         getParent().resume(telnet);
      }
      Iterator<TelnetStackCommand> commandsIter = commands.iterator();
      while (commandsIter.hasNext()) {
         TelnetStackCommand command = commandsIter.next();
         command.restore(telnet);
         if (command.isConnectAndLogin()) {
            telnet.connectAndLogin();
         }
         String scriptName = command.getScriptName();
         // Blank or whitespace-only script names are skipped, which is how marks and connect
         // commands avoid running a script.
         if (scriptName != null && scriptName.trim().length() > 0) {
            telnet.runScript(scriptName);
         }
      }
      telnet.setCurrentStack(this);
   }
   
   /**
    * Reverses connects and complete until the objects state is the same as 
    * the top of the previousStack. After calling this the passed in previousStack
    * will be the current stack for the telnet object. 
    * @param telnet is the telnet object
    * @param previousStack
    * @throws SolutionsTelnetException
    * @throws IOException
    */
   public void unwindTo(
         SolutionsTelnet telnet, TelnetStack previousStack, boolean successful)
         throws SolutionsTelnetException, IOException {
      // Unwinding to a stack that is not in this chain would undo every command down to the root,
      // so it is rejected before anything changes.
      if (!isParent(previousStack)) {
         throw new IllegalStateException("Attempt to unwind to telnet stack to unknown parent");
      }
      privateUnwindTo(telnet, previousStack, successful);
      telnet.setCurrentStack(previousStack);
   }
   
   /**
    * Internal unwind which does not update the current stack
    * @param telnet is the telnet object
    * @param previousStack
    * @throws SolutionsTelnetException
    * @throws IOException
    */
   private void privateUnwindTo(
         SolutionsTelnet telnet, TelnetStack previousStack, boolean successful)
         throws SolutionsTelnetException, IOException {
      // Recursion stops at the target stack, so its own commands and those of its parents stay in
      // place.
      if (previousStack == this) return;
      // Commands are undone newest first, the reverse of the order they were added.
      ListIterator<TelnetStackCommand> commandsIter = commands.listIterator(commands.size());
      while (commandsIter.hasPrevious()) {
         TelnetStackCommand command = commandsIter.previous();
         // Commit or abort scripts are only sent while connected, but the saved state is still
         // restored either way, so the unwind finishes after a drop.
         if (telnet.isConnected()) {
            String scriptName;
            if (successful) {
               scriptName = command.getCommitScript();
            } else {
               scriptName = command.getAbortScript();
            }
            if (scriptName != null && scriptName.trim().length() > 0) {
               telnet.runScript(scriptName);
            }
         }
         command.unwind(telnet);
      }
      if (getParent() != null) {
         getParent().privateUnwindTo(telnet, previousStack, successful);
      }
   }
}
