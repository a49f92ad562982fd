package com.lanlaria.solution.functions;

import axiom.safe.exceptions.SafeException;
import axiom.safe.exceptions.SafeFunctionException;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;

import com.lanlaria.solution.common.safe.CallUtils;

import java.io.IOException;

/**
 * User method to make a delayed call to the given Safe server
 */
public class DelayedCall extends UserFunctionTemplate {

   public static final String PARAM_DELAY = "DELAY";
   public static final String PARAM_CALL_XML = "CALL_XML";
   public static final String PARAM_SAFE_URL = "SAFE_URL";
   public static final String PARAM_SAFE_USER = "SAFE_USER";
   public static final String PARAM_SAFE_PASSWORD = "SAFE_PASSWORD";

   private final Object lock = new Object();
   private boolean stopped = false;
   private long delay;
   private long start = 0;

   /**
    * Expects the delay, call XML and Safe server connection details as a list of parameters
    */
   public Object execute(Parameter[] param) throws SafeException {


      // A missing parameter throws IllegalArgumentException from getParameter rather than a
      // SafeException, and a DELAY that is not a Long fails the cast.
      delay = (Long)getParameter(param, PARAM_DELAY);
      String callXML = (String)getParameter(param, PARAM_CALL_XML);
      String safeURL = (String)getParameter(param, PARAM_SAFE_URL);
      String safeUser = (String)getParameter(param, PARAM_SAFE_USER);
      String safePassword = (String)getParameter(param, PARAM_SAFE_PASSWORD);

      start = System.currentTimeMillis();

      // Synchronize so that we can do wait()/notify() on the local lock object
      //  for the delay/stop.
      synchronized(lock) {

         // Wait for as long as the delay, returning prematurely if someone
         //  calls this.stop().
         try {
            // The wait ends early when stop() notifies, so a call stopped during the delay is
            // never submitted; a delay of 0 skips the wait and submits at once.
            if (delay != 0) lock.wait(delay);
         } catch (InterruptedException ie) {
            throw new SafeFunctionException (1, "DelayedCall was interrupted", ie);
         }

         // Test stopped flag...
         if (!stopped) {
            try {
               // Submit the call to Safe only if not stopped during the delay
               CallUtils.submitCall(safeURL, safeUser, safePassword, callXML);
            } catch (IOException e) {
               throw new SafeFunctionException(2, "Error submitting delayed call to Safe", e);
            }
         }
      }

      return (returnData);

   }

   /**
    * Setting the flag before notifying means a stop that arrives before execute reaches wait() is
    * still seen, because the flag is checked after the wait.
    */
   public void stop() {
      synchronized(lock) {
         stopped = true;
         lock.notify();
      }
   }

   public int progress() {
      // Before execute has set start, or with a zero delay, progress is 0; this also avoids
      // dividing by zero.
      if (start == 0 || delay == 0) return 0;
      else return Math.min(99, (int)(((System.currentTimeMillis() - start) * 100) / delay));
   }

   public String getStatus() {
      return("");
   }

   protected final Object getParameter(Parameter[] p, String name) {
      for (int i = 0; i < p.length; i++) {
         // Null entries are skipped, and the first parameter with a matching name wins.
         if (p[i] != null && name.equals(p[i].getName()))
            return p[i].getData();
      }
      throw new IllegalArgumentException("No parameter named \"" + name + "\"");
   }

}
