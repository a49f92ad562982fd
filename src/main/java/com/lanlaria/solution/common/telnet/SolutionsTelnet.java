package com.lanlaria.solution.common.telnet;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.net.telnet.Telnet;
import com.lanlaria.net.telnet.TelnetException;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.scripts.Action;
import com.lanlaria.solution.common.telnet.scripts.Script;
import com.lanlaria.solution.common.telnet.scripts.ScriptSet;
import com.lanlaria.solution.common.testing.telnet.ReplyMaker;
import com.lanlaria.solution.functions.ResetTacacsUser;
import com.lanlaria.solution.functions.SolutionsFunction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class SolutionsTelnet {

  public static final String WARNINGS_FILE = "FileActivationWarnings.txt";

  /**
   * Resource parameter to indicate the device chassis type.
   */
  public static final String CHASSIS_TYPE = "CHASSIS_TYPE";
  /**
   * Resource parameter to indicate the connection type.
   */
  public static final String CONNECTIONTYPE = "CONNECTIONTYPE";
  /**
   * Value for parameter CONNECTIONTYPE on resources to indicate that this copy
   *  operation should use the Telnet Protocol Adapater Command Line Interface
   */
  public static final String CLI_CONNECTIONTYPE = "cli";
  /**
   * Resource parameter to indicate that the prepare phase should be skipped.
   * The prepare phase is also skipped if CHASSIS_TYPE or CONNECTIONTYPE is
   *  missing on the resource.
   */
  public static final String BYPASS_PREPARE = "BYPASS_PREPARE";
  /**
   * The username and password for the named tacacs server, as specified in the
   *  TACACS_SERVER_NAME, TELNETUSERNAME_NAME, TELNETPASSWORD_NAME and
   *  TELNETENABLEPASSWORD_NAME parameters, will be used as the login credentials
   *  on the target resource.
   */
  public static final String TACACS_SERVER = "TACACS_SERVER";
  /**
   * If set to 'true' or 'yes', explicitly enable wrap detection, otherwise
   *  explicitly disable wrap detection.  If not set, wrap detection is done
   *  for CLI connections only.
   */
  public static final String WRAP_DETECTION = "WRAP_DETECTION";
  /**
   * Enable generaion of a session log containing all data received from the
   *  telnet session during script execution.  The name of the log file is
   *  derived from the name of the <code>SESSION_LOGGING</code> parameter
   *  specified together with the date and time of execution and the call ID.
   */
  public static final String SESSION_LOGGING = "SESSION_LOGGING";

  public static final String LOGIN_SCRIPT = "login";
  public static final String COMMANDS_SCRIPT = "commands";

  //Expected response strings which do not generate error conditions
  protected static final String[] RESPONSES ={"login:", "username:",
      "Username :", "password:", "Kennwort:", "#", "%", ">", "card",
      "Telnet password:",  "Press RETURN"};

  //password responses
  protected static final String[] passwordResponses ={"password:","Kennwort:"};

  //enable responses
  protected static final String[] enResponses ={":", "#"};

  //junoscript strings
  protected static final String junosI = "junoscript interactive";
  protected static final String pi = "<?xml version=\"1.0\" "+
                               "encoding=\"us-ascii\"?>\n";
  protected static final String junos = "<junoscript version=\"1.0\">\n";

  /**
   * Login form for SSL juniper
   */
  protected static final MessageFormat login =
    new MessageFormat("<rpc><request-login><username>{0}</username>"+
      "<challenge-response>{1}</challenge-response></request-login></rpc>\n");

  /**
   * SimpleDateFormat is not thread-safe, and this instance is static and shared by all adapters.
   */
  private static final SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

  // telnet instance used in Protocol Adapter
  protected Telnet telnet=null;

  /**
   * Timeout for response in milliseconds, default is 2 minutes
   */
  protected long timeout = 120 * 1000; //2 mins

  /** Sets case sensitive define default
   * relates to scripts. If a string from a script matches the
   * string read from a device then.Depending on this flag
   * case issues may arise
   */
  protected boolean caseSensitive = false;

  /**
   * Resource associated with the Telnet Protocol Adapter.
   */
  private Resource resource = null;

  /** if an association is refreshed and this is for a new resource then
   * we set this to the next resource.
   * Then we can allow the refresh association to pass in the new resource.
   */
  private Resource nextResource = null;

  /**
   * Function that created this instance of the protocol adapter.
   */
  private UserFunctionTemplate callingFunction;
  private Parameter[] functionParameters;

  private String crlf = String.valueOf( '\r' )+String.valueOf( '\n' );

  private String hostName;

  /**
   * Value of the CONNECTIONTYPE parameter on the resource.
   * @see getConnectionType()
   */
  private String connectionType;

  /**
   * Value of the CONNECTION_METHOD parameter on the resource.
   * @see getConnectionMethod()
   */
  private String connectionMethod;

  /**
   * Value of the CHASSIS_TYPE parameter on the resource.
   * @see getChassisType()
   */
  private String chassisType;

  /**
   * True once we have cached the value of the CHASSIS_TYPE parameter on the
   *  resource.
   * @see getChassisType()
   */
  private boolean knowChassisType = false;


  private String[] warnings = null;

  /**
   * Listeners notified of the data sent and received during the telnet session.
   */
  private List<TelnetListener> listeners = null;
  /**
   * The telnet test case writer in use for this session.  This is captured
   *  here so that it can be deregistered at the end of the telnet session.
   */
  private TelnetTestCaseWriter testCaseWriter = null;

  /**
   * The implementation of ReplyMaker used during test replay sessions.
   */
  private ReplyMaker replyMaker = null;
  private Iterator<String> responseIterator;

  /**
   * The script set used by this telnet adapter.  The scripts used are defined
   *  in an xml file identified by <code>scriptDefinitionsFile</code>.
   */
  private ScriptSet scriptSet = null;

  /**
   * The name of the xml file identifying the scripts to be used by this telnet
   *  adapter.
   * This may be changed by the function parameter named
   *  <code>FILE_ACTIVATION_SCRIPTS_FILE</code>.
   */
  private String scriptDefinitionsFile = "FileActivationScripts.xml";

  /**
   * The last request string sent
   */
  private String request=null;
  private String response = "";
  private String responseIdentifier = null;

  /**
   * Script properties
   */
  private Properties scriptProperties = new Properties();


  /**
   * Enable or disable debug output in the log file for data sent during this
   *  telnet session.
   * By default this is enabled however subclasses may disable this to avoid
   *  filling the debug log files with crud.
   */
  private boolean debugSendsEnabled = true;


  private Debug db;


  /**
   * True If we have performed a connect but not yet disconnected.
   */
  private boolean connected = false;

  /**
   * Last telnet stack executed.
   */
  private TelnetStack currentStack = null;
  private Boolean wrapDetection = null;

  /**
   * Not used by this class.
   */
  private Script script;
  /**
   * Not used by this class.
   */
  private Action nextAction;
  /**
   * Not used by this class.
   */
  private Script nextScript;


/**
 * Creates a SolutionsTelnet with the specified resource.
 * @param resource Resource object used by the Telnet Protocol Adapter
 * @throws SafeException
 */
  @Deprecated
  public SolutionsTelnet(Resource resource) throws SafeException {
    // -1 leaves the debug level to DebugFactory. No calling function means no session log, no host
    // key listener and no TACACS reset.
    this(resource, -1);
  }


  /**
   * Creates a SolutionsTelnet with the specified resource and
   *  debug level.
   * @deprecated Use <code>SolutionsTelnet(Resource,UserFunctionTemplate,Parameter[],Debug)</code>
   *  or <code>SolutionsTelnet(Resource,UserFunctionTemplate,Parameter[],int)</code> instead.
   * @param resource Resource object used by the Telnet Protocol Adapter
   * @throws SafeException
   */
  @Deprecated
  public SolutionsTelnet(Resource resource, int debugLevel) throws SafeException {
    this.resource = resource;

    init(resource, null, debugLevel);
  }


  /**
   * Creates a SolutionsTelnet with the specified resource.
   * @deprecated Use <code>SolutionsTelnet(Resource,UserFunctionTemplate,Parameter[],Debug)</code>.
   * @param resource Resource object used by the Telnet Protocol Adapter
   * @param callingFunction the function creating <code>SolutionsTelnet</code>
   * @param functionParameters the user function parameters
   * @param debugLevel (optional)Debug level used for debug factory.
   */
  @Deprecated
  public SolutionsTelnet
    (Resource resource, UserFunctionTemplate callingFunction, Parameter[] functionParameters,
    int debugLevel) throws SafeException {

    this.resource = resource;
    this.callingFunction = callingFunction;
    this.functionParameters = functionParameters;

    init(resource, null, debugLevel);
  }


  /**
   * Creates a SolutionsTelnet with the specified resource.
   * @param resource Resource object used by the Telnet Protocol Adapter
   * @param callingFunction the function creating <code>SolutionsTelnet</code>
   * @param functionParameters the user function parameters
   * @param parentDebug parent debug instance, may be null
   */
  public SolutionsTelnet
    (Resource resource, UserFunctionTemplate callingFunction,
      Parameter[] functionParameters, Debug parentDebug) throws SafeException {

    this.resource = resource;
    this.callingFunction = callingFunction;
    this.functionParameters = functionParameters;

    init(resource, parentDebug, -1);
  }


  private void init(Resource resource, Debug parentDebug, int debugLevel) throws SafeException {
    /*
     * We need to listen for activation of new SSH Host Key objects so that
     *  we can make the new key available for the next SSH connection.  We do
     *  this by registering a listener with the active function instance using
     *  the static method SSHHostKeyUpload.addKnownHostsListener.
     */
    if (callingFunction != null) {
      // This registers for new SSH host keys only when there is a calling function to attach the
      // listener to.
      SSHHostKeyUpload.addKnownHostsListener(callingFunction, functionParameters, resource);
    }

    //create the debug instance
    db = DebugFactory.getDebug(parentDebug, getClass(), debugLevel);

    if (functionParameters != null) {
      String sessionLogging = (String) CallUtils.getParameter(functionParameters, SESSION_LOGGING, null);
      if ((sessionLogging != null) && (sessionLogging.trim().length() > 0)) {
        String timeString = dateFormat.format(new Date(System.currentTimeMillis()));
        // The log file name is built from the parameter value, the call ID and the time. For
        // example, "sess" gives "sess-42-2024-01-31-13-05-09.txt". A non-blank SESSION_LOGGING
        // therefore requires a calling function, or callingFunction.getCallID() throws a
        // NullPointerException.
        String sessionLogFile = sessionLogging + "-" + callingFunction.getCallID() + "-" + timeString + ".txt";
        TelnetSessionLogger sessionLogger = null;
        try {
          sessionLogger = new TelnetSessionLogger(sessionLogFile);
        } catch (java.io.IOException ex) {
          throw new SafeException(1L, "Failed to create session logging file \"" + sessionLogFile + "\" - " + ex, ex);
        }
        db.out("Creating session log file: " + sessionLogger.getFileName(), 2);
        addListener(sessionLogger);
      }
      /*
       * If the object defines the name of the file containing the file
       *  activation scripts, capture this.
       */
      scriptDefinitionsFile = (String) CallUtils.getParameter(functionParameters, "FILE_ACTIVATION_SCRIPTS_FILE", scriptDefinitionsFile);
    }

    //set the timeout
    if (resource.getResponseTimeOut() > 0) {
      setTimeout(resource.getResponseTimeOut());
    }

    /*
     * If no server port is set then set the port number based on the
     *  connection method.
     */
    int serverPort = CallUtils.getIntResourceParameter(resource, "SERVER_PORT", -1);
    // An explicit SERVER_PORT parameter always wins. Otherwise only an unset port (0) or the
    // telnet default (23) is replaced, by 22 for SSH, 3220 for SSL, and 23 for any other non-blank
    // method. getConnectionMethod() defaults to "PLAIN", so a missing CONNECTION_METHOD still maps
    // to 23.
    if (serverPort != -1) {
      resource.setServerPort(serverPort);
    }
    else {
      if (((resource.getServerPort() == 0) || (resource.getServerPort() == 23))
              && (getConnectionMethod() != null) && (getConnectionMethod().trim().length() > 0)) {
        if ("SSH".equalsIgnoreCase(getConnectionMethod())) {
          resource.setServerPort(22);
        }
        else if ("SSL".equalsIgnoreCase(getConnectionMethod())) {
          resource.setServerPort(3220);
        }
        else {
          resource.setServerPort(23);
        }
      }
    }

    /*
     * Set the default cr and lf characters.
     */
    setScriptProperty("cr", "\r");
    setScriptProperty("lf", "\n");
    if (callingFunction != null) {
      setScriptProperty("call-id", String.valueOf(callingFunction.getCallID()));
    }
    else {
      setScriptProperty("call-id", "(no calling function)");
    }

    // SSH_DEBUG is written back onto the resource with "N" as its default, so the parameter always
    // exists before the Telnet adapter is created.
    CallUtils.setResourceParameter(resource, "SSH_DEBUG", String.class.getName(), CallUtils.getResourceParameter(resource, "SSH_DEBUG","N"));

    /*
     * The function may bypass the prepare phase.
     * If either CHASSIS_TYPE or CONNECTIONTYPE is missing then the prepare
     *  phase is skipped as well.
     */
    boolean bypassPrepareResource = CallUtils.getYesNoResourceParameter(resource, BYPASS_PREPARE, false);
    String connType = (String) CallUtils.getResourceParameter(resource, CONNECTIONTYPE, null);
    // The prepare phase needs both CONNECTIONTYPE and CHASSIS_TYPE. A blank or missing value for
    // either forces the bypass even when BYPASS_PREPARE is false.
    if ((connType == null) || (connType.trim().length() == 0)) {
      bypassPrepareResource = true;
    }
    String tempChassisType = (String) CallUtils.getResourceParameter(resource, CHASSIS_TYPE, null);
    if ((tempChassisType == null) || (tempChassisType.trim().length() == 0)) {
      bypassPrepareResource = true;
    }
    if (bypassPrepareResource == false) {
      /*
       * Initialize the telnet script set and run the "prepare" script.
       */
      try {
        // The prepare script may set parameters on the resource, including WRAP_DETECTION, which
        // is read immediately after.
        getScriptSet().prepareResource(resource, this, getScriptProperties());
      } catch (IOException ex) {
        throw new SafeException(1L, "Failed to initialize telnet scripts - " + ex, ex);
      }
      /*
       * Once the scripts have run, the resource should know whether to run wrap
       *  detection in SSH CLI mode.
       */
      Object wrapDetectionVal = CallUtils.getResourceParameter(resource, WRAP_DETECTION, null);
      // WRAP_DETECTION is honoured only when the prepare phase ran. Otherwise wrapDetection stays
      // null and is settled on first use by runScript() or internalRead().
      if (wrapDetectionVal != null) {
        wrapDetection = new Boolean(CallUtils.isTrue(wrapDetectionVal));
      }
    }

    try {
      // The Telnet adapter is created last, after the port and SSH_DEBUG have been written to the
      // resource, so that it sees the final values.
      telnet = new Telnet(resource, parentDebug);
    } catch (NoSuchMethodError ex) {
      throw new SafeException(1L, "NoSuchMethodException in Telnet Protocol Adapter - ensure correct version is installed.\n" +
              " - check the Troubleshooting section in the Faststream Framework Install Guide for more information.\n" + ex, ex);
    }
  }


  /**
   * @return The resource associated with this telnet protocol adapter.
   */
  public Resource getResource() {
    return resource;
  }


  /**
   * Set the resource to be used from this point onwards.
   * This also clears the cached chassis type, connection method and
   *  connection type.
   * @param resource
   */
  public void setResource(Resource resource) {
    // The cached chassis type, connection method and connection type are reset so that they are
    // reread from the new resource.
    this.resource = resource;

    knowChassisType = false;
    connectionMethod = null;
    connectionType = null;
  }


  public Resource getNextResource() {
    return nextResource;
  }


  public void setNextResource(Resource nextResource) {
    this.nextResource = nextResource;
  }


  public Script getScript() {
    return script;
  }


  public void setScript(Script script) {
    this.script = script;
  }


  public Action getNextAction() {
    return nextAction;
  }


  public void setNextAction(Action nextAction) {
    this.nextAction = nextAction;
  }


  public Script getNextScript() {
    return nextScript;
  }


  public void setNextScript(Script nextScript) {
    this.nextScript = nextScript;
  }


  /**
   * Get the last command string sent to the device.
   * @return
   */
  public String getRequest(){
      return request;
  }


  /**
   * Returns the last  response string received from the device.
   * @return
   */
  public String getResponse(){
      return response;
  }


  /**
   * Returns the last response identifier selected by
   * <code>readResponse()</code> or <code>continueResponse()</code>.
   */
  public String getResponseIdentifier() {
    return responseIdentifier;
  }


  /**
   * set the telnet read timeout
   * @param timeout long Milliseconds before timing out telnet read operation
   */
  public void setTimeout(long timeout) {

    db.out("Response timeout set to "+timeout, 5);

    // readData takes an int, and the timeout is cast to int when reading. Values above
    // Integer.MAX_VALUE are rejected here rather than wrapped.
    if (timeout > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Response timeout value illegal: \""
                                         + timeout + "\".  Telnet protocol "
                                         + "adapter supports maximum value of "
                                         + Integer.MAX_VALUE);
    }

    this.timeout = timeout;
  }


  /**
   * get the telnet read timeout
   * @return the current telnet read timeout
   */
  public long getTimeout() {
    return timeout;
  }


  /**
   * set the telnet response string case sensitivity flag
   * @param caseSensitive True if sensitive false if not sensitive
   */
  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }


  /**
   * get the case sensitivity flag for the string comparisons
   * @return True if comparisons are case sensitive
   */
  public boolean isCaseSensitive() {
    return caseSensitive;
  }


  /**
   * get host name
   * @return String
   */
  public String getHostName() {
    // The host name is cached on first lookup. A later change to the "hostname" script property is
    // not seen, but the login() methods overwrite it directly.
    if (hostName == null) {
      hostName = getScriptProperties().getProperty("hostname");
    }

    return hostName;
  }


  /**
   * Get the function parameters
   */
  public Parameter[] getFunctionParameters() {
    return functionParameters;
  }


  public void addListener(TelnetListener listener) {
    // The list is created lazily. Adding the same listener twice has no effect.
    if (listeners == null) {
      listeners = new ArrayList<TelnetListener>(2);
    }

    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }


  public void removeListener(TelnetListener listener) {
    // Calling this before any listener was added throws NullPointerException, because the list is
    // still null.
    listeners.remove(listener);
  }


  public void setReplyMaker(ReplyMaker replyMaker) {
    this.replyMaker = replyMaker;
  }


  /**
   * Get the ConnectionType of the device
   * @return String
   */
  public String getConnectionType() {
    if (connectionType == null) {
      connectionType = getConnectionType(resource);
    }
    return connectionType;
  }


  /**
   * Get the connection type from the specified resource.
   * Does not cache the value in the member connectionType - this method can be used to retrieve multiple distinct values.
   * @param res
   */
  public String getConnectionType(Resource res) {
    String result = (String)CallUtils.getResourceParameter(res, CONNECTIONTYPE, null);
    if ((result == null) || (result.trim().length() == 0)) {
      throw new IllegalArgumentException("Parameter " + CONNECTIONTYPE + " not found on resource " + res.getName());
    }
    return result;
  }


  /**
   * Get the connection method of the device
   * @return String
   */
  public String getConnectionMethod() {
    // The connection method defaults to "PLAIN" and is cached until setResource().
    if (connectionMethod == null) {
      connectionMethod = (String) CallUtils.getResourceParameter(resource, "CONNECTION_METHOD", "PLAIN");
    }
    return connectionMethod;
  }


  /**
   * Get the chassis type of the device
   * @return String
   */
  public String getChassisType() {
    // A separate flag is needed because the getter throws rather than caching null. A missing
    // CHASSIS_TYPE therefore throws on every call.
    if (knowChassisType == false) {
      chassisType = getChassisType(resource);
      knowChassisType = true;
    }
    return chassisType;
  }


  /**
   * Get the chassis type from the specified resource.
   * Does not cache the value in the member chassisType - this method can be used to retrieve multiple distinct values.
   * @param res
   * @return String
   */
  public String getChassisType(Resource res) {
    String result =(String)CallUtils.getResourceParameter(res, CHASSIS_TYPE, null);
    if ((result == null) || (result.trim().length() == 0)) {
      throw new IllegalArgumentException("Parameter " + CHASSIS_TYPE + " not found on resource " + res.getName());
    }
    return result;
  }

  /**
   * Get the file pathname containing the definitions of the telnet scripts to
   *  be used for this telnet adapter.
   */
  public String getScriptDefinitionsFile() {
    return scriptDefinitionsFile;
  }

  /**
   * Set the file pathname containing the definitions of the telnet scripts to
   *  be used for this telnet adapter.
   */
  public void setScriptDefinitionsFile(String scriptDefinitionsFile) {
    this.scriptDefinitionsFile = scriptDefinitionsFile;
  }

  Properties getScriptProperties() {
    return scriptProperties;
  }

  public String getScriptProperty(String name) {
    return getScriptProperties().getProperty(name);
  }

  public void setScriptProperty(String name, String value) {
    setScriptProperty(name, value, 5);
  }

  public void setScriptProperty(String name, String value, int debugLevel) {
    // A negative level skips the debug line entirely, so values can be stored without being
    // logged.
    if (debugLevel >= 0) {
      db.out("Setting script property \"" + name + "\" to \"" + DebugFactory.truncate(value) + "\"", debugLevel);
    }
    getScriptProperties().put(name, value);
  }

  /**
   * Existing properties are discarded, including the cr, lf and call-id defaults set in init().
   */
  void replaceScriptProperties(Map<String, String> replacementProperties) {
    scriptProperties.clear();
    Iterator<String> iter = replacementProperties.keySet().iterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      scriptProperties.put(key, replacementProperties.get(key));
    }
  }


  public TelnetStack getCurrentStack() {
    return currentStack;
  }

  public void setCurrentStack(TelnetStack currentStack) {
    this.currentStack = currentStack;
  }


  public boolean debugSendsEnabled() {
    return debugSendsEnabled;
  }

  public void setDebugSendsEnabled(boolean debugSendsEnabled) {
    this.debugSendsEnabled = debugSendsEnabled;
    // The telnet adapter must already exist, which holds once a constructor has returned.
    telnet.setDebugSendsEnabled(debugSendsEnabled);
  }


  /*******************************************************************************
   * This function gets a resource from the function template for a given resource
   *  name.  If not found it throws an exception
   * @param resourceName String name of the resource to retrieve.
   * @return the solutions resource
   * @throws SafeException
   ******************************************************************************/
  public Resource getResourceByName (String resourceName)
          throws SafeException{
    boolean found = false;
    int i =0;

    Resource res = null;
    try{
      while (!found){
        // The only exit from this loop is a case-insensitive name match or a ResourceException
        // from getResource(). The ResourceException is reported as "Unable to find resource".
        res = callingFunction.getResource(i);
        String name  = res.getName();
        if(name.toUpperCase().equals(resourceName.toUpperCase())) {
            break;
        }
        i++;
      }
      if (res==null) {
          throw new IllegalStateException("Missing resource");
      } else {
          // A found resource is normalised through prepareResource(). That trims every string
          // parameter on the shared resource object, and it may rename it from TARGET.
          return prepareResource(res);
      }
    } catch (ResourceException ex){
      throw new SafeException(444L,
                              "Unable to find resource: "+resourceName, ex);
    }
  }


  /**
   * Return the value of a parameter on the specified resource.
   *  If the parameter does not exist or is null then return the specified
   *  default value.
   */
  private static Object getParameter(Resource res, String name,
                                     Object defaultValue) {
    return CallUtils.getResourceParameter(res, name, defaultValue);
  }


  /**
   * Return the value of a parameter on the specified resource.
   *  If the parameter does not exist then an IllegalArgumentException is thrown.
   */
  private static Object getParameter(Resource res, String name) {
    return CallUtils.getResourceParameter(res, name);
  }


  /**
   * Update or add a parameter on the specified resource.
   */
  private static void setParameter(Resource res, String name, String type, Object data) {
    CallUtils.setResourceParameter(res, name, type, data);
  }


  /**
   * Set other resource defaults and trim spaces on data.
   * @param res The resource to be prepared.
   * @throws SafeException
   */
  public static Resource prepareResource(Resource res) throws SafeException {


    /*
     * If the resource defines parameter TARGET then set the resource name to the
     *  value of this parameter.
     */
    try {
      // The single-argument lookup throws IllegalArgumentException when TARGET is absent. That
      // case is caught and ignored, and the name is left unchanged.
      String resourceName = (String) CallUtils.getResourceParameter(res, "TARGET");
      if ((resourceName != null) && (resourceName.trim().length() > 0)) {
        res.setResourceName(resourceName);
      }
    } catch (IllegalArgumentException ex) {
    }


    /*
     * Trim spaces on string parameter values.
     */
    Vector<Parameter> params = res.getParameters();
    if (params != null) {
        Iterator<Parameter> iter = params.iterator();
        while (iter.hasNext() ) {
            Parameter p = iter.next();
            // Only String values are trimmed, and they are trimmed in place on the resource's own
            // parameters.
            if (p.getData() instanceof String) {
                p.setData(((String)(p.getData())).trim());
            }
        }
    }

    return res;
  }

