/*
 * Stand-in for the service-activation host's resource (the host, "SAFE", can't be had here): a
 * logical name ("DATABASE", "PE", "JMS"), its target (host, URL or JNDI URL), port, timeouts and
 * retries, and its own parameters. Called members only.
 */
package axiom.safe.objects;

import java.util.Vector;

public class Resource {

    private String name;
    private String resourceName;
    private int serverPort = -1;
    private long connectTimeOut;
    private long responseTimeOut;
    private int numberConnectRetries;
    private int numberOfRetries;
    private Vector<Parameter> parameters = new Vector<Parameter>();

    public Resource() {
    }

    public Resource(String resourceName, int serverPort) {
        this.resourceName = resourceName;
        this.serverPort = serverPort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public long getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(long connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public long getResponseTimeOut() {
        return responseTimeOut;
    }

    public void setResponseTimeOut(long responseTimeOut) {
        this.responseTimeOut = responseTimeOut;
    }

    public int getNumberConnectRetries() {
        return numberConnectRetries;
    }

    public void setNumberConnectRetries(int numberConnectRetries) {
        this.numberConnectRetries = numberConnectRetries;
    }

    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    public void setNumberOfRetries(int numberOfRetries) {
        this.numberOfRetries = numberOfRetries;
    }

    public Vector<Parameter> getParameters() {
        return parameters;
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    public String toString() {
        return name + " -> " + resourceName + ":" + serverPort + " " + parameters;
    }
}
