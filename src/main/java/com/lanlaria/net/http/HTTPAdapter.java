package com.lanlaria.net.http;

import axiom.safe.objects.Resource;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * An HTTP client set up for a resource: the resource name is the URL whose scheme, host and port
 * the requests go to (the resource's server port when the URL has none), with the resource's
 * connect and response timeouts in milliseconds (0 = none).
 */
public class HTTPAdapter {

    private HttpClient httpClient;
    private String host;
    private int port;

    /**
     * @param resource the resource whose name is the target URL, e.g. http://host:8080/path
     * @throws HTTPAdapterException if the resource name is not an absolute URL
     */
    public HTTPAdapter(Resource resource) throws HTTPAdapterException {
        String url = resource.getResourceName();
        String scheme;
        try {
            // false: the URL text is taken as unescaped and escaped by URI.
            URI uri = new URI(url, false);
            scheme = uri.getScheme();
            host = uri.getHost();
            port = uri.getPort();
        } catch (URIException ex) {
            throw new HTTPAdapterException(1L, "Invalid URL \"" + url + "\" for resource " + resource.getName(), ex);
        }
        // A relative URL such as "/path" parses but has no scheme or host.
        if (scheme == null || host == null)
            throw new HTTPAdapterException(1L, "URL \"" + url + "\" of resource " + resource.getName()
                    + " should be of form http://host[:port]/path", null);
        // URI reports a URL without a port as -1; the resource's server port is used then, and a
        // negative port stays if that is unset too.
        if (port < 0)
            port = resource.getServerPort();

        httpClient = new HttpClient();
        // A port of -1 lets the scheme choose its default port.
        httpClient.getHostConfiguration().setHost(host, port, scheme);
        HttpConnectionManagerParams params = httpClient.getHttpConnectionManager().getParams();
        // The resource holds the timeouts as long milliseconds; the params take int.
        params.setConnectionTimeout((int) resource.getConnectTimeOut());
        params.setSoTimeout((int) resource.getResponseTimeOut());
    }

    /**
     * @return the client; its requests name only the path and query of the URL
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Answers the server's basic authentication challenges for the target host with these
     * credentials.
     *
     * @param realm the realm they are for, or <code>null</code> for any realm
     */
    public void setBasicUsernamePassword(String username, String password, String realm) {
        // A blank realm counts as any realm.
        if (realm != null && realm.trim().length() == 0)
            realm = null;
        // The credentials are answered only for the target host; with no known port they match any
        // port.
        httpClient.getState().setCredentials(new AuthScope(host, port < 0 ? AuthScope.ANY_PORT : port, realm),
                new UsernamePasswordCredentials(username, password));
    }
}
