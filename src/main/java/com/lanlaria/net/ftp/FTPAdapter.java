package com.lanlaria.net.ftp;

import axiom.safe.objects.Resource;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An FTP session with a resource: the resource name is the host, its server port the port (21
 * when unset), its "user" and "pass" parameters the login, its connect and response timeouts in
 * milliseconds (0 = none). The session connects and logs in on first use and stays open until
 * closed; transfers use passive mode.
 */
public class FTPAdapter {

    private Resource resource;
    private FTPClient ftpClient;

    public FTPAdapter(Resource resource) {
        this.resource = resource;
    }

    /**
     * @return the logged in client, connecting and logging in first if not yet done
     * @throws FTPAdapterException if the server refuses the connection or the login
     * @throws IOException if the connection fails
     */
    public FTPClient getFtpClient() throws FTPAdapterException, IOException {
        if (ftpClient != null)
            return ftpClient;
        FTPClient client = new FTPClient();
        // The resource holds the timeouts as long milliseconds; FTPClient takes int.
        client.setConnectTimeout((int) resource.getConnectTimeOut());
        client.setDefaultTimeout((int) resource.getResponseTimeOut());
        // A port of zero or less falls back to 21.
        int port = resource.getServerPort() > 0 ? resource.getServerPort() : FTPClient.DEFAULT_PORT;
        client.connect(resource.getResourceName(), port);
        // Once connect has succeeded, any failure disconnects before rethrowing so that no
        // half-set-up socket is left open; ftpClient stays null and the next call starts over.
        try {
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
                throw new FTPAdapterException(1L, "FTP server " + resource.getResourceName() + ":" + port
                        + " refused connection: " + client.getReplyString(), null);
            String user = parameter("user");
            if (!client.login(user, parameter("pass")))
                throw new FTPAdapterException(2L, "FTP login to " + resource.getResourceName() + " as " + user
                        + " failed: " + client.getReplyString(), null);
            client.enterLocalPassiveMode();
        } catch (FTPAdapterException | IOException ex) {
            client.disconnect();
            throw ex;
        }
        // Stored only after the login and passive mode have succeeded, so a stored client is
        // always logged in.
        ftpClient = client;
        return ftpClient;
    }

    /**
     * Lists a directory with the files' sizes and modification times.
     *
     * @param dir the directory, or <code>null</code> for the current one
     */
    public FTPFile[] listFiles(String dir) throws FTPAdapterException, IOException {
        // A blank directory name is passed as null, which lists the current directory.
        return getFtpClient().listFiles(dir != null && dir.trim().length() > 0 ? dir : null);
    }

    /**
     * Logs out and disconnects; a later use connects again.
     */
    public void close() throws IOException {
        if (ftpClient == null)
            return;
        try {
            if (ftpClient.isConnected())
                ftpClient.logout();
        } finally {
            // The field is cleared before disconnecting so that a failing disconnect still leaves
            // the adapter able to connect again.
            FTPClient client = ftpClient;
            ftpClient = null;
            client.disconnect();
        }
    }

    private String parameter(String name) {
        for (int i = 0; i < resource.getParameters().size(); i++) {
            if (name.equals(resource.getParameters().get(i).getName()))
                return String.valueOf(resource.getParameters().get(i).getData());
        }
        return null;
    }
}
