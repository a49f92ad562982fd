package com.lanlaria.solution.common.tl1.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The TL1 connection in offline mode, where a reply maker answers through a local simulator: its
 * simulator port range taken.
 */
public class SolutionsSafeTL1ConnectionTest {

    @Test
    public void busySimulatorPortIsReported() throws Exception {
        // Holding a loopback port with an open server socket keeps it taken for the whole test, so
        // the simulator cannot bind it.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Resource resource = new Resource("ne1.invalid", 3083);
            // The simulator port range is this single busy port, so no other free port can be
            // chosen.
            resource.addParameter(new Parameter("SIMULATOR_PORT", "java.lang.String", String.valueOf(busy.getLocalPort())));
            try {
                new SolutionsSafeTL1Connection(resource, null, -1, new CodedReplyMaker(""));
                fail("simulator started");
            }
            catch (SolutionsTelnetException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().startsWith(
                    "Unable to find available simulator port in range \"" + busy.getLocalPort() + "\""));
            }
            // The failed start leaves the resource's name as it was given.
            assertEquals("ne1.invalid", resource.getResourceName());
        }
    }
}
