package com.lanlaria.solution.common.telnet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.solution.Devices;
import com.lanlaria.solution.common.testing.telnet.AssertiveReplyMaker;
import com.lanlaria.solution.common.testing.telnet.ChainedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;
import com.lanlaria.solution.functions.FileActivation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TacacsUserPoolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** RFC 2289's MD4 example: pass phrase "This is a test.", seed "TeSt", sequence 99. */
    private static final String PASS_PHRASE = "This is a test.";
    private static final String OTP_99 = "NOTE OUT IBIS SINK NAVE MODE";

    /** A router taking S/Key passwords (a user is reset when the sequence falls below skey-minimum) and the TACACS host. */
    private static final String SCRIPTS = "<scripts>"
            + "<test name=\"prompt\"><trim><ends-with><response-identifier/></ends-with></trim></test>"
            + "<test name=\"any\"><true/></test>"
            + "<test name=\"challenge\"><contains regex=\"true\" keep-matches=\"1\" set-property=\"challenge\">[0-9]+ [a-z0-9]+</contains></test>"
            + "<test name=\"exhausted\"><contains regex=\"true\" keep-matches=\"1\" set-property=\"sequence\">[0-9]+(?= )</contains>"
            + "<other-string><string><sequence/></string><less-than numeric=\"true\"><skey-minimum/></less-than></other-string></test>"
            + "<device chassis-type=\"skey-router\" connection-type=\"cli\"><script name=\"login\">"
            + "<action name=\"username\"><identifiers><string>login:</string></identifiers>"
            + "<send valid=\"exhausted password\"><parameter name=\"TELNETUSERNAME\"/></send></action>"
            + "<action name=\"exhausted\" test=\"exhausted\"><identifiers><string>password:</string></identifiers>"
            + "<fail on-valid=\"true\" class=\"UserResetException\">S/Key sequence <sequence/> below <skey-minimum/></fail></action>"
            + "<action name=\"password\" test=\"challenge prompt\"><identifiers><string>password:</string></identifiers>"
            + "<send hide-request=\"true\" valid=\"prompt\"><skey><challenge><challenge/></challenge>"
            + "<password><parameter name=\"TELNETPASSWORD\"/></password></skey></send></action>"
            + "<action name=\"prompt\"><identifiers><string>$</string></identifiers></action></script></device>"
            + "<device chassis-type=\"tacacs\" connection-type=\"cli\"><script name=\"login\">"
            + "<action name=\"username\"><identifiers><string>login:</string></identifiers>"
            + "<send valid=\"password\"><parameter name=\"TELNETUSERNAME\"/></send></action>"
            + "<action name=\"password\"><identifiers><string>password:</string></identifiers>"
            + "<send hide-request=\"true\" valid=\"prompt\"><parameter name=\"TELNETPASSWORD\"/></send></action>"
            + "<action name=\"prompt\"><identifiers><string>$</string></identifiers></action></script>"
            + "<script name=\"reset-user\"><action name=\"keyinit\" test=\"any\">"
            + "<send valid=\"done\">keyinit <parameter name=\"TELNETUSERNAME\"/></send></action>"
            + "<action name=\"done\"><identifiers><string>$</string></identifiers></action></script>"
            + "<script name=\"exit\"><action name=\"exit\" test=\"any\"><send no-wait=\"true\">exit</send></action></script>"
            + "</device></scripts>";

    /**
     * A null password ends the conversation at the challenge. This serves the session whose
     * sequence is too low to log in.
     */
    private static CodedReplyMaker login(String user, int sequence, String password) {
        CodedReplyMaker device = new CodedReplyMaker("login: ");
        device.addRequest(user, "s/key " + sequence + " TeSt\r\nPassword: ");
        if (password != null) {
            device.addRequest(password, "$ ");
        }
        return device;
    }

    private static Resource resource(String name, String chassisType, int port) {
        Resource resource = new Resource("127.0.0.1", port);
        resource.setName(name);
        resource.setResponseTimeOut(5000);
        resource.setConnectTimeOut(5000);
        resource.addParameter(new Parameter("CHASSIS_TYPE", "java.lang.String", chassisType));
        resource.addParameter(new Parameter("CONNECTIONTYPE", "java.lang.String", "cli"));
        return resource;
    }

    private static void add(Resource resource, String name, String value) {
        resource.addParameter(new Parameter(name, "java.lang.String", value));
    }

    @Test
    public void poolHandsUsersOutAndResetsAnExhaustedOne() throws Exception {
        File scripts = tmp.newFile("scripts.xml");
        Files.write(scripts.toPath(), SCRIPTS.getBytes(StandardCharsets.UTF_8));
        int routerPort = Devices.freePort();
        // One maker per connection, in order. First, user-a at sequence 3 is below the minimum of
        // 10 and is reset. Then user-a at 99 logs in, and user-b at 99 serves the second session.
        ChainedReplyMaker router = new ChainedReplyMaker(new AssertiveReplyMaker[] {
            login("user-a", 3, null), login("user-a", 99, OTP_99), login("user-b", 99, OTP_99) });
        TelnetSimulator routerSimulator = Devices.simulator(router, routerPort);
        int tacacsPort = Devices.freePort();
        CodedReplyMaker tacacs = new CodedReplyMaker("login: ");
        tacacs.addRequest("user-a", "Password: ");
        tacacs.addRequest(PASS_PHRASE, "$ ");
        // The TACACS host's own login uses user-a and the pass phrase. keyinit then resets that
        // user's sequence.
        tacacs.addRequest("keyinit user-a", "keyinit user-a\r\nuser-a reset\r\n$ ");
        tacacs.addRequest("exit", "", false);
        TelnetSimulator tacacsSimulator = Devices.simulator(tacacs, tacacsPort);

        Resource pe = resource("PE", "skey-router", routerPort);
        // The TACACS server is found as a resource named by this value plus "Telnet": "tac1" gives
        // "tac1Telnet".
        add(pe, "TACACS_SERVER", "tac1");
        add(pe, "TACACS_SERVER_1_A", "tac1");
        add(pe, "TELNETUSERNAME_A", "user-a");
        add(pe, "TELNETPASSWORD_A", PASS_PHRASE);
        add(pe, "TELNETUSERNAME_B", "user-b");
        add(pe, "TELNETPASSWORD_B", PASS_PHRASE);
        Resource server = resource("tac1Telnet", "tacacs", tacacsPort);
        // 10 is the skey-minimum that the "exhausted" test compares against. Sequence 3 is below
        // it and triggers the reset; 99 is not.
        add(server, "KEY_COUNT_MINIMUM", "10");
        Parameter[] params = { new Parameter("FILE_ACTIVATION_SCRIPTS_FILE", "java.lang.String", scripts.getPath()) };
        FileActivation caller = SolutionsTelnetTest.caller(params, pe, server);
        // UserPool holds static state, so it is reset first so that handouts from earlier tests do
        // not carry over.
        UserPool.reset();

        // Two sessions with the same caller: the first takes user-a after the reset, the second
        // takes user-b.
        for (int session = 0; session < 2; session++) {
            SolutionsTelnet telnet = new SolutionsTelnet(pe, caller, params, (Debug) null);
            try {
                assertTrue(telnet.connectAndLogin().endsWith("$ "));
            } finally {
                telnet.disconnect();
            }
        }

        // Both simulators are stopped before their records are checked.
        routerSimulator.stop();
        tacacsSimulator.stop();
        router.firstException();
        router.checkFinished();
        tacacs.firstException();
        tacacs.checkFinished();
    }

    @Test
    public void serverWithoutTelnetResourceIsReported() throws Exception {
        // Nothing listens on this port. The resource lookup fails before any connection is tried.
        Resource pe = resource("PE", "solaris", Devices.freePort());
        add(pe, "TACACS_SERVER", "tac2");
        add(pe, "TELNETUSERNAME_A", "user-a");
        SolutionsTelnet telnet = new SolutionsTelnet(pe, SolutionsTelnetTest.caller(new Parameter[0], pe), new Parameter[0], (Debug) null);
        try {
            telnet.connectAndLogin();
            fail("logged in without the TACACS server's resource");
        } catch (SolutionsTelnetException ex) {
            // "tac2" plus "Telnet" gives the resource name that is looked for and not found.
            assertTrue(ex.getMessage(), ex.getMessage().contains("Unable to locate resource for TACACS Server \"tac2Telnet\""));
        }
    }
}
