package com.lanlaria.solution.functions;

import axiom.safe.exceptions.SafeException;
import axiom.safe.exceptions.SafeFunctionException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;

import java.util.StringTokenizer;

/**
 * Telnet to a box and read files
 */
public class TelnetFileReader extends SolutionsFunction
{
    public static final String TELNETUSERNAME = "TELNETUSERNAME";
    public static final String TELNETPASSWORD = "TELNETPASSWORD";
    public static final String RESOURCENAME   = "RESOURCENAME";
	public static final String FILE           = "FILE";

    private Resource telnetResource = null;
    private boolean writeToDB = true;   // false for command line tests, so parameters are not read
    private String resourceName = "";  // need to be able to override later in command line tests
    private SolutionsTelnet telnet;
	protected String username;
	protected String password;
	protected String enablePwd;
 	private int level  = 4;
    private String file = "/opt/netmgt/conexec/jidm/bin/etc/CosEventChannel.ior"; // default to this 
	private StringBuffer output;

	public TelnetFileReader() {}

	public TelnetFileReader ( Resource[] assocRes, Debug d, int level ) {
		super( assocRes, d, level);
		setUpdateActivity(false);
	}

	public TelnetFileReader(SolutionsFunction parent) {
		super(parent);
        setUpdateActivity(false);
	}

	@Override
	protected String getCaptureSpecFile() {
		return null;
	}

	/**
	 * this method calls telnet resource to supply parameters for connection and then connects
	 * it is used to fetch the files using telnet
	 */
	@Override
	public Object executeSolutions(Parameter[] param) throws SafeException {

		try {
			output = new StringBuffer();
            // if command line testing don't need the next bit
            if (writeToDB ) {
				username = (String) getParameter(param, TELNETUSERNAME);
				password = (String) getParameter(param, TELNETPASSWORD);
                resourceName =   (String) getParameter(param, RESOURCENAME);
				file = (String) getParameter(param, FILE);
            }
			// create telnetResource and use it to spawn connection
			telnetResource = new Resource(resourceName, 23);
	    	telnetResource.setResponseTimeOut( CallUtils.getLongParameter(param, "RESPONSE_TIMEOUT",
				15000L));
			telnetResource.setConnectTimeOut( CallUtils.getLongParameter(param, "CONNECT_TIMEOUT",
				15000L));
			telnetResource.setNumberConnectRetries( CallUtils.getIntParameter(param, "CONNECT_RETRIES",
				3));

			telnetResource.addParameter(new Parameter(TELNETUSERNAME, String.class.getName(), username));
			telnetResource.addParameter(new Parameter(TELNETPASSWORD, String.class.getName(), password));

			telnetResource.addParameter(new Parameter("CHASSIS_TYPE", String.class.getName(), getParameter(param, "CHASSIS_TYPE","solaris")));
			telnetResource.addParameter(new Parameter ("CONNECTIONTYPE", String.class.getName(), getParameter(param, "CONNECTIONTYPE","cli")));
			telnetResource.addParameter(new Parameter("SERVER_PORT", String.class.getName(), getParameter(param, "SERVER_PORT", "23")));
			telnetResource.addParameter(new Parameter("CONNECTION_METHOD", String.class.getName(), getParameter(param,"CONNECTION_METHOD","plain")));
			telnetResource.addParameter(new Parameter("HandShaking", String.class.getName(), getParameter(param,"HandShaking","Y")));
			telnetResource.addParameter(new Parameter("Encoding", String.class.getName(), getParameter(param,"Encoding","ISO-8859-1")));

			getDebug().out("creating FileReader with "+ telnetResource, level);
            telnet = new SolutionsTelnet(telnetResource, this, param, getDebug());
			telnet.connectAndLogin();

			try {
                // The file path is quoted so spaces or shell characters in it reach "more" as one
                // argument.
                String response = telnet.runCommand("more "+shellQuote(file), "1");
                // put response into 'output', enumerate lines; the last line is skipped
                StringTokenizer lineTokenizer = new StringTokenizer(response,"\n\r");
                // The final token is left out, so a response of N lines yields at most N-1 lines
                // of output; a response with no line breaks yields nothing.
                int numLines = lineTokenizer.countTokens() - 1;
                for (int i=0; i<numLines; i++) {
                    String line = lineTokenizer.nextToken();
                    // Drops the echoed command line. Lines are appended with no separator, so the
                    // result is the file content with line breaks removed.
                    if (!line.startsWith("more ") ) {
                        output.append(line);
                    }
                }

			} finally {
				//logout
				telnet.runScript("exit");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including from the exit script, is wrapped so callers see a single
			// error type with the cause attached.
			throw new SafeFunctionException(1L, "Failure in TelnetFileReader - " + ex.toString(), ex);
		} finally {
			// This runs even when connectAndLogin or resource setup failed, so a disconnect error
			// is only logged and never hides the original exception.
			try {
				telnet.disconnect(); // Close connection to host.
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
		return output.toString();
	}

	/**
	 * Wraps a value in single quotes so the remote shell reads it as one literal argument.
	 */
	private static String shellQuote(String value) {
		// Each embedded single quote becomes '\'' (close quote, escaped quote, reopen), e.g. a'b
		// becomes 'a'\''b'. A null value becomes the literal text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	// for command line testing
	public static void main (String[] args) throws Exception {
		try {
			TelnetFileReader test = new TelnetFileReader(null, null, 6);
            if (args.length == 4) {
                test.resourceName = args[0];
                test.username = args[1];
                test.password = args[2];
				test.file = args[3];
            } else { // default test box
                test.resourceName = "testhost.example";
                test.username = "root";
                test.password = "<password>";
				test.file = "/opt/netmgt/conexec/jidm/bin/etc/CosEventChannel.ior";
            }
			// Must be set before execute so that executeSolutions keeps the fields assigned above.
			test.writeToDB = false;
			Parameter[] param = new Parameter[1];
			param[0] = new Parameter( "CAPTURE_TEST_CASE","String","YES");
			System.out.println(test.execute(param));
		} catch ( Exception ex) {
			ex.printStackTrace();
		}
	}

}
