package com.lanlaria.solution.common.xsl;

import static com.lanlaria.solution.common.xsl.Stylesheets.failure;
import static com.lanlaria.solution.common.xsl.Stylesheets.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ftp namespace against an FTP server on 127.0.0.1.
 */
public class XalanFtpExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private File home;
    private String ftpResource;
    private Stylesheets stylesheets;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("home");
        server = startFtpServer(home);
        // The resource targets the server's actual port, with the user created by startFtpServer.
        ftpResource = resource("FTP", "127.0.0.1", "SERVER_PORT", String.valueOf(port(server)),
            "FTPUSERNAME", "fred", "FTPPASSWORD", "secret");
        // Stylesheets go in their own folder, outside the FTP home, so the count of home's entries
        // stays exact.
        stylesheets = new Stylesheets(tmp.newFolder("xsl"));
    }

    @After
    public void stopServer() {
        // Stopped after each test, so every test gets a new server on a new port and home.
        server.stop();
    }

    /**
     * Starts an FTP server on a free port of 127.0.0.1 with the user fred (password secret).
     */
    static FtpServer startFtpServer(File home) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 takes a free port. port() reads back the one actually bound.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("fred");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // Write permission allows put, mkdir and delete for fred.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    static int port(FtpServer server) {
        // The listener is looked up by the name given to addListener in startFtpServer.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @Test
    public void putsGetsListsDeletesAndSendsCommands() throws Exception {
        String out = stylesheets.run(ftpResource,
            "<ftp:connect resource=\"FTP\"/>"
            + "<put><ftp:put resource=\"FTP\" file=\"a.txt\">hello ftp</ftp:put></put>"
            + "<get><ftp:get resource=\"FTP\" file=\"a.txt\"/></get>"
            + "<mkdir><ftp:command resource=\"FTP\" command=\"mkdir\">sub</ftp:command></mkdir>"
            + "<ftp:dir resource=\"FTP\" time-format=\"yyyy\"/>"
            + "<delete><ftp:delete resource=\"FTP\" file=\"a.txt\"/></delete>"
            + "<ftp:disconnect resource=\"FTP\"/>");

        // With time-format yyyy, the modified time is rendered as the year alone, so files made
        // now carry this year.
        String year = String.valueOf(java.time.Year.now().getValue());
        assertTrue(out, out.contains("<put>hello ftp</put><get>hello ftp</get><mkdir>true</mkdir><files>"));
        // The size of 9 is the byte length of "hello ftp".
        assertTrue(out, out.contains("<file dir=\"N\" modified=\"" + year + "\" size=\"9\">a.txt</file>"));
        // The directory made by the mkdir command is listed with dir Y and size 0.
        assertTrue(out, out.contains("<file dir=\"Y\" modified=\"" + year + "\" size=\"0\">sub</file>"));
        assertTrue(out, out.contains("<delete>true</delete>"));
        assertFalse(new File(home, "a.txt").exists());
        assertTrue(new File(home, "sub").isDirectory());
    }

    @Test
    public void refusedRequestsFailOrAnswerFalse() throws Exception {
        String out = stylesheets.run(ftpResource,
            "<delete><ftp:delete resource=\"FTP\" file=\"none.txt\"/></delete>"
            + "<rmdir><ftp:command resource=\"FTP\" command=\"rmdir\" return-type=\"integer\">none</ftp:command></rmdir>");
        // A delete of a missing file answers false. With return-type integer, a refused rmdir
        // answers the reply code 550 instead of failing.
        assertTrue(out, out.contains("<delete>false</delete><rmdir>550</rmdir>"));

        // Each case holds the function resources, the template body, and text expected somewhere
        // in the failure chain. The wrong password comes from replacing its value in the resource.
        String[][] cases = {
            { ftpResource, "<ftp:get resource=\"FTP\" file=\"none.txt\"/>", "FTP get failed - none.txt: 550" },
            { ftpResource, "<ftp:command resource=\"FTP\" command=\"rmdir\">none</ftp:command>", "<ftp:command> failed - 550" },
            { ftpResource.replace("secret", "wrong"), "<ftp:connect resource=\"FTP\"/>", "FTP login to 127.0.0.1 as fred failed: 530" },
        };
        for (String[] c : cases) {
            try {
                stylesheets.run(c[0], c[1]);
                fail(c[1]);
            } catch (SafeException ex) {
                assertTrue(failure(ex), failure(ex).contains(c[2]));
            }
        }
    }

    @Test
    public void anUnknownFileTypeIsRefused() throws Exception {
        // The file exists, so the refusal can only come from the type attribute.
        Files.write(new File(home, "a.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        try {
            stylesheets.run(ftpResource, "<ftp:get resource=\"FTP\" file=\"a.txt\" type=\"zip\"/>");
            fail();
        } catch (SafeException ex) {
            assertTrue(failure(ex), failure(ex).contains(
                "<ftp:get type=\"zip\"> - invalid file type.  Valid values = BINARY, ASCII, EBCDIC, LOCAL"));
        }
        // Home still holds only a.txt after the refused get.
        assertEquals(1, home.list().length);
    }
}
