package com.lanlaria.solution.common.tl1.safe;

import axiom.net.tl1.TL1;
import axiom.net.tl1.TL1CommandSpec;
import axiom.net.tl1.TL1ErrorResponseException;
import axiom.net.tl1.TL1Response;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.allocation.Allocator;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.testing.telnet.ReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;
import com.lanlaria.solution.common.tl1.SolutionsTL1Connection;
import com.lanlaria.solution.common.tl1.SolutionsTL1Response;

import java.io.IOException;
import java.net.BindException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * TL1 connection that uses Axiom's TL1 implementation.  It can work in either
 * offline or online mode.  In offline mode a reply maker is given and the
 * connection talks to a local telnet simulator on a port from the resource's
 * simulator port range instead of the equipment.
 *
 */
public class SolutionsSafeTL1Connection implements SolutionsTL1Connection {

   /**
    * Used to stagger simulator port usage
    */
   private static int simulatorPort = 0;

   /**
    * TL1 connection that does all of the work
    */
   private TL1 tl1;

   /**
    * Simulator used in offline mode
    */
   private TelnetSimulator simulator;

   /**
    * Creates the TL1 connection but does not actually connect to the equipment
    * (use the connect method to do that)
    *
    * @param resource resource to use as the equipment
    * @param parentDebug parent debug handler
    * @param tl1Debug TL1 debug level
    * @param simulatorReplyMaker If not null, used to talk to a simulator
    *        instead of the equipment.
    *
    * @throws java.io.IOException if the simulator cannot be started
    */
   public SolutionsSafeTL1Connection(
      Resource resource, Debug parentDebug, int tl1Debug,
      ReplyMaker simulatorReplyMaker)
      throws SafeException, IOException {

      // The simulator must be created first because it rewrites the resource's host and port to
      // point at itself, and the TL1 object below is built from that resource.
      this.simulator = createSimulator(resource, simulatorReplyMaker,
         parentDebug);
      this.tl1 = new TL1(resource, tl1Debug);
   }

   // --- TL1Connection methods ---

   /**
    * Connects to the TL1 device
    *
    * @throws axiom.safe.exceptions.SafeException on error
    */
   @Override
   public void connect() throws SafeException {

      tl1.connect();
   }

   /**
    * Formats a command as it would be sent to the device (for documentation)
    *
    * @param command TL1 command specification
    * @return command string
    *
    * @throws IOException on error
    */
   @Override
   public String formatCommand(TL1CommandSpec command)
      throws IOException {

      return tl1.getParser().formatCommand(command);
   }

   /**
    * Sends a command to the TL1 device
    *
    * @param command TL1 command specification
    * @return the response from the TL1 device
    *
    * @throws TL1ErrorResponseException if the equipment returns an error response
    * @throws axiom.safe.exceptions.SafeException on error
    */
   @Override
   public SolutionsTL1Response send(TL1CommandSpec command)
      throws TL1ErrorResponseException,
      SafeException {

      TL1Response tl1Response = tl1.send(command);
      return new SolutionsSafeTL1Response(tl1Response);
   }

   /**
    * Disconnects from the TL1 device and stops the simulator, if any
    *
    * @throws axiom.safe.exceptions.SafeException on error
    */
   @Override
   public void disconnect()
      throws SafeException {

      // The simulator is stopped even when the TL1 disconnect throws. A failure while stopping is
      // logged and not thrown, so it cannot hide the disconnect exception.
      try {
         tl1.disconnect();
      } finally {
         if (simulator != null) {
            try {
               simulator.stop();
            } catch (Exception ex) {
               Logger.log(ex);
            }
         }
      }
   }

   // --- Simulator support ---

   /**
    * Creates the simulator if a reply maker is set.  The resource is pointed
    * at the simulator so that the TL1 connection talks to the simulator
    * instead of the equipment.
    *
    * @param resource resource (to set port in)
    * @param simulatorReplyMaker reply maker used to generate simulator replies
    * @param parentDebug parent debug handler
    *
    * @return simulator or null
    *
    * @throws java.io.IOException on I/O error
    */
   protected static TelnetSimulator createSimulator(
      Resource resource, ReplyMaker simulatorReplyMaker, Debug parentDebug)
      throws IOException {

      if (simulatorReplyMaker == null) {
			return null;
		}

      String portRangeString = (String) CallUtils.getResourceParameter(
         resource, "SIMULATOR_PORT", "14001-14099");
		Allocator portRange = new Allocator(portRangeString);
      // The static port is shared by all connections in the VM, so each new simulator starts after
      // the last port handed out rather than at the start of the range. This staggers ports
      // between connections.
      simulatorPort = portRange.next(simulatorPort);
		int initialValue = simulatorPort;

		// This loop runs until a port binds or the allocator wraps back to the first port tried.
		// It tries each port in the range at most once.
		while (true) {
         TelnetSimulator simulator = new TelnetSimulator(simulatorReplyMaker,
            simulatorPort, parentDebug);
         try {
            simulator.start();
			} catch (BindException ex) {
            // On a bind failure the next port is tried. If the allocator comes back to the
            // starting port, every port in the range was busy and the search gives up.
            simulatorPort = portRange.next(simulatorPort);
				if (simulatorPort == initialValue) {
					throw new SolutionsTelnetException(
						"Unable to find available simulator port in range \""
						+ portRange + "\": " + ex, ex);
				} else if (simulatorPort != initialValue) {
					continue;
				}
			} catch (NoSuchAlgorithmException ex) {
				throw new SolutionsTelnetException(
					"Simulator should not be in secure mode", ex);
			} catch (KeyManagementException ex) {
				throw new SolutionsTelnetException(
					"Simulator should not be in secure mode", ex);
			}

         // A TL1 response ends with ';', so the simulator uses it as its line ending.
         simulator.setLineEndings(";");

         // The resource is changed only after the simulator has bound, so a failed search leaves
         // the resource pointing at the equipment.
         resource.setResourceName("localhost");
         resource.setServerPort(simulatorPort);

			return simulator;
		}
	}
}