////////////////interface/////////////////////////////////////////////////////


  /**
   * Connect and login in to the telnet device.  This is a singleton login
   * that returns after one attempt.  Note: This method provides a minimum level
   * of functionality.
   * This method should be used when performing a quick connnect on multiple devices.
   * Use connectAndLogin(String,String) and connectAndLogin(String,String,String)
   * for more more
   * full functionality.
   * @param username String
   * @param password String
   * @param enablePwd String
   * @return String The response from the login sequence.
   * @throws SolutionsTelnetException
   * @deprecated Check resource parameters are defined and use
   *  <code>connectAndLogin()</code> instead.
   */
  @Deprecated
  public String connectAndLogin(String username,
                                String password, String enablePwd) throws SolutionsTelnetException {

    String connectResponse;
    //connect to the telnet device
    connectResponse = connect();
    output("after connect response = "+connectResponse);
    //do login
    return login(username, password, enablePwd, connectResponse);
  }


  /**
   * Connect and login in to the telnet device.  This is a singleton login
   * that returns after one attempt with out setting an enable mode and the
   * terminal settings.  Normally use connectAndLogin(String,String,String)
   * for more functionality.
   * This method should be used when performing a quick connnect on multiple devices.
   * @param username String
   * @param password String
   * @return The response from the login sequence.
   * @throws SolutionsTelnetException
   * @deprecated Check resource parameters are defined and use
   *  <code>connectAndLogin()</code> instead.
   */
  @Deprecated
  public String connectAndLogin(String username, String password) throws SolutionsTelnetException {

    String connectResponse;
    //connect to the telnet device
    connectResponse = connect();
    output("after connect response = "+connectResponse);
    //do login
    return login(username, password, connectResponse);
  }


  /**
   * Connect and login in to the telnet device.
   * Use ths method if the login is done with TACACS authentication, a different
   *  username and/or password is needed for each login attempt, or the script
   *  run during login depends on previous activity on the target resource.
   * Fetch all necessary login parameters from the resource:
   *  - TACACS_SERVER
   *  - TELNETUSERNAME
   *  - TELNETPASSWORD
   *  - TELNETENABLEPASSWORD
   *  - NUMBER_CONNECT_RETRIES
   *  and connect and login to the telnet device using these settings.  If
   *  the TACACS_SERVER parameter is defined then connection will be attempted
   *  using an available user selected from the TACACS server specified.
   * @throws SolutionsTelnetException if an error occurs during the login.
   * @throws IOException if some other IO problem occurred
   */
  public String connectAndLogin() throws SolutionsTelnetException, IOException {

    ConnectionRestartException cre = null;

    /**
     * How many times to retry to connect and login before failing.
     */
    int connectRetries = resource.getNumberConnectRetries();
    // A negative retry count is clamped so that there is still exactly one attempt.
    if (connectRetries < 0) {
      connectRetries = 0;
    }

    String tacacsServer = (String) getParameter(getResource(), "TACACS_SERVER", null);
    /**
     * The name of the user parameter allocated from the TACACS user pool.
     * Its suffix is appended to the base names of the other parameters
     *  required to log in to the device.
     */
    String userNo = null;
    String userSuffix = null;
    String tacacsUser = null;
    String tacacsResourceName = null;
    Resource tacacsResource = null;


    try {

      if ((tacacsServer != null) && (tacacsServer.trim().length() > 0)) {
        String prefix = "TELNETUSERNAME";
        userNo = UserPool.allocateUser(tacacsServer, getResource(), prefix);
        db.out("Allocated user from pool for TACACS: "+ userNo, 3);
        //build up the name of the resource from the user number
        userSuffix = userNo.substring(prefix.length());
        /*
         * Set up the parameter values for the login.
         * Set the skey minimum script property accordingly.
         */
        tacacsUser = (String) getParameter(getResource(), userNo);
        // The allocated credentials overwrite TELNETUSERNAME, TELNETPASSWORD and
        // TELNETENABLEPASSWORD on the resource itself. The login script therefore reads them from
        // the usual parameter names.
        setParameter(getResource(), "TELNETUSERNAME", String.class.getName(),
                     tacacsUser);
        setParameter(getResource(), "TELNETPASSWORD", String.class.getName(),
                     getParameter(getResource(), "TELNETPASSWORD"+userSuffix, null));
        setParameter(getResource(), "TELNETENABLEPASSWORD", String.class.getName(),
                     getParameter(getResource(), "TELNETENABLEPASSWORD"+userSuffix, null));
        //Get resource object for associated TACACS Server
        try {
          // The TACACS server's own resource is looked up by the server name plus "Telnet". Its
          // KEY_COUNT_MINIMUM must exist, or getParameter throws IllegalArgumentException.
          tacacsResourceName = tacacsServer + "Telnet";
          tacacsResource = this.getResourceByName(tacacsResourceName);
        }
        catch (SafeException ex) {
          Logger.log(ex);
          throw new SolutionsTelnetException("Unable to locate resource for TACACS Server \"" + tacacsResourceName + "\": " + ex.toString());
        }
        String skeyMinimum = (String) getParameter(tacacsResource, "KEY_COUNT_MINIMUM" );
        setScriptProperty("skey-minimum", skeyMinimum);
      }


      /*
       * Loop to retry the connection after a restart request.
       * Only a connection restart counts as a retry.
       */
      long loginFrequency = -1;
      boolean doneReset = false;
      int i = 0;
      // Runs at most connectRetries+1 attempts. Only ConnectionRestartException advances i. A user
      // reset does not use up a retry, and it is allowed once per call.
      while (i < connectRetries+1) {

        /*
         * For debug purposes only - log the retry count before retrying.
         */
        if (i > 0) {
          db.out("connectAndLogin: Retry number " + i, 3);
        }

        // Each attempt reconnects from scratch. connectOnly() also sets up test capture or replay
        // each time.
        connectOnly();
        try {
          return login();
        }
        catch (ConnectionRestartException ex) {
          // The disconnect and pause happen only when another attempt will follow. On the last
          // attempt the exception is just recorded in cre for the final error.
          if (i < connectRetries) {
            try {
              disconnect();
            }
            catch (Exception ex2) {
              Logger.log(ex2);
            }
            if (loginFrequency < 0) {
              // LOGIN_FREQUENCY is read once, on the first restart, and is in milliseconds with a
              // default of 1000. A value that is not numeric throws NumberFormatException out of
              // this method.
              loginFrequency = Long.parseLong((String) getParameter(getResource(), "LOGIN_FREQUENCY", "1000"));
            }
            db.out("connectAndLogin: Connection restart requested - waiting " + loginFrequency + "ms: " + ex, 1);
            try {
              Thread.sleep(loginFrequency);
            }
            catch (InterruptedException ex1) {
              Logger.log(ex);
            }
          }
          cre = ex; // capture this in case we exit.
          i++;
        }
        catch (UserResetException ex) {
          // A second UserResetException in the same call is rethrown, so reset-and-retry cannot
          // loop.
          if (doneReset) {
            throw ex;
          }
          doneReset = true;
          try {
            disconnect();
          }
          catch (Exception ex2) {
            Logger.log(ex2);
          }
          // Reset the user once, then try again without counting a retry
          if (tacacsServer == null) {
            Logger.log(ex);
            throw new IllegalStateException("UserResetException may not be thrown without a TACACS server defined: " + ex.toString());
          }
          resetTacacsUser(tacacsUser, userSuffix);
        }
        catch (SolutionsTelnetException ex) {
          if (tacacsUser != null) {
            throw new SolutionsTelnetException("Failed to login as \"" + tacacsUser + "\": " + ex, ex);
          }
          throw ex;
        }
      }

      // The loop is left only after all restart attempts are used up. The message differs
      // depending on whether retries were configured at all. Zero or negative retries gives the
      // "script requested" wording.
      if (resource.getNumberConnectRetries() > 0) {
        throw new SolutionsTelnetException("Failed to connect after " + resource.getNumberConnectRetries() + " retries", cre);
      }
      else {
        throw new SolutionsTelnetException("Script requested connection retry - resource \"" + resource.getName() + "\" has " + resource.getNumberConnectRetries() + " retries configured", cre);
      }
    }
    finally {
      // If necessary, return allocated user name to the pool
      if ((tacacsServer != null) && (tacacsServer.trim().length() > 0) && (userNo != null)) {
        UserPool.deallocateUser(tacacsServer, userNo);
      }
    }
  }


  private void resetTacacsUser(String tacacsUser, String userSuffix) throws SolutionsTelnetException {
    /*
     * Reset the user on every TACACS server configured on this resource
     *  (parameters matching TACACS_SERVER*) whose parameter suffix, after
     *  removing a leading '_' and any digits, matches the suffix of the
     *  allocated user.
     */
    Parameter[] tacacsServerParams = CallUtils.getMatchingResourceParameterObjects(getResource(), "TACACS_SERVER*");
    for (int i = 0; i < tacacsServerParams.length; i++) {
      Parameter p = tacacsServerParams[i];
      // The suffix is what follows "TACACS_SERVER" in the parameter name. A leading '_' and the
      // digits right after it are removed before comparing. For example, "TACACS_SERVER_2_A"
      // becomes "_A", which matches a user allocated as "TELNETUSERNAME_A" (userSuffix "_A"). The
      // parameter "TACACS_SERVER" itself gives "" and matches only an empty userSuffix.
      String paramSuffix = p.getName().substring("TACACS_SERVER".length());
      if ((paramSuffix.length() > 0) && (paramSuffix.charAt(0) == '_')) {
        int pos;
        // The loop body is empty on purpose. It only advances pos past the digits that follow the
        // underscore.
        for (pos = 1; (pos < paramSuffix.length()) && Character.isDigit(paramSuffix.charAt(pos)); pos++);
        paramSuffix = paramSuffix.substring(pos);
      }
      // Every matching server parameter is reset, so one user can be reset on several TACACS
      // servers. If none match, nothing is reset and no error is raised.
      if (paramSuffix.equals(userSuffix)) {
        // We've found a TACACS server for the same user group.
        // Reset the relevant user on this TACACS server.
        String tacacsServer = (String) p.getData();
        String tacacsResourceName = tacacsServer + "Telnet";
        Resource tacacsResource;
        try {
          tacacsResource = this.getResourceByName(tacacsResourceName);
        }
        catch (SafeException ex) {
          Logger.log(ex);
          throw new SolutionsTelnetException("Unable to locate resource for TACACS Server \"" + tacacsResourceName + "\": " + ex.toString());
        }
        resetTacacsUser(tacacsServer, tacacsUser, tacacsResourceName, tacacsResource);
      }
    }
  }


  private void resetTacacsUser(String tacacsServer, String tacacsUser, String tacacsResourceName, Resource tacacsResource) throws SolutionsTelnetException {
    Logger.log("Resetting user \"" + tacacsUser + "\" on TACACS server \"" + tacacsServer + "\"...");
    /*
     * Create a parameter set for calling function ResetTacacsUser, by
     *  prepending the resource name parameter to a copy of this function's
     *  parameters.
     */
    Parameter[] tacacsParam = new Parameter[functionParameters.length + 1];
    System.arraycopy(functionParameters, 0, tacacsParam, 1, functionParameters.length);
    tacacsParam[0] = new Parameter("TACACS_RESOURCE_NAME",
                                   String.class.getName(), tacacsResourceName);

    /*
     * Copy credentials to TACACS resource.
     */
    CallUtils.setResourceParameter(tacacsResource, new Parameter("TELNETUSERNAME",
                                   String.class.getName(), getParameter(getResource(), "TELNETUSERNAME")));
    CallUtils.setResourceParameter(tacacsResource, new Parameter("TELNETPASSWORD",
                                   String.class.getName(), getParameter(getResource(), "TELNETPASSWORD")));

    Resource[] tacacsResources = {tacacsResource};
    SolutionsFunction tacacsFunction;
    // When available, the calling SolutionsFunction is handed to ResetTacacsUser. Otherwise a
    // standalone instance is built with just the TACACS resource and this debug output.
    if (callingFunction instanceof SolutionsFunction) {
      tacacsFunction = new ResetTacacsUser((SolutionsFunction)callingFunction);
    }
    else {
      tacacsFunction = new ResetTacacsUser(tacacsResources, db, -1);
    }
    try {
      tacacsFunction.executeSolutions(tacacsParam);
    }
    catch (SafeException sex) {
      Logger.log(sex);
      throw new SolutionsTelnetException("Failed to reset user \"" +
                                         tacacsUser + "\" on TACACS server " +
                                         "\"" + tacacsServer + "\": " + sex);
    }
    Logger.log("... user \"" + tacacsUser + "\" reset on TACACS server \"" + tacacsServer + "\"...");
  }


  /**
   * Run the "login" script.
   * @throws ConnectionRestartException if connectAndLogin() should reconnect and retry
   * @throws UserResetException if a different error occurs and the user should be re-initialized
   * @throws IOException if some other IO problem occurred
   */
  public String login() throws IOException, ConnectionRestartException {
    return runScript(LOGIN_SCRIPT);
  }


  /**
   * Login to the telnet device.  This can be used in conjunction with
   * connectAndLogin() or connect() .  The difference
   * being,  if the connect() method is used you must know any possible
   * responses from the device that equate to being at the username or
   * password prompt.  If then the connectAndLogin() method is used you do
   * not need to know these.  The responses read from the device, when then
   * connected, are checked within this method.  It is assumed that of the
   * responses read there will be a response in the give list that is either
   * the password prompt or a username prompt if not an error will occur.
   * Note: The connectAndLogin is simpler.
   * @param username String
   * @param password String
   * @param enablePwd String
   * @param expectedResponse String The login sequence response read from the
   *     telnet device
   * @return String The response read from the device
   * @throws SolutionsTelnetException
   */
  public String login(String username, String password, String enablePwd,
                    String expectedResponse) throws SolutionsTelnetException {

    return login(username, password, enablePwd, expectedResponse, true);
  }


  public String login(String username, String password, String enablePwd,
                    String loginResponse, boolean setupTerminal) throws SolutionsTelnetException {
    // The prompt is detected case-insensitively unless caseSensitive is set. "Login:" here and
    // "login:" in the overload behave the same by default.
    if (responseContains(loginResponse, "username:")
      || responseContains(loginResponse, "Login:")) { // we have username/password login prompts
      loginResponse = sendCommand(username, RESPONSES, "Sending username");
      loginResponse = sendCommand(password, RESPONSES, "Sending password");
      if (cardPrompt(loginResponse)) {
        loginResponse = sendCommand("", RESPONSES, "Sending crlf");
      } else if (responseContains(loginResponse, "invalid")
              || responseContains(loginResponse, "incorrect")) { //invalid username/password response
        throw new SolutionsTelnetException("invalid username/password");
      } else {
        loginResponse = setEnableMode(loginResponse, enablePwd);
      }
    } else if (responseContains(loginResponse, "password:")
            || responseContains(loginResponse, "Kennwort:")) { // just a password prompt
      loginResponse = sendCommand(password, RESPONSES, "Sending password");
      // After a password-only login, any "password" text remaining is taken as a rejected
      // password.
      if (responseContains(loginResponse, "invalid")
              || responseContains(loginResponse, "password")) { //invalid username/password response
        throw new SolutionsTelnetException("invalid username/password");
      }
      //now to check for any error
      try {
        loginResponse = checkResponseForError(loginResponse, RESPONSES);
      } catch (SolutionsTelnetException ex) { //invalid username/password response
        throw new SolutionsTelnetException("invalid username/password - " + ex.getMessage());
      }
      //we should now be at the # prompt so set_enable mode
      loginResponse = setEnableMode(loginResponse, enablePwd);
    } else if (responseContains(loginResponse, ">")
            || responseContains(loginResponse, "Press RETURN")) {
      loginResponse = setEnableMode(loginResponse, enablePwd);

    }
    //set the terminal settings
    //this means that we do not get paged responses but get one complete read
    //which at the end can be sorted out in the driver routine.
    telnet.setDebugSendsEnabled(true);
    // With setupTerminal false, the chassis-specific paging setup and the host name capture are
    // skipped.
    if (!setupTerminal) {
      return loginResponse;
    }

    if ("juniper m".equalsIgnoreCase(getChassisType())) {
      loginResponse = sendCommand("set cli screen-length 0",
                             RESPONSES, "Sending set cli screen-length 0");
      // The Juniper M prompt has the form "user@host>". The host name is the text between the last
      // '@' and the last '>', so "ops@core1>" gives "core1". If either is missing, substring
      // throws.
      hostName = loginResponse.substring(loginResponse.lastIndexOf('@') + 1,
                                    loginResponse.lastIndexOf('>'));
    } else if ("enterasys ssr".equalsIgnoreCase(getChassisType())) {
      loginResponse = sendCommand("cli set command completion off",
        RESPONSES, "Sending set command completion off");

      loginResponse = sendCommand("cli set terminal rows 0",
        RESPONSES, "Sending cli set terminal rows 0");
      // keep reading until the echo of the command has been received
      while (!(responseContains(loginResponse, "terminal"))) {
        loginResponse += readResponse(RESPONSES);
      }
      loginResponse = sendCommand("cli set terminal columns 9999",
        RESPONSES, "Sending cli set terminal columns 9999");
      loginResponse = sendCommand("cli terminal monitor off",
        RESPONSES, "Sending cli terminal monitor off");
      // The host name is taken between the first CRLF and the last '#', then trimmed, so
      // "...\r\nssr1#" gives "ssr1". If no CRLF is present, indexOf returns -1 and substring
      // throws.
      hostName = loginResponse.substring(loginResponse.indexOf(crlf),
        loginResponse.lastIndexOf("#")).trim();
    } else if ("juniper e".equalsIgnoreCase(getChassisType())) {
      loginResponse = sendCommand("terminal length 0",
        RESPONSES, "Sending terminal length 0");
      loginResponse = sendCommand("terminal width 512",
        RESPONSES, "Sending terminal width 512");
      hostName = loginResponse.substring(loginResponse.indexOf(crlf),
        loginResponse.indexOf("#")).trim();
    } else if ("cisco mgx".equalsIgnoreCase(getChassisType())) {
      loginResponse = sendCommand("pagemode off",
              RESPONSES, "Sending pagemode off");
      hostName = loginResponse.substring(loginResponse.indexOf(crlf),
              loginResponse.indexOf(".")).trim();

    } else {
      loginResponse = sendCommand("terminal length 0",
        RESPONSES, "Sending terminal length 0");
      hostName = loginResponse.substring(loginResponse.indexOf(crlf),
        loginResponse.indexOf("#")).trim();
    }

    return loginResponse;
  }


  /**
   * Login to the telnet device.  This can be used in conjunction with
   * connectAndLogin() or connect() .  The difference
   * being,  if the connect() method is used you must know any possible
   * responses from the device that equate to being at the username or
   * password prompt.  If then the connectAndLogin() method is used you do
   * not need to know these.
   * Note: The connectAndLogin is simpler.
   * @param username String
   * @param password String
   * @param loginResponse String The login sequence response read from the
   *     telnet device
   * @return String The response read from the device
   * @throws SolutionsTelnetException
   */
  public String login(String username, String password,
                    String loginResponse) throws SolutionsTelnetException {

    // Prompt handling applies only to the PLAIN method. For SSH and SSL the transport has already
    // authenticated, so the code goes straight to the XML setup.
    if ("PLAIN".equalsIgnoreCase(getConnectionMethod())) {
      if (responseContains(loginResponse, "username:")
        || responseContains(loginResponse, "login:")) { // we have username/password login prompts
        loginResponse = sendCommand(username, RESPONSES, "Sending username");
        loginResponse = sendCommand(password, RESPONSES, "Sending password");
        if (cardPrompt(loginResponse)) {
          loginResponse = sendCommand("", RESPONSES, "Sending crlf");
        } else if (responseContains(loginResponse, "invalid") ||
          responseContains(loginResponse, "Login incorrect")) { //invalid username/password response
          throw new SolutionsTelnetException("invalid username/password");
        }
      } else if (responseContains(loginResponse, "password:")
        || responseContains(loginResponse, "Kennwort:")) { // just a password prompt
        loginResponse = sendCommand(password, RESPONSES, "Sending password");
        if (responseContains(loginResponse, "invalid")
          || responseContains(loginResponse, "Login incorrect")) { //invalid username/password response
          throw new SolutionsTelnetException("invalid username/password");
        }
      } else {
        throw new SolutionsTelnetException("Unknown login sequence :" + loginResponse);
      }
    }
    //set the terminal settings
    //this means that we do not get paged responses but get one complete read
    //which at the end can be sorted out in the driver routine.
    telnet.setDebugSendsEnabled(true);

    if ("xml".equalsIgnoreCase(getConnectionType())) {
      if ("SSL".equalsIgnoreCase(getConnectionMethod())) {

        // Over SSL the XML prologue and junoscript header are sent without waiting. The only read
        // is for the login RPC reply, which ends with "</rpc-reply>".
        sendCommand(pi);
        sendCommand(junos);
        loginResponse = sendCommand(login.format(new String[]{username, password}),
                               "</rpc-reply>");
      } else {

        // Over a non-SSL connection the junoscript session is started interactively first. The
        // echoed prologue and header are then stripped from the reply and appended to the login
        // response.
        loginResponse = sendCommand(junosI, "session start", "sending junoscript interactive");
        String junosResponse = null;

        sendCommand(pi);

        junosResponse = sendCommand(junos, "class", "sending junoscript version");
        // pi and junos end in '\n', and that character is stripped before use as the echo to
        // match. trimEchoAndPrompt trims the command anyway.
        junosResponse = trimEchoAndPrompt(junosResponse, pi.substring(0, pi.length() - 1),
                              new String[] {                            });
        junosResponse = trimEchoAndPrompt(junosResponse, junos.substring(0, junos.length() - 1),
                              new String[] {                            });
        loginResponse += junosResponse;
      }
    }
    return loginResponse;
  }


  /**
   * Connects to the telnet device after initializing the telnet variables
   * and checks the response to confirm if a login prompt or connection. If
   * don't use this method to log on but the
   * login(String,String,String) method to complete
   * @return String The response from the login sequence
   * @throws SolutionsTelnetException
   */
  public String connect() throws SolutionsTelnetException {

    String connectResponse = null;

    try {

      /*
       * Move the connect code into a private method so that we can do
       *  connect and login using retries.
       */
      connectOnly();

      // now read data to check result
      if (replyMaker == null) {
        try {
          connectResponse = telnet.readData((int) timeout, RESPONSES, caseSensitive);
        } finally {
          captureOutput(telnet.getLastResponse());
        }
      } else {
        connectResponse = responseIterator.next();
        db.out("Read from test case: " + connectResponse,
               5);

        captureOutput(connectResponse);
      }
      response = checkResponse(RESPONSES, connectResponse);
      // if null is returned its possibly a direct connect
      if (response == null) {
         response = checkConnectResponse(connectResponse);
      } // set the response


    } catch (com.lanlaria.solution.common.telnet.SolutionsTelnetException e) {
        throw e;
    } catch (java.lang.Exception e){
      Logger.log(e);
      throw new SolutionsTelnetException("Error during connect", e);
    }

    return response;

  }


  /**
   * Connects to the telnet device after initializing the telnet variables.
   * Use the connectAndLogin() or connect() method for more functionality.
   * @throws SolutionsTelnetException
   */
  public void connectOnly() throws SolutionsTelnetException {

    if (callingFunction instanceof SolutionsFunction) {
      /*
       * Make sure we have created a telnet test case writer.
       * Capture the test case generator for this function and use it to create
       *  a telnet test capture instance.
       * Allow the capture instance to create the output stream here.
       */
      SolutionsFunction solutionsFunction = (SolutionsFunction)callingFunction;

      //capture test case writer
      try {
        // Test capture is set up only while generating a test case without replaying one. Setup
        // failures are logged and ignored, so the real session still proceeds.
        if ((solutionsFunction.getTestCaseGenerator() != null) && (solutionsFunction.getTestCasePlayer() == null)) {
          testCaseWriter = new TelnetTestCaseWriter(solutionsFunction.getTestCaseGenerator(), db);
          addListener(testCaseWriter);
        }
      } catch (Exception ex) {
        Logger.log("Failed to setup telnet test capture:");
        Logger.log(ex);
      }

      /*
       * If we are replaying a test case then take the reply maker from the
       *  test case player.
       */
      try {
        if (solutionsFunction.getTestCasePlayer() != null) {
          // When a replay player exists, all later reads and sends use the reply maker, and no
          // network connection is made.
          setReplyMaker(solutionsFunction.getTestCasePlayer().getReplyMaker("telnet-capture", false));
        }
      }
      catch (Exception ex) {
        throw new SolutionsTelnetException("Failed to setup test replay - " + ex, ex);
      }
    }

    try {
      //connect to the telnet device
      if (replyMaker == null) {
        telnet.connect();
      }
      else {
        responseIterator = replyMaker.initialResponse();
      }

      // The saved response is cleared on every connect, so runScript() starts from an empty
      // previous response.
      response = "";
      connected = true;
    } catch (com.lanlaria.net.telnet.TelnetException ex) {
      /*
       * We can't be sure that a JSch exception is because of the HostKey,
       *  but if we see a message containing "REJECT HOSTKEY" we'll assume
       *  that it is, and our exception will have more information than the
       *  default com.jcraft.jsch.JSchException.
       */
      Throwable nestedEx = ex.getException();
      // The JSch exception is recognised by class name only. Its message is upper-cased, so a null
      // message would throw NullPointerException here.
      if ((nestedEx != null) && (nestedEx.getClass().getName().indexOf("JSchException") >= 0)) {
        String upperMessage = nestedEx.getMessage().toUpperCase();
        if (upperMessage.indexOf("REJECT HOSTKEY") >= 0) {
          String objectName = (String) CallUtils.getResourceParameter(telnet.getResource(), "DEVICE_OBJECT_NAME", "Unknown");
          String className = (String) CallUtils.getResourceParameter(telnet.getResource(), "DEVICE_OBJECT_CLASS", "Unknown");
          throw new SolutionsTelnetException("SSH HostKey rejected.\nEither change the SSH STRICT HOST KEY CHECKING attribute on the credentials object to NO, or define an SSH HOST KEY object for the " + objectName + "/" + className + " object.\n" + ex, ex);
        }
        else if (upperMessage.indexOf("HOSTKEY HAS BEEN CHANGED") >= 0) {
          throw hostKeyChangedException(ex);
        }
      }
      /*
       * An UnsupportedOperationException is treated as a host key mismatch.
       */
      if ((nestedEx != null) && (nestedEx instanceof UnsupportedOperationException)) {
        throw hostKeyChangedException(ex);
      }
      throw new SolutionsTelnetException("Error during connect - " + ex, ex);
    } catch (java.lang.Exception ex) {
      Logger.log(ex);
      throw new SolutionsTelnetException("Error during connect - " + ex, ex);
    }
  }


  private SolutionsTelnetException hostKeyChangedException(TelnetException ex) {
    String objectName = (String) CallUtils.getResourceParameter(telnet.getResource(), "DEVICE_OBJECT_NAME", "Unknown");
    String className = (String) CallUtils.getResourceParameter(telnet.getResource(), "DEVICE_OBJECT_CLASS", "Unknown");
    return new SolutionsTelnetException("SSH HostKey has been changed.\nThe HostKey value returned by the device differs from the SSH HOST KEY object in ASI for the " + objectName + "/" + className + " object.\n" + ex, ex);
  }


  public boolean isConnected() {
    return connected;
  }


  /**
   * Read the rest of the connection responses
   * @param responses String[] Possible responses to read for
   * @return String The full response set as a string
   * @throws SolutionsTelnetException
   */
  public String readResponse(String[] responses) throws SolutionsTelnetException {

    try {
      return internalRead(responses);
    } catch (Exception ex) {
      throw new SolutionsTelnetException("Error during read", ex);
    }
  }


  /**
   * Read further responses and append them to the existing saved response.
   * If a script issued a command (by calling "sendCommand"), then
   *  subsequently learnes that the response to that command will be longer
   *  than the prompt it knew, it can call this method to get the
   *  remainder of the response (so that it can be processed with readResponse
   *  correctly), and the data read will be appended to the saved "previous"
   *  response.
   * @param responses String[] Possible responses to read for
   * @return String The full response set as a string
   * @throws SolutionsTelnetException
   */
  public String continueResponse(String[] responses) throws SolutionsTelnetException {
    //record the current saved response
    String previousResponse = response;
    //read the new response
    String newResponse = readResponse(responses);
    //concatenate the two
    response = previousResponse + newResponse;
    //return the concatenated response
    return response;
  }


  /**
   * Read the rest of the connection responses
   * @param responses String[] The responses used possible occuring
   * @return responses String The full response after having read from
   * the connected device
   * @throws IOException
   * @throws SafeException
   */
  private String internalRead(String[] responses)
    throws IOException, SafeException {

    // Reads are refused before connectOnly() succeeds or after disconnect(). The connected flag is
    // the only gate.
    if (isConnected() == false) {
      throw new IllegalStateException("Telnet not connected yet");
    }

    // The response is reset for each read and then accumulated across wrap iterations. Callers
    // that need earlier data must keep it themselves, as continueResponse() does.
    response = "";
    do {
      String resp;
      // now read data to check result
      if (replyMaker == null) {
        try {
          resp = telnet.readData((int)timeout, responses, caseSensitive);
        } finally {
          captureOutput(telnet.getLastResponse());
        }
      } else {
        // In replay mode the next canned reply comes from the iterator set by connectOnly() or by
        // the last responsesTo(). If the iterator is exhausted, next() throws
        // NoSuchElementException.
        resp = responseIterator.next();
        db.out("Read from test case: " +
               DebugFactory.truncate(resp),
               5);
        captureOutput(resp);
      }

      //appending the responses
      response += resp;

      //identify the last matching response
      responseIdentifier = whichResponse(responses, response).trim();


      /*
       * For a CLI connection with wrap detection: if a carriage return or
       *  backspace appears before the matched response token and after the
       *  last newline preceding it, the device has wrapped the echoed
       *  command, so keep reading.
       */
      if (wrapDetection == null) {
        // A null here means runScript() has not run yet, so direct sendCommand/readResponse use
        // defaults to wrap detection on. runScript() sets it to false first, so script-driven
        // sessions read once unless the resource's WRAP_DETECTION parameter was applied during
        // init.
        wrapDetection = Boolean.TRUE;
      }
      // Wrap detection applies only to CLI connections. For any other connection type the do/while
      // runs once, and the first read is returned as it is.
      if (wrapDetection && "cli".equalsIgnoreCase(getConnectionType())) {
        if (responseIdentifier == null) {
          // if no response-identifier, then there is no response to read - duh!
          break;
        }
        // Position of the last occurrence of the matched prompt token. The wrap checks below look
        // only at characters before this position.
        int respIndex = responseIndex(response, responseIdentifier);
        // The nearest carriage return before the prompt. The loop below skips any '\r' that
        // directly follows a '\n', so "\n\r" line breaks are not taken as a wrap. A '\r' at index
        // 0 ends the loop with carriageReturn 0, which still counts as a wrap character.
        int carriageReturn = response.lastIndexOf('\r', respIndex), backspace = -1;
        while (carriageReturn > 0) {
          /*
           * Ignore carriage return characters immediately preceded by a new
           *  line character...
           */
          if (response.charAt(carriageReturn - 1) == '\n') {
            carriageReturn = response.lastIndexOf('\r', carriageReturn-1);
          }
          else {
            break;
          }
        }
        backspace = response.lastIndexOf('\b', respIndex);
        // Whichever wrap character comes later decides. For example, "abc\r\nrouter#" has no '\r'
        // or '\b' after the last '\n', so reading stops. "conf\rig t\nrouter#" has its '\r' before
        // the '\n', so it also stops. "\nlong-comm\rand#" has a '\r' after the '\n', so another
        // read is made and appended.
        int wrapChar = Math.max(carriageReturn, backspace);
        // No carriage return or backspace before the prompt means the echo did not wrap, so the
        // accumulated response is complete.
        if (wrapChar < 0) {
          break;
        }
        int newLine = response.lastIndexOf('\n', respIndex);
        // A wrap character on an earlier line than the prompt's line does not affect the prompt
        // line, so reading stops.
        if (wrapChar <= newLine) {
          break;
        }
      }
    } while (wrapDetection && "cli".equalsIgnoreCase(getConnectionType()));
    return response;
  }


  /**
   * Send the command throw the telnet interface and wait until the response
   * is returned.
   *
   * @param command String to send over the telnet session
   * @param responses String[] Possible responses expected back from the telnet device
   * @return String Response from the server, including the
   * amount of data requested by the String[] responses.
   * @throws SolutionsTelnetException
   */
  @Deprecated
  public String sendCommand(String command, String[] responses,
      String task) throws SolutionsTelnetException {
    return sendCommand(command, responses, task, true);
  }


  /**
   * Send the command throw the telnet interface and wait until the response
   * is returned.
   *
   * @param command String to send over the telnet session
   * @param responses String[] Possible responses expected back from the telnet device
   * @return String Response from the server, including the
   * amount of data requested by the String[] responses.
   * @throws SolutionsTelnetException
   * @see #readResponse(String[])
   */
  @Deprecated
  public String sendCommand(String command, String[] responses,
      String task, boolean addTerminator) throws SolutionsTelnetException {

    if (isConnected() == false) {
      throw new IllegalStateException("Telnet not connected yet");
    }

    // build request
    response="";

    // With send debugging off, only the length of the request is kept, so that command text such
    // as passwords is not stored or logged.
    if (debugSendsEnabled) {
      request = command;
    }
    else {
      request = "[" + (command != null ? command.length() : 0) + " bytes]";
    }

    try {
      //send the data through the telnet interface
      String sendString = command;
      if (addTerminator) {
        /*
         * Newline is the line terminator, except for Cisco MGX devices which
         *  use carriage return and newline.
         */
        String terminator = "\n";
        // Commands end with "\n", except on Cisco MGX, which uses "\r\n". A missing CHASSIS_TYPE
        // is tolerated here and falls back to "\n".
        try {
          if ("cisco mgx".equalsIgnoreCase(getChassisType())) {
            terminator = "\r\n";
          }
        }
        catch (IllegalArgumentException ex) {
          /*
           * Chassis type may not be set.
           */
        }
        sendString = sendString + terminator;
      }
      // Listeners see the data exactly as sent, terminator included, or only its length when send
      // debugging is off.
      captureInput(sendString);
      if (replyMaker == null) {
        //send the command string with its terminator
        telnet.sendData(sendString);
      } else {
        if (debugSendsEnabled) {
          db.out("Send to test case: " + sendString,
                  5);
        }
        else {
          db.out("Send to test case: " + sendString.length() + " bytes",
                  5);
        }
        // In replay mode each sent string selects the sequence of canned replies that the
        // following reads will consume.
        responseIterator = replyMaker.responsesTo(sendString);
      }

      // if any response go read
      if (responses.length > 0) {

        return internalRead(responses);

      }
    } catch (Exception e) {
      if ((task == null) || (task.trim().length() == 0)) {
        throw new SolutionsTelnetException("Error during sendCommand(\"" + request + "\")", e);
      }
      throw new SolutionsTelnetException("Error performing task " + task + " command = [\""+request+"\"]", e);
    }

    // Reached only when nothing was read, for example in sendCommand(String).
    return null;
  }


  /**
   * Send the command throw the telnet interface and wait until the response
   * is returned.
   *
   * @param command String to send over the telnet session
   * @param responses String[] Possible responses expected back from the telnet device
   * @return String Response from the server, including the
   * amount of data requested by the String[] responses.
   * @see #readResponse(String[])
   */
  @Deprecated
  public String sendCommand(String command, String[] responses) throws SolutionsTelnetException {

    return sendCommand(command, responses, null);
  }


  /**
   * As above but just pass in the expected Response and no task
   * @param command String
   * @param expectedResponse String
   * @throws SolutionsTelnetException
   * @return String
   * @see #readResponse(String[])
   */

  @Deprecated
  public String sendCommand(String command, String expectedResponse)
    throws SolutionsTelnetException {

    return sendCommand(command, new String[] {  expectedResponse });
  }


  /**
   * As above but with no expected Responses
   * @param command String
   * @throws SolutionsTelnetException
   * @return String
   * @see #readResponse(String[])
   */

  @Deprecated
  public String sendCommand(String command) throws SolutionsTelnetException {

    return sendCommand(command, new String[0], null);
  }


  /**
   * As above but just pass in the expected Response and the task
   * which is being performed
   * @param command String
   * @param expectedResponse String
   * @param task String The current action being performed
   * @throws SolutionsTelnetException
   * @return String
   * @see #readResponse(String[])
   */

  @Deprecated
  public String sendCommand(String command, String expectedResponse,
      String task) throws SolutionsTelnetException {

    return sendCommand(command, new String[] {  expectedResponse }, task);
  }



  /**
   * Checks whether the response string contains the possible valid responses
   * expected, if not a SolutionsTelnetException is thrown
   * @param responseString String response from the device
   * @param possibleResponses String[] The possible valid responses
   * @return String The response sent back to the calling method
   * @throws SolutionsTelnetException if error occurs
   */
  public String checkResponse(String[] possibleResponses, String responseString)
      throws SolutionsTelnetException {

    for (int i = 0; i < possibleResponses.length; i++) {
      // Both sides are lower-cased here, so the check is always case-insensitive regardless of
      // caseSensitive. When no token matches, the response is raised as an error.
      if (responseContains(responseString.toLowerCase(), possibleResponses[i].toLowerCase()))
    	  return responseString;
    }
    output(responseString);
    throw new SolutionsTelnetException("Unknown response:" + responseString);
  }


  /**
   * Enter the connecting details for the username and password
   * @param responseString String
   * @return String
   * @throws SolutionsTelnetException
   */
  public String checkConnectResponse(String responseString)
    throws SolutionsTelnetException {

    String resp = null;

    // Placeholder credentials are sent, not values from the resource.
    resp = sendCommand("USERNAME_PLACEHOLDER", RESPONSES, "Sending username");

    resp = sendCommand("PASSWORD_PLACEHOLDER", RESPONSES, "Sending password");

    return resp;
  }


  /**
   * Checks for the occurrence of one of a set of strings in a response.
   * Obeys caseSensitive member if set.
   * @param responseString String containing response received from device.
   * @param validResponses String[] containing list of responses to look for in
   *   response string.
   * @return True if any of validResponses is found in responseString.
   */
  public boolean responseContains(String responseString, String[] validResponses) {
    for (int i = 0; i < validResponses.length; i++) {
      if (responseContains(responseString, validResponses[i])) {
        return true;
      }
    }
    return false;
  }


  /**
   * Looks for the occurrence of a string in the response string.
   *  Obeys caseSensitive member if set.
   * @param responseString String containing response received from device.
   * @param searchStr String to look for in response string.
   * @return True if searchStr is found in responseString.
   */
  public boolean responseContains(String responseString, String searchStr) {
    if ((caseSensitive == true)
            && (responseString.indexOf(searchStr) < 0)) {
      return false;
    }
    else if ((caseSensitive == false)
            && (responseString.toLowerCase().indexOf(searchStr.toLowerCase()) < 0)) {
      return false;
    }
    return true;
  }


  /**
   * Identifies the response token which occurs last in the response string
   * and returns it.
   * @param possibleResponses String[] The possible valid responses
   * @param responseString String  The string where they should appear
   * @return String The response in the possibleReponses which is the last of them requested,
   *  or null if none is found
   */
  private String whichResponse(String[] possibleResponses, String responseString) {

    int matchIndex = -1; //i.e. not a match yet
    String result = null;

    //loop through all possible responses
    for (int i = 0; i < possibleResponses.length; i++) {

      //check to see if this response was used
      int index = caseSensitive ? responseString.lastIndexOf(possibleResponses[i])
                                : responseString.toLowerCase().lastIndexOf(possibleResponses[i].toLowerCase());
      if (index >= 0) {

        //check to see if the response was used later than
        //any others, if it has remember which one it was
        //and its index
        if (index > matchIndex) {
          result = possibleResponses[i];
          matchIndex = index;
        }
      }
    }
    return result;
  }


  /**
   * Return the index of the specified search string in the response string,
   *  respecting the member variable caseSensitive.
   * @param responseString response string to be matched.
   * @param searchStr search string to be located.
   * @return int index of string if matched, -1 if not.
   */
  private int responseIndex(String responseString, String searchStr) {
    if (caseSensitive) {
      return responseString.lastIndexOf(searchStr);
    }
    else {
      return responseString.toLowerCase().lastIndexOf(searchStr.toLowerCase());
    }
  }


  /**
   * does the login response string contains Card
   * @param loginResponse String
   * @return boolean
   */
  private boolean cardPrompt(String loginResponse) {

    // if no card prompt then test passed.
    boolean cardPrompt = false;

    // "card" counts only as a whole word. A letter or digit on either side, as in "discard" or
    // "cards", rejects it. Only the first occurrence is examined.
    if (responseContains(loginResponse, "card")) {
      cardPrompt = true;
      int index = loginResponse.toLowerCase().indexOf("card");
      if ((index > 0)
              && (Character.isLetterOrDigit(loginResponse.charAt(index - 1)))) {
        cardPrompt = false;
      }
      if (((index + "card".length()) < loginResponse.length())
              && (Character.isLetterOrDigit(loginResponse.charAt(index + "card".length())))) {
        cardPrompt = false;
      }
    }
    return cardPrompt;
  }


  /**
   * Trim the repeated command and promp from some response string
   * @param responseString String
   * @param command String
   * @param prompts String[]
   * @return String
   */
  public String trimEchoAndPrompt(String responseString, String command, String[] prompts) {
    if (responseString == null) {
      throw new IllegalArgumentException("trimEchoAndPrompt: No response");
    }
    int trimFrom = 0;
    int toChar = responseString.length();

    // first identify command start
    if (command != null && command.length() > 0) {

      command = command.trim();

      int i = 0;
      // The echo is removed only when the response starts with the trimmed command. Any trailing
      // spaces, CRs and LFs after it are skipped, but trimFrom advances only past the last CR or
      // LF, so leading spaces on the next line are kept.
      if (responseString.startsWith(command)) {
        // trim totally off front up to the commend
        // trailing linefeeds
        i = command.length();
        trimFrom = i;
        while (i < responseString.length()
                && " \n\r".indexOf(responseString.charAt(i)) >= 0) {
          if ("\n\r".indexOf(responseString.charAt(i)) >= 0) {
            trimFrom = i + 1;
          }
          i++;
        }
      }
    }
      // now find the following prompt
    for (int i = 0; i < prompts.length; i++) {
      // Each prompt is searched for only near the end of the response, from max(trimFrom, length -
      // promptLength - 1). A prompt must therefore sit in the last promptLength+1 characters to
      // count. For example, with a length of 20 and the prompt "#", the search starts at index 18.
      int promptIndex = responseString.indexOf(prompts[i], Math.max(trimFrom, responseString.length() - prompts[i].length() - 1));
      // The first prompt in array order that is found wins, not the one nearest the end.
      if (promptIndex >= trimFrom) {
        toChar = promptIndex;
        break;
      }
    }
    // work backwards to the start of the line holding the prompt

    if ( toChar < responseString.length() ) {
      while ( toChar > trimFrom
              && "\n\r".indexOf(responseString.charAt(toChar - 1)) < 0) {
        toChar--;
      }
    }
    // now trim from toChar up to and including any cr/lf characters
    if ( toChar < responseString.length() ) {
      while ( toChar > trimFrom
                && "\n\r".indexOf(responseString.charAt(toChar - 1)) >= 0 ) {
        toChar--;
      }
    }
    // For the response "show ver\r\nIOS 12.2\r\nrouter#" with the command "show ver" and the
    // prompt "router#", this returns "IOS 12.2".
    return responseString.substring(trimFrom, toChar);
  }


  /**
   * set the enable mode
   * @param loginResponse String
   * @param enablePwd String
   * @throws SolutionsTelnetException
   * @return String
   */
  private String setEnableMode(String loginResponse, String enablePwd)
    throws SolutionsTelnetException {

    output("login response :"+loginResponse);

    // "Press RETURN" is answered with a bare line before the prompt is examined.
    if (responseContains(loginResponse, "Press RETURN")) {
      loginResponse = sendCommand("", RESPONSES);
      output("login response :"+loginResponse);
    }
    String responseString = checkResponse(RESPONSES, loginResponse);

    // Juniper M skips enable mode entirely and returns the response after only the RESPONSES
    // check.
    if (!"juniper m".equalsIgnoreCase(getChassisType())) {
      output("SetEnabledMode:response at start=" + responseString
                       +", password = "+enablePwd);

      // if you are at > prompt then do enable
      if (responseString.indexOf(">") > -1) {
        output("logged in setting enable mode...");

        responseString = sendCommand("enable", enResponses, "Setting enable mode");
        output("response1 = " + responseString);
        responseString = checkResponseForError(responseString, RESPONSES);

        // if password is asked for then enter the enable password
        if (responseContains(responseString, passwordResponses)) {

          responseString = sendCommand(enablePwd, RESPONSES, "Setting enable password");
          output("response2 = " + responseString);
          responseString = checkResponseForError(responseString, RESPONSES);

        }
        // now is it set.
        responseString = checkResponse(RESPONSES, responseString);
        output("response3 = " + responseString);
        // check for errors
        responseString = checkResponseForError(responseString, RESPONSES);
      } else if (responseString.indexOf(":") > -1) {
        // enable mode after password given
        output("logging into enable mode...");

        responseString = sendCommand(enablePwd, "#", "Setting enable password");
        responseString = checkResponse(RESPONSES, responseString);

      }
      output("SetEnabledMode:response at end =" + responseString);

      // The result must show a '#' prompt, otherwise enable mode is considered not reached.
      if (responseString.indexOf("#") == -1) {
        throw new SolutionsTelnetException("Failed to set enable mode. Last response: " + responseString);
      }
    }

    return responseString;

  }


  /**
   * Check the response from the device for errors
   * @param responseString String
   * @param validResponses String[]
   * @throws SolutionsTelnetException
   * @return String
   */
  public String checkResponseForError(String responseString, String[] validResponses)
          throws SolutionsTelnetException {

    // A "[confirm]" prompt is answered with an empty line before checking. Note that the read uses
    // RESPONSES, not the caller's validResponses.
    if (responseString.indexOf("[confirm]") >= 0) {
      sendCommand("");
      responseString = readResponse(RESPONSES);
    }

    // The short-circuit '&&' reads the connection type only for Juniper M chassis.
    // getConnectionType() throws IllegalArgumentException when CONNECTIONTYPE is missing.
    if (("juniper m".equalsIgnoreCase(getChassisType()))
            && ("cli".equalsIgnoreCase(getConnectionType()))) {
      return checkJuniperMCliResponseForError(responseString, validResponses);
    } else if ("cisco mgx".equalsIgnoreCase(getChassisType())) {
      responseString = dropWarnings(responseString);
      // Cisco MGX responses are first cleared of warning lines. Reading then continues until a
      // valid response token appears, and only after that is the ERROR_MGX script test applied.
      if (!responseContains(responseString, validResponses)) {
        responseString += readResponse(validResponses);
        return checkResponseForError(responseString, validResponses);
      }
      try {
        if (testResponse("ERROR_MGX", responseString)) {
          throw new SolutionsTelnetException(responseString);
        }
        else {
          return responseString;
        }
      }
      catch (SolutionsTelnetException ex) {
        throw ex;
      }
      catch (java.io.IOException ex) {
        throw new SolutionsTelnetException("Unable to test Cisco MGX response", ex);
      }
    }
    
    int pctIndex;
    // This local array shadows the field. It is filled lazily through getWarnings(), so the file
    // is read only when a '%' is actually seen.
    String[] warnings = null;

    // An OSPF process that already exists and is attached is always an error, regardless of the
    // warnings list.
    if (responseString.toLowerCase().startsWith("router ospf")
            && responseString.toLowerCase().indexOf("already exists and is attached to") >= 0) {
      throw new SolutionsTelnetException(responseString);
    }

    // Each '%' must be on a complete line that contains a known warning, otherwise the whole
    // response is raised as an error. Matching lines are consumed from the front, and the scan
    // restarts at the next '%'. The returned string therefore no longer contains the text before
    // the last accepted warning line.
    while ((pctIndex = responseString.indexOf("%")) > -1) {
      int lineEnd = responseString.indexOf('\n', pctIndex + 1);
      if (lineEnd < 0) {
        lineEnd = responseString.indexOf('\r', pctIndex + 1);
      }
      // A '%' with no line end after it means the message may still be arriving. More data is read
      // with the same valid responses, and the whole check is repeated on the combined text.
      if (lineEnd < 0) {
        responseString += readResponse(validResponses);
        return checkResponseForError(responseString, validResponses);
      }

      if (warnings == null) {
        warnings = getWarnings();
      }

      // Only the line holding the '%' is compared, from the start of that line up to the line
      // end.
      int lineStart = Math.max(responseString.lastIndexOf('\n', pctIndex),
                               responseString.lastIndexOf('\r', pctIndex)) + 1;
      String responseUpper = responseString.substring(lineStart, lineEnd).toUpperCase();
      boolean warningFound = false;
      for (int i = 0; i < warnings.length; i++) {
        /*
         * If one of the warning strings is foound within the line containing
         *  the '%', assume that we can ignore this warning message.
         */
        if (responseUpper.indexOf(warnings[i]) >= 0) {
          warningFound = true;
          break;
        }
      }

      if (!warningFound) {
        throw new SolutionsTelnetException(responseString);
      }

      responseString = responseString.substring(lineEnd + 1);
    }

    // With no valid response token yet, another read is appended and the check recurses. This
    // repeats until a token arrives or a read fails or times out.
    if (responseContains(responseString, validResponses)) {
      return responseString;
    }

    responseString += readResponse(validResponses);
    return checkResponseForError(responseString, validResponses);
  }


  /**
   * Check the response from a Juniper M device for errors.
   * This routine looks for a line containing "error:" or a '^' cursor marker.
   * @param responseString The response saved from the last command.
   * @param validResponses The responses which are acceptable during the reading of input from the last command.
   * @return Response string which was processed (for convenience).
   * @throws SolutionsTelnetException If a line is found in the response which contain "error:"
   * and the remainder of the response after the "error:" line is not empty.
   */
  private String checkJuniperMCliResponseForError(String responseString, String[] validResponses)
          throws SolutionsTelnetException {
    /*
     * Look for a '^' in the response string which is at the start of a line
     * (or the entire response string)
     */
    int capIndex = 0;
    int offset = 0;
    // When "error:" is present, the caret search is skipped and capIndex stays 0. The tail after
    // the first line of the response is then checked below.
    if (!responseContains(responseString, "error:")) {
      do {
        capIndex = responseString.indexOf('^', offset);
        if (capIndex < 0) {
          return responseString;
        }
        int lineStart = responseString.lastIndexOf('\n', capIndex);
        // A '^' counts as a cursor marker only when nothing but whitespace precedes it on its
        // line. Otherwise the search continues after it. capIndex -1 is used as the loop's "keep
        // searching" value.
        if (responseString.substring(lineStart + 1, capIndex).trim().length() > 0) {
          offset = capIndex + 1;
          capIndex = -1;
        }
      } while (capIndex < 0); // <0 means not found
    }
    /*
     * From the position of the '^' character, find the next '\n' character.
     * From that position on to the end of the string, drop any lines which
     *  contain any of the warning strings.
     * If anything remains, throw an exception.  Otherwise return silently.
     */
    int eol = responseString.indexOf('\n', capIndex);
    String remainingResponse = responseString.substring(eol + 1);
    remainingResponse = dropWarnings(remainingResponse).trim();
    responseString = responseString.substring(0, eol + 1) + remainingResponse;
    // Anything left after the marker line, once warnings are dropped, is treated as a device
    // error. Example: "set x\n   ^\nsyntax error\n" throws, while "   ^\n" alone returns normally.
    if (remainingResponse.length() > 0) {
      throw new SolutionsTelnetException(responseString);
    }
    return responseString;
  }


  public String dropWarnings(String responseString) throws SolutionsTelnetException {
    /*
     * Drop any lines which contain any of the warning strings.
     */
    String[] warnings = getWarnings();
    int lineEnd, lastLineEnd = -1;
    // Lines are delimited by '\n' only. Text after the final '\n' is never examined or dropped.
    while ((lineEnd = responseString.indexOf('\n', lastLineEnd + 1)) >= 0) {
      // Warning strings are stored upper-cased by getWarnings(), so each line is upper-cased
      // before the substring test. The match is therefore case-insensitive.
      String line = responseString.substring(lastLineEnd + 1, lineEnd).toUpperCase();
      boolean dropLine = false;
      for (int i = 0; i < warnings.length; i++) {
        if (line.indexOf(warnings[i]) >= 0) {
          dropLine = true;
          break;
        }
      }
      if (dropLine) {
        // This removes the text from just after the previous line end up to the current '\n',
        // keeping that '\n'. When the first line is dropped (lastLineEnd -1), everything before
        // the '\n' goes and the string now begins with '\n'.
        responseString = (lastLineEnd >= 0 ? responseString.substring(0, lastLineEnd) : "") +
                         responseString.substring(lineEnd);
        // the kept line end now sits where the dropped line started
        lastLineEnd = (lastLineEnd >= 0 ? lastLineEnd : 0);
      }
      else {
        lastLineEnd = lineEnd;
      }
    }
    return responseString;
  }


  /**
   * Get the list of warnings at which a '%' is allowed in the response, by
   *  opening the warnings file and reading all the lines which contain a
   *  non-whitespace character.
   */
  private String[] getWarnings() throws SolutionsTelnetException {
    // The warnings list is loaded once per instance from the classpath root, and the result is
    // cached in the field. Blank lines are ignored. A missing file is an error on every call,
    // because nothing is cached in that case.
    if (warnings == null) {
      InputStream is = this.getClass().getResourceAsStream("/" + SolutionsTelnet.WARNINGS_FILE);
      if (is == null) {
        throw new SolutionsTelnetException("Warnings list file " + SolutionsTelnet.WARNINGS_FILE + " not found");
      }
      List<String> ar = new ArrayList<String>();
      BufferedReader br = null;
      try {
        br = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
          line = line.trim();
          if (line.length() > 0) {
            ar.add(line.toUpperCase());
          }
        }
      }
      catch (java.io.IOException ex) {
        throw new SolutionsTelnetException("Failed to read warnings list file " + SolutionsTelnet.WARNINGS_FILE, ex);
      }
      finally {
        if (br != null) {
          try {br.close();} catch (Exception ex) {Logger.log(ex);}
        }
      }

      // An empty file gives an empty array. With no warnings, any '%' line is treated as an error
      // by checkResponseForError.
      warnings = ar.toArray(new String[ar.size()]);
    }

    return warnings;
  }



  /**
   * Determines whether the supplied response returns true, an exception or false.
   * @param testName The name of the test to perform.
   * @param responseString The response to be tested.
   * @returns True if the test succeeds, false if it fails.
   * @throws IOException if some other IO problem occurred
   */
  public boolean testResponse(String testName, String responseString, String scriptName) throws IOException {
    return getScriptSet().performTest(scriptName, testName, responseString, this, getScriptProperties());
  }


  /**
   * This method is deprecated - use
   *  <code>testResponse(String,String,String)</code> instead.
   * @param testName The name of the test to perform.
   * @param responseString The response to be tested.
   * @returns True if the test succeeds, false if it fails.
   * @throws IOException if some other IO problem occurred
   */
  @Deprecated
  private boolean testResponse(String testName, String responseString) throws IOException {
    return getScriptSet().performTest(testName, responseString, this, getScriptProperties());
  }


  /**
   * Indicate whether a particular script is defined for this telnet adapter.
   */
  public boolean hasScript(String scriptName) throws com.lanlaria.solution.common.telnet.SolutionsTelnetException, IOException {
    return getScriptSet().hasScript(scriptName, this, getScriptProperties());
  }


  /**
   * Run a particular script from the currently registered script set.
   * @param scriptName The name of the script to run.
   * @return The responseString returned by running the script.
   * @throws SolutionsTelnetException if an error occurs during execution
   * @throws IOException if some other IO problem occurred
   */
  public String runScript(String scriptName) throws SolutionsTelnetException, IOException {
    // Script-driven sessions default to no wrap detection unless the prepare phase or an earlier
    // read already settled the value.
    if (wrapDetection == null) {
      wrapDetection = Boolean.FALSE;
    }
    // The script receives the last saved response as its starting input.
    String result = getScriptSet().runScript(scriptName, getResponse(), this, getScriptProperties());
    captureResponse(result);
    return result;
  }


  private ScriptSet getScriptSet() throws IOException {
    // The script set is built once, on first use, from the definitions file set at that moment.
    // Later calls to setScriptDefinitionsFile() have no effect on it.
    if (scriptSet == null) {
      FileResolver fileResolver = new FileResolver(db);

      if (callingFunction != null) {
        if (callingFunction instanceof SolutionsFunction) {
          fileResolver.setTestCaseGenerator(((SolutionsFunction)callingFunction).getTestCaseGenerator());
          fileResolver.setTestCasePlayer(((SolutionsFunction)callingFunction).getTestCasePlayer());
        }
      }
      scriptSet = new ScriptSet(getScriptDefinitionsFile(), db, functionParameters, fileResolver);
    }
    return scriptSet;
  }


  /**
   * Run the commands script against a particular line of the commands lines array.
   * @param command The command string being executed.
   * @param line The condition and command strings concatenated.
   * @return The result of running the script.
   * @throws IOException if some other IO problem occurred
   */
  public String runCommand(String command, String line) throws IOException {
    return runCommand(command, line, "commands");
  }


  /**
   * Run the commands script against a particular line of lines array.
   * @param command The command string being executed.
   * @param line The condition and command strings concatenated.
   * @param scriptName The name of the script used to execute commands (usually "commands".)
   * @return The result of running the script.
   * @throws IOException if some other IO problem occurred
   */
  public String runCommand
      (String command, String line, String scriptName) throws IOException {
    setScriptProperty("line", line);
    // A debug level of -1 suppresses logging of the command when send debugging is off.
    setScriptProperty("command", command, debugSendsEnabled() ? 5 : -1);

    return runScript(scriptName);
  }


  //============================= Input/Output capture ===========================


  private void captureInput(String input) throws IOException {
    if (debugSendsEnabled == false) {
      input = "[" + input.length() + " bytes]";
    }
    if (listeners != null) {
      for (int i=0; i < listeners.size(); i++) {
        listeners.get(i).input(input);
      }
    }
  }


  private void captureOutput(String output) throws IOException {
    if (listeners != null) {
      for (int i=0; i < listeners.size(); i++) {
        listeners.get(i).output(output);
      }
    }
  }


  private void captureResponse(String responseString) throws IOException {
    if (listeners != null) {
      for (int i=0; i < listeners.size(); i++) {
        listeners.get(i).response(responseString);
      }
    }
  }


