package com.lanlaria.solution.common.tl1;

import static com.lanlaria.solution.common.xsl.XalanTL1ExtensionTest.freePort;
import static com.lanlaria.solution.common.xsl.XalanTL1ExtensionTest.response;
import static com.lanlaria.solution.common.xsl.XalanTL1ExtensionTest.startElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import axiom.net.tl1.TL1Command;
import axiom.net.tl1.TL1QuotedResponseLine;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;

import org.junit.After;
import org.junit.Test;

/**
 * An access id generator reading the login response of a device simulated on 127.0.0.1.
 */
public class AccessIDGeneratorTest {

    /**
     * Takes the access id from the SID parameter of the login response's first quoted line.
     */
    private AccessIDGenerator generator = new AccessIDGenerator() {
        public String getAccessID(TL1QuotedResponseLine loginResponse) throws SolutionsTL1Exception {
            for (int b = 0; b < loginResponse.getBlockCount(); b++) {
                for (String parameter : loginResponse.getBlock(b)) {
                    if (parameter.startsWith("SID="))
                        return parameter.substring(4);
                }
            }
            throw new SolutionsTL1Exception(SolutionsTL1ErrorConstants.ERR_NO_ACCESS_ID, new String[] {"ACT-USER"});
        }
    };

    private CodedReplyMaker element = new CodedReplyMaker("");
    private TelnetSimulator simulator;

    @After
    public void stopElement() throws Exception {
        simulator.stop();
    }

    private String login(String loginLine) throws Exception {
        element.addRequest("ACT-USER:NE1:admin:act::secret", response("act", "COMPLD", loginLine));
        int port = freePort();
        simulator = startElement(element, port);
        Resource resource = new Resource("127.0.0.1", port);
        resource.addParameter(new Parameter("TARGET_ID", "java.lang.String", "NE1"));
        SolutionsTL1Device device = new SolutionsTL1Device(null, resource, null, -1, null);
        device.connect(false);
        try {
            TL1Command login = new TL1Command("ACT-USER", null, "admin");
            login.setCorrelationTag("act");
            login.getParameterBlock(0).setParameter(0, "secret");
            SolutionsTL1Response response = device.send(login);
            return generator.getAccessID(response.getTL1Response().getQuotedLines().get(0));
        }
        finally {
            device.close();
            element.firstException();
            element.checkFinished();
        }
    }

    @Test
    public void accessIdIsReadFromLoginResponse() throws Exception {
        assertEquals("4711", login("\"admin:UAP=A7,SID=4711\""));
    }

    @Test
    public void loginResponseWithoutAccessIdIsReported() throws Exception {
        try {
            login("\"admin:UAP=A7\"");
            fail("access id found");
        }
        catch (SolutionsTL1Exception ex) {
            assertEquals("No access id found in response to ACT-USER command", ex.getMessage());
        }
    }
}
