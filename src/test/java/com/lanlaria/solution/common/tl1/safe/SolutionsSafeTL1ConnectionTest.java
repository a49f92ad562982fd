package com.lanlaria.solution.common.tl1.safe;

import static com.lanlaria.solution.common.xsl.XalanTL1ExtensionTest.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.net.tl1.TL1CommandString;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.tl1.SolutionsTL1Response;
import com.lanlaria.solution.common.tl1.SolutionsTL1Utils;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The TL1 connection in offline mode: a reply maker answers through a local simulator, no element.
 */
public class SolutionsSafeTL1ConnectionTest {

    @Test
    public void offlineConnectionIsAnsweredByReplyMaker() throws Exception {
        CodedReplyMaker replyMaker = new CodedReplyMaker("");
        replyMaker.addRequest("RTRV-HDR:NE1::5", response("5", "COMPLD", "\"NE1:OK\""));
        Resource resource = new Resource("ne1.invalid", 3083);
        SolutionsSafeTL1Connection connection = new SolutionsSafeTL1Connection(resource, null, -1, replyMaker);

        connection.connect();
        SolutionsTL1Response response;
        try {
            response = connection.send(new TL1CommandString("RTRV-HDR:NE1::5;"));
        }
        finally {
            connection.disconnect();
        }

        replyMaker.firstException();
        replyMaker.checkFinished();
        assertEquals("localhost", resource.getResourceName());
        assertEquals("COMPLD", response.getResponseNode("RTRV-HDR:NE1::5;", new SolutionsTL1Utils(null))
            .getMetadata("completion-code"));
    }

    @Test
    public void busySimulatorPortIsReported() throws Exception {
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Resource resource = new Resource("ne1.invalid", 3083);
            resource.addParameter(new Parameter("SIMULATOR_PORT", "java.lang.String", String.valueOf(busy.getLocalPort())));
            try {
                new SolutionsSafeTL1Connection(resource, null, -1, new CodedReplyMaker(""));
                fail("simulator started");
            }
            catch (SolutionsTelnetException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().startsWith(
                    "Unable to find available simulator port in range \"" + busy.getLocalPort() + "\""));
            }
            assertEquals("ne1.invalid", resource.getResourceName());
        }
    }
}