//================ disconnect =============================================


  /**
   * Close the telnet connection
   * @throws SolutionsTelnetException
   */
  public void disconnect() throws SolutionsTelnetException {

    try {
      if (isConnected()) {
        db.out("Disconnecting telnet session", 3);
        // In replay mode there is no socket, so only the listeners are closed.
        if (replyMaker == null) {
          telnet.disconnect();
        }
        if (listeners != null) {
          for (int i=0; i < listeners.size(); i++) {
            listeners.get(i).close();
          }
        }
      }
      // The test case writer is detached even when not connected, so a later connectOnly() can
      // register a new one. addListener ignores duplicates.
      if (testCaseWriter != null) {
        removeListener(testCaseWriter);
        testCaseWriter = null;
      }
    }
    catch (java.lang.Exception ex) {
      throw new SolutionsTelnetException("Problem disconnecting: " + ex, ex);
    }
    finally {
      // The connection is marked closed even if disconnecting or closing a listener fails.
      connected = false;
    }
  }


  /**
   * Disconnect not resumable.
   * If there's an exception and not resumable, we'll disconnect, as
   * something has gone wrong and there's no sense making the connection re-usable,
   * as it might be reserved twice and overlapping transactions on the same connection.
   * @param ex
   * @param resumableDefault
   */
  public void disconnectIfNotResumable(Throwable ex, String resumableDefault) {
    String resumable = resumableDefault;
    if (ex instanceof SolutionsTelnetException) {
      SolutionsTelnetException ste = (SolutionsTelnetException)ex;
      // An explicit resumable value on the exception overrides the caller's default. Only "false"
      // triggers a disconnect.
      if ("default".equals(ste.getResumable()) == false) {
        resumable = ste.getResumable();
      }
    }
    if ("false".equals(resumable)) {
      try {
        disconnect();
      }
      catch (Exception exDisconnect) {
        Logger.log(exDisconnect);
      }
    }
    if (ex instanceof SolutionsTelnetException) {
      ((SolutionsTelnetException)ex).setResumable("true");
    }
  }

  // Trace output hook; messages are discarded.
  private void output(String msg) {
  }

}
