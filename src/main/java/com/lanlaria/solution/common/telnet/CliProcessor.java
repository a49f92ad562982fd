package com.lanlaria.solution.common.telnet;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.functions.SolutionsFunction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

/**
 * Processes CLI commands through a telnet session
 */
public class CliProcessor {
	/** Connect mode - "config" */
	public static final String CONFIG = "config";
	/** script property name: config-mode - used to indicate current mode */
	private static final String CONFIG_MODE = "config-mode";
	/** script property name: keep-config-mode */
	private static final String KEEP_CONFIG_MODE = "keep-config-mode";
	/** Script name used when no commit script is found and called from XSL - exit script is run instead */
	private static final String XSL_NO_COMMIT = "xsl-no-commit";
	/** Debug output */
	private Debug db;
    /** Resource that the call is being made to */
	private Resource resource = null;
	/** Function with connectivity */
	private SolutionsFunction callingFunction;
	/** Number of levels nesting if called from original XSL script */
	private int xslNesting = 0;
	/** Telnet functionality : connection with current location */
	private SolutionsTelnet telnet;
	/** Environment passed to us */
	private CliProcessorEnvironment environment;
	/** Capture for telnet session */
	private TelnetCapture telnetCapture;
	/** Message level for normal info/feedback messages */
	private int messageLevel = 4;
	/** Connect mode - defaults to config */
	private String connectMode = CONFIG;
	/** Indicates %connect-mode has been used */
	private boolean hadConnectMode = false;
	/** If set (%on-resume on), commands are run on the current telnet stack */
	private boolean onResume = false;
	/** Use to protect against access by different threads */
	private final Object statusLock = new Object();
	/** Current command list */
	private String configData;
	/** Current total number of lines to process */
	private int totalLines = -1;
	/** Current line */
	private String currentLine = null;
	/** Current line number */
	private int currentLineNumber = 0;
	// Personality script names to use
	/** Config mode - if present, use this script to enable configuration */
    private String configModeScript = CONFIG_MODE;
	/** CLI script */
	private String commandsScript = "commands";
	/** Tests off of telnet */
	private String testScript = commandsScript;
	/** Nested/piggyback telnet CLI script */
	private String telnetScript = "telnet";
	/** Config commit script - if null, the "commit" script will be executed if present; else exit may be called */
	private String commitScript = null;
	/** Config abort script - if null, the "abort" script will be executed if present */
	private String abortScript = null;
	/** Telnet exit script */
	private String exitScript = "exit";

	/**
	 * Constructor
	 * @param parentDebug parent Debug instance
	 * @param callingFunction function with connectivity etc.
	 * @param resource Resource to be updated
	 * @param xslNesting Number of levels nesting if called from original XSL script
	 */
	public CliProcessor(Debug parentDebug, SolutionsFunction callingFunction, Resource resource, int xslNesting) {
		this.db = DebugFactory.getDebug(parentDebug, getClass());
		this.callingFunction = callingFunction;
		this.resource = resource;
		this.xslNesting = xslNesting;
    }

	/**
	 * Initialize SolutionsTelnet - used when it has not yet been created
	 * @param param request parameters
	 * @param environment environment
	 * @throws SafeException if the telnet session cannot be created
	 */
	public void initTelnet(Parameter[] param, CliProcessorEnvironment environment) throws SafeException {
		// Each processor drives a single session. It must get exactly one of initTelnet or
		// setTelnet.
		if (this.telnet != null) {
			throw new IllegalStateException("SolutionsTelnet already initialized for " + telnet.getResource().getName());
		}

		// The connection type must be defaulted before the session is built from the resource.
		defaultConnectionType(resource);
		telnet = new SolutionsTelnet(resource, callingFunction, param, getDebug());
		telnet.setTimeout(resource.getResponseTimeOut());
		// Encoding and HandShaking are added only if they are absent, so explicit resource
		// settings win.
		if (CallUtils.getResourceParameter(resource, "Encoding", null) == null) {
			resource.addParameter(
				new Parameter("Encoding", "String", "ISO-8859-1") );
		}
		if ( CallUtils.getResourceParameter(resource, "HandShaking", null) == null ) {
			resource.addParameter(
				new Parameter("HandShaking", "String", "Y") );
		}
        setEnvironment(environment);
	}
	
	/** Get telnet session */
	public SolutionsTelnet getTelnet() {
		return telnet;
	}

	/**
	 * Set SolutionsTelnet - used when resuming existing session
	 * @param telnet SolutionsTelnet instance
	 * @param environment environment
	 */
	public void setTelnet(SolutionsTelnet telnet, CliProcessorEnvironment environment) {
		if (this.telnet != null) {
			throw new IllegalStateException("SolutionsTelnet already initialized for " + this.telnet.getResource().getName());
		}

		this.telnet = telnet;
        setEnvironment(environment);
	}

    private void setEnvironment(CliProcessorEnvironment environment) {
        // If a capture writer was provided, add capture
        this.environment = environment;
        // Capture commands in the script do nothing unless a capture writer was supplied here.
        if (environment.getPercentCaptureWriter() != null) {
            telnetCapture = new TelnetCapture();
            telnetCapture.setCaptureWriter(environment.getPercentCaptureWriter());
            telnet.addListener(telnetCapture);
        }
	}

	/** Establish connection */
	private void connectTelnet(TelnetStack resumeStack) throws SolutionsTelnetException, IOException {
		// A null resume stack means a fresh run: log in if needed, then enter config mode when the
		// mode is "config". A resume only reconnects the saved stack and does not enter config
		// mode again.
		if (resumeStack == null) {
			// Connect first time around
			if (telnet.isConnected() == false) {
				telnet.setScriptProperty("line", "<initializing>");
				telnet.setScriptProperty("connect-mode", connectMode);
				TelnetStack telnetStack = new TelnetStack(null);
				telnetStack.connectAndLogin(telnet);
			}
		
			if (CONFIG.equals(connectMode)) {
				// Put into "config mode"
				configMode();
			}
		} else if (! telnet.isConnected()) {
			// Resume existing connection
			getDebug().out("Resuming telnet connection, before continuing CLI script ...", 3);
			resumeStack.resume(telnet);
			getDebug().out("... telnet connection resumed", 3);
		}
	}

	/** Put into "config mode" */
	private void configMode() throws IOException {
		// Enter config mode unless already in it
		boolean configMode = CallUtils.isTrue(telnet.getScriptProperty(CONFIG_MODE));
		// The config-mode property guards against entering twice, for example once at connect and
		// again on an explicit %config-mode line.
		if (! configMode) {
			TelnetStack telnetStack = new TelnetStack(telnet.getCurrentStack());

		    // Do nothing if no script found
			if (configModeScript != null && configModeScript.trim().length() > 0) { 
				telnet.setScriptProperty("line", "<config-mode>");
				// Note that only the commit/abort we get on exit will be the current one
				telnetStack.runScript(telnet, configModeScript, getCommitScript(), getAbortScript());
			}
			// This is set even when no config-mode script runs, so commit and abort still act on
			// this level.
			telnet.setScriptProperty(CONFIG_MODE, "true");
			telnet.setScriptProperty("connect-mode", connectMode);

			// The marked level is the one commit and abort later pop back off.
			telnetStack.mark(telnet);
		}
	}


	/**
	 * Send commands in CLI format to telnet session
	 * @param configData CLI commands, one per line
	 * @param param request parameters - required for backup
	 * @param connectMode connect mode
	 * @throws Exception if problem encountered
	 */
	public void sendCommands(String configData, Parameter[] param, String connectMode) throws Exception {
		synchronized (statusLock) {
			// The progress and status readers take the same lock, so they never see a new script
			// with the old line counters.
			this.connectMode = connectMode;
			this.configData = configData;
			totalLines = -1;
			currentLine = null;
			currentLineNumber = 0;
		}
		boolean keepConfigMode;
		try {
			// Turn string containing CLI commands into a reader
			BufferedReader clob = new BufferedReader(new StringReader(configData));
			sendCommands(clob, resource, param, 0, null, true, null);
			// %keep-config-mode skips the commit or abort for this call only. The flag is cleared
			// so the next call behaves normally again.
			keepConfigMode = CallUtils.isTrue(telnet.getScriptProperty(KEEP_CONFIG_MODE));
			if (! keepConfigMode) {
				commit();
			}
			else {
				telnet.setScriptProperty(KEEP_CONFIG_MODE, "false");
			}
		} catch (Exception ex) {
			try {
				keepConfigMode = CallUtils.isTrue(telnet.getScriptProperty(KEEP_CONFIG_MODE));
				if (! keepConfigMode) {
					abort();
				}
				else {
					telnet.setScriptProperty(KEEP_CONFIG_MODE, "false");
				}
			}
			catch (Exception exAbort) {
				Logger.log(exAbort);
			}
			// The original failure is rethrown. An abort failure is only logged, so it cannot hide
			// the cause.
			throw ex;
		}
	}
	
	/**
	 * Send commands in CLI format to telnet session
	 * @param clob CLI commands, one per line
	 * @param nesting number of nestings of current nested %begin blocks (maybe contained in %test)
	 * @param blockName block name from %begin
	 * @param processCommands true if no test failed at this nesting level
	 * @param initialStack initial stack
	 * @throws Exception if problem encountered
	 */
	private void sendCommands(BufferedReader clob, Resource initialResource, Parameter[] param, int nesting, String blockName, boolean processCommands, TelnetStack initialStack) throws Exception {
		Resource currentResource = initialResource;
		Resource nestedResource = null;
		String clobLine;
		String resumable;
		String line;
		// Certain commands indicate execution cannot be resumed at this point
		resumable = "true";
		// The caller's stack is copied so that reassigning or restoring it in this block cannot
		// move the caller's own marker. A null stack stays null until the first command connects.
		initialStack = initialStack != null ? initialStack.copy() : null;
		boolean inFinally = false;
		// Set to true if block does not have %test or if %test succeeds, false if not.  Decides whether a following %begin block is processed
		boolean lastTestResult = true;
		boolean currentTestResult ;
		// First failure within a nested block, reported when the block is complete
		Exception failure = null;
		
		// "set" is implied prefix for commands inside "{" ... "}" blocks (Juniper M Series CLI only)
		boolean juniperMCli = "juniper m".equalsIgnoreCase(getChassisType(resource)) && "cli".equalsIgnoreCase(getConType(resource));
		Stack<String> prefixes = null;
		String prefix = "set ";
		if (juniperMCli) {
			prefixes = new Stack<String>();
		}
		
		while ((clobLine = clob.readLine()) != null) {
			line = clobLine.trim();
			synchronized (statusLock) {
				currentLineNumber++;
				currentLine = line;
				resumable = "true";
				currentTestResult = true;
			}

			try {
				if (juniperMCli) {
					// Indicates "{" may or may not be present to indicate child commands come next
					// Note that some parameters are formatted over multiple lines, ending with ";"
					// We don't currently support mixing set prefix inside of {}
					assert prefixes != null;
					int index = line.indexOf('{');
					if (index >= 0) {
						// Indicates '{' follows
						prefixes.push(prefix);
						// Each '{' pushes the old prefix and adds the text before the brace.
						// Example: "interfaces {" turns "set " into "set interfaces ", and a later
						// "unit 0;" becomes "set interfaces unit 0".
						prefix = prefix + line.substring(0,index).trim() + " ";
						continue;
					}
					// Remove ';'
					index = line.indexOf(';');
					if (index >= 0) {
						// The prefix is added only to lines that contain ';'. A line with neither
						// ';' nor '{' is sent unchanged.
						line = prefix + line.substring(0,index).trim();
					}
					index = line.indexOf('}');
					// A '}' restores the prefix that was in force before the matching '{'. With no
					// matching '{' the script is rejected, because the stack is empty.
					if (index >= 0) {
						if (prefixes.isEmpty()) {
							throw new SafeException(3L, "Unmatched closing brace on line " + currentLineNumber, null);
						}
						// Pop prefix off stack, implies "}" follows
						prefix = prefixes.pop();
						continue;
					}
				}
				
				String lineUpper = line.toUpperCase();
				/* Set script properties that control execution of telnet CLI script */
				if (lineUpper.startsWith("%PAUSE") || lineUpper.startsWith("PAUSE")) {
					// The delay is the second word, in milliseconds. A pause runs even in skipped
					// blocks, because it is handled before the processCommands check.
					long ms = Long.parseLong(ConfigParser.getNth(2, line));
					getDebug().out("Pause " + ms + "ms", messageLevel);
					try { Thread.sleep(ms); } catch(InterruptedException ex) {}
					
				}
				else if (lineUpper.startsWith("%CONNECT-MODE") || lineUpper.startsWith("%CONNECTMODE")) {
					connectMode = ConfigParser.getNth(2, line);
					hadConnectMode = true;
					if (connectMode == null || connectMode.trim().length() == 0) {
						throw new IllegalArgumentException("Invalid connect mode at line " + currentLineNumber + ": " + line);
					}
					telnet.setScriptProperty("connect-mode", connectMode);
				}
				else if (lineUpper.startsWith("%REM")) {
					getDebug().out(line, 3);
				}
				else if (lineUpper.startsWith("%LOG")) {
					Logger.log(line);
				}
				else if (lineUpper.startsWith("%SET")) {
					String propertyName = ConfigParser.getNth(2, line);
					// The value is everything after the property name and one separator. Example:
					// "%set foo bar baz" gives name "foo" and value "bar baz". A name at the very
					// end of the line gives an empty value.
					int index = line.indexOf(propertyName) + propertyName.length() + 1;
					String propertyValue;
					if (index < line.length()) {
						propertyValue = line.substring(index);
					}
					else {
						propertyValue = "";
					}
					getDebug().out("Setting script property \"" + propertyName + "\" to \"" + propertyValue + "\"", messageLevel);
					telnet.setScriptProperty(propertyName, propertyValue);
				}
				else if (lineUpper.startsWith("%KEEP-CONFIG-MODE") || lineUpper.startsWith("%KEEPCONFIGMODE")) {
					telnet.setScriptProperty(KEEP_CONFIG_MODE, "true");
				}
				else if (lineUpper.startsWith("%CONFIG-MODE-SCRIPT") || lineUpper.startsWith("%CONFIGMODESCRIPT")) {
					configModeScript = ConfigParser.getNth(2, line);
				}
				else if (lineUpper.startsWith("%COMMANDS-SCRIPT") || lineUpper.startsWith("%COMMANDSSCRIPT") || lineUpper.startsWith("%COMMAND-SCRIPT") || lineUpper.startsWith("%COMMANDSCRIPT")) {
					commandsScript = ConfigParser.getNth(2, line);
					if (commandsScript == null || commandsScript.trim().length() == 0) {
						throw new IllegalArgumentException("Invalid commands script at line " + currentLineNumber + ": " + line);
					}
				}
				else if (lineUpper.startsWith("%TEST-SCRIPT") || lineUpper.startsWith("%TESTSCRIPT") || lineUpper.startsWith("%TESTS-SCRIPT") || lineUpper.startsWith("%TESTSSCRIPT")) {
					testScript = ConfigParser.getNth(2, line);
					if (testScript == null || testScript.trim().length() == 0) {
						throw new IllegalArgumentException("Invalid test script at line " + currentLineNumber + ": " + line);
					}
				}
				else if (lineUpper.startsWith("%TELNET-SCRIPT") || lineUpper.startsWith("%TELNETSCRIPT")) {
					telnetScript = ConfigParser.getNth(2, line);
					if (telnetScript == null || telnetScript.trim().length() == 0) {
						throw new IllegalArgumentException("Invalid telnet script at line " + currentLineNumber + ": " + line);
					}
				}
				else if (lineUpper.startsWith("%COMMIT-SCRIPT") || lineUpper.startsWith("%COMMITSCRIPT")) {
					commitScript = ConfigParser.getNth(2, line);
					// An empty commit script is kept as "" rather than null. That stops the lookup
					// of a "commit" script, so commit only leaves config mode.
					if (commitScript == null) {
						commitScript = "";
					}
				}
				else if (lineUpper.startsWith("%EXIT-SCRIPT") || lineUpper.startsWith("%EXITSCRIPT")) {
					exitScript = ConfigParser.getNth(2, line);
				}
				else if (lineUpper.startsWith("%ON-RESUME")) {
					onResume = "on".equalsIgnoreCase(ConfigParser.getNth(2, line));
				}
	
				else if (lineUpper.startsWith("%BEGIN")) {
					// %begin/%end block
					checkBlocksSupported();
					String nestedBlockName = ConfigParser.getNth(2, line);
					// A nested %begin block runs only if this level is running, no earlier failure
					// is pending (or we are in %finally), and the line just before it was not a
					// failed %test. A skipped block is still read through to its %end, so the
					// lines stay in step.
					boolean processBlock = processCommands && (failure == null || inFinally);
					processBlock &= lastTestResult;
					// The nested call reads from the same reader, so on return this level goes on
					// after the nested %end.
					sendCommands(clob, currentResource, param, nesting + 1, nestedBlockName, processBlock, telnet.getCurrentStack());
				}
				else if (lineUpper.startsWith("%END")) {
					checkBlocksSupported();
					checkAgainstBegin(line, blockName);
					currentResource = initialResource;
					if (nestedResource != null) {
						getDebug().out("\"" + line + "\" - %end block found at different telnet nesting level from %begin.\n" +
								"Missing %EXITTELNET?\n" +
								"  Error on line no " + currentLineNumber + ".", 1);
					}
					// We set resource anyway in case of nested telnet 
					telnet.setResource(initialResource);
					// The top level ignores %end and keeps reading. A nested call returns to its
					// caller, which then reads on from the line after %end.
					if (nesting > 0) {
						break;
					}
				}
				else if (lineUpper.startsWith("%FINALLY")) {
					checkBlocksSupported();
					checkAgainstBegin(line, blockName);
					inFinally = true;
				}
				else if (lineUpper.startsWith("%EXITTELNET") || lineUpper.startsWith("EXITTELNET") || lineUpper.startsWith("%EXIT-TELNET") || lineUpper.startsWith("EXIT-TELNET")) {
					// Only valid if a corresponding %telnet has been issued
					if (nestedResource == null) {
						throw new SolutionsTelnetException(
							"\"" + line + "\" does not have matching telnet request.\n" +
							"  (If using %begin/%end blocks, telnet and exittelnet request must be at same level).\n" +
							"  Error on line no " + currentLineNumber + ".");
					}
					// Switch back to original stack, resource
					telnet.setCurrentStack(initialStack);
					currentResource = initialResource;
					nestedResource = null;
					telnet.setResource(currentResource);
					getDebug().out("%exittelnet: Dropped back to " + currentResource.getName(), 5);
				}

				else if (processCommands && (failure == null || inFinally)) {
					// Before executing any command other than pause, make sure we are connected and in config mode
					connectTelnet(initialStack);
					// Note that initial stack may now be defined, defines mode that finally must be restored to
					// regardless of how deep into disconnects working into double telnet etc.
					initialStack = telnet.getCurrentStack();
					
					if (lineUpper.startsWith("%CAPTUREOUTPUT") || lineUpper.startsWith("CAPTUREOUTPUT") || lineUpper.startsWith("%CAPTURE-OUTPUT") || lineUpper.startsWith("CAPTURE-OUTPUT")) {
	    	            if (telnetCapture != null) {
	                        telnetCapture.setCaptureOutput("on".equalsIgnoreCase(ConfigParser.getNth(2, line)));
	                    }
					}
					else if (lineUpper.startsWith("%CAPTUREINPUT") || lineUpper.startsWith("CAPTUREINPUT") || lineUpper.startsWith("%CAPTURE-INPUT") || lineUpper.startsWith("CAPTURE-INPUT")) {
	    	            if (telnetCapture != null) {
	                        telnetCapture.setCaptureInput("on".equalsIgnoreCase(ConfigParser.getNth(2, line)));
	                    }
					}
					else if (lineUpper.startsWith("%CAPTURE") || lineUpper.startsWith("CAPTURE")) {
	    	            if (telnetCapture != null) {
	                        telnetCapture.setCaptureResponse("on".equalsIgnoreCase(ConfigParser.getNth(2, line)));
	                    }
					}
	
					else if (lineUpper.startsWith("%CONFIG-MODE") || lineUpper.startsWith("CONFIGMODE")) {
						// Enter config mode, if not already in it
						configMode();
					}
					else if (lineUpper.startsWith("%COMMIT")) {
						// May need to log on, in which case possibly will not be able to resume
						commit();
						// commit pops one stack level. If none remains, no further command can run
						// at the expected level.
						if (telnet.getCurrentStack() == null) {
							throw new IllegalStateException("\"" + line + "\": Telnet stack unwound too far\n  Error on line no " + currentLineNumber + ".");
						}
					}
					else if (lineUpper.startsWith("%ABORT")) {
						abort();
						if (telnet.getCurrentStack() == null) {
							throw new IllegalStateException("\"" + line + "\": Telnet stack unwound too far\n  Error on line no " + currentLineNumber + ".");
						}
					}
					else if (lineUpper.startsWith("%TELNET") || lineUpper.startsWith("TELNET")) {
						// Double (or more) telnet
						if (hadConnectMode) {
							// Double telnet switches resource and stack, which %connect-mode and
							// XSL callers do not follow.
							throw new UnsupportedOperationException("%connect-mode and double telnet not currently supported");
						}
						if (xslNesting >= 1) {
							throw new UnsupportedOperationException("Double telnet not supported from XSL (<telnet:cli> tags) - use <telnet:nested>");
						}
						// TELNET <RESOURCENAME> [parameters]
						// or maybe
						// %TELNET <RESOURCENAME> [parameters]
						String ceResourceName = ConfigParser.getNth(2, line);
						currentResource = callingFunction.getResource(ceResourceName);

						// Nested resource can just be repeated setResource, no need for stack of resources
						nestedResource = currentResource;
						SolutionsTelnet.prepareResource(currentResource);
						String telnetCommand = ConfigParser.getNth(1, line);
						if (telnetCommand.startsWith("%")) {
							telnetCommand = telnetCommand.substring(1);
						}
						String target = currentResource.getResourceName();
						// Scripts may want anything else on the command string
						// We don't assume username or address is first thing - may be a "a" or "/" before target
						// We don't use %line because may contain beginning/around "%"
						String tail = line.substring(line.indexOf(ceResourceName) + ceResourceName.length()).trim();
						String amendedLine = (telnetCommand + " " + target + " " + tail).trim();	// Ensure no trailing space if tail blank
						getDebug().out(amendedLine, messageLevel);
						telnet.setScriptProperty("line", String.valueOf(currentLineNumber));
						telnet.setScriptProperty("command", amendedLine);
						telnet.setScriptProperty("target", target);	// resource name from parameters
						telnet.setScriptProperty("tail", tail);	// anything else following resource
						// Change resource
						telnet.setNextResource(currentResource);
						// Note cannot resume from here, because telnet stack will not be found if this happened
						resumable = "false";
						// Log in to nested resource
						TelnetStack telnetStack = new TelnetStack(telnet.getCurrentStack());
						// "exit" is passed as both commit and abort for the nested level, so
						// unwinding it just leaves the nested session.
						String response = telnetStack.runScript(telnet, telnetScript, "exit", "exit");
						getDebug().out("--<" + response, messageLevel);
					}
					else if (lineUpper.startsWith("%BACKUP")) {
						// Backup settings on configured device to be replaced
						backupRouter(currentResource, param, currentLineNumber);
					}
					else if (lineUpper.startsWith("%TEST")) {
						String test = line.substring("%TEST".length()).trim();
						String testName = ConfigParser.getNth(1, test);
						// Example: "%test ok show ver" gives test "ok show ver", testName "ok" and
						// testLine "show ver". A test with no text after its name throws here,
						// because the name is followed by no character.
						String testLine = test.substring(testName.length() + 1).trim();
						String response = runCommand(testLine, String.valueOf(currentLineNumber), testScript);
						// The result is kept only in currentTestResult. It decides whether a
						// directly following %begin block runs and does not stop later plain
						// lines.
						currentTestResult = testResponse(testName, test, response, testScript);
					}
					else if (lineUpper.startsWith("%SCRIPT")) {
						String scriptName = ConfigParser.getNth(2, line);
						// Script must be specified
						int index = line.indexOf(scriptName) + scriptName.length() + 1;
						String commandLine;
						if (index < line.length()) {
							commandLine = line.substring(index);
						}
						else {
							commandLine = "";
						}
						runCommand(commandLine, String.valueOf(currentLineNumber), scriptName);
					}
					else {
						// Send command request and wait for response
						getDebug().out("-->" + line, messageLevel);
						String response = runCommand(line, String.valueOf(currentLineNumber), commandsScript);
						getDebug().out("--<" + response, messageLevel);
					}
				}
			}
			catch (Exception ex) {
				// The session is dropped before anything else when the failing line had marked
				// itself not resumable, for example during a double telnet.
				telnet.disconnectIfNotResumable(ex, resumable);
				// At the top level every failure is thrown at once, and the outer sendCommands
				// then runs abort.
				if (nesting == 0) {
					throw ex;
				}
				// Within nested block, log failure but do not issue it until finally block is complete
				else if (inFinally) {
					if (failure == null) {
						throw ex;
					}
					Logger.log("Failure occurred in finally block.  Original failure:");
					Logger.log(failure);
					Logger.log("Failure occurred in finally block.  Failure in finally:");
					Logger.log(ex);
					String message = "Multiple failures occurred:\n" +
						"  Original failure: " + failure + "\n" +
						"  Finally block failure: " + ex;
					throw new SolutionsTelnetException(message, failure);
				}
				getDebug().out(ex, 3);
				// Only the first failure in a block is kept. Later lines are skipped (see the
				// processCommands test) until %finally or %end.
				if (failure == null) {
					failure = ex;
				}
			}
			// Only the line directly before a %begin counts. Any non-%test line resets
			// currentTestResult to true, so it clears an earlier failed test.
			lastTestResult = currentTestResult;
		}
		// Issue warning if stack is not back at initial level at end of script (or %end)
		if (initialStack != null && telnet.getCurrentStack() != initialStack) {
			getDebug().out("Warning: Line " + currentLineNumber + " - end of CLI script (or %BEGIN/%END) finished at different " +
				"level (double telnet or config-mode stack) than start\n" +
				"  If the telnet session is at a different level than at the start, this may result in unpredictable behaviour on commit or resume.", 3);
		}
		// If subprocedure/finally block scripts fail, same failure reflected
		if (failure != null) {
			if (failure instanceof SolutionsTelnetException) {
				// Note that these failures have already caused disconnect, if not resumable
				((SolutionsTelnetException) failure).setResumable("true");
			}
			throw failure;
		}
	}

	/**
	 * Throw exception if invoked from XSL, which does not support
	 * %BEGIN/%FINALLY/%END blocks - &lt;control:trycatch&gt; is used instead
	 * @throws UnsupportedOperationException if invoked from XSL
	 */
	private void checkBlocksSupported() throws UnsupportedOperationException {
		if (xslNesting >= 1) {
			throw new UnsupportedOperationException("%BEGIN/%FINALLY/%END not supported from XSL (<telnet:cli> tags) - use <control:trycatch>");
		}
	}

	/**
	 * Check %end matches %begin, if %end supplies block name
	 * @param line current line from script
	 * @param blockName name of block from block start
	 * @throws SolutionsTelnetException if %end tag does not match %block name
	 */
	private void checkAgainstBegin(String line, String blockName) throws SolutionsTelnetException {
			String endingBlockName = ConfigParser.getNth(2, line);
			if (endingBlockName != null && endingBlockName.trim().length() > 0 && !endingBlockName.equalsIgnoreCase(blockName)) {
				throw new SolutionsTelnetException("\"" + line + "\" does not match begin tag \"" + blockName + "\" on line no " + currentLineNumber + ".");
			}
	}

	/**
	 * Run telnet script
	 * @param commandLine command to send
	 * @param lineNumber use to identify line in logs
	 * @param scriptName name of script to run
	 * @return response from script
	 * @throws SolutionsTelnetException if script fails
	 * @throws IOException if telnet connection fails
	 */
	private String runCommand(String commandLine, String lineNumber, String scriptName) throws SolutionsTelnetException, IOException {
		String response;
		telnet.setScriptProperty("line", lineNumber);
		telnet.setScriptProperty("command", commandLine);

		if (onResume) {
			// Do *not* ensure connected when resuming - this will result in
			// authentication script running - usually a mistake
			if (telnet.getCurrentStack() == null) {
				throw new IllegalStateException("\"" + commandLine + "\" - no telnet stack available.  Line no " + lineNumber + ".");
			}
			// With %on-resume on, the script runs on the existing stack without the connect or
			// login step. That step could run authentication again on a session that is already
			// logged in.
			response = telnet.getCurrentStack().runScript(telnet, scriptName, null, null);
		}
		else {
			response = telnet.runScript(scriptName);
		}
		return response;
	}
	
	/**
	 * Commit changes
	 * @throws SolutionsTelnetException if script fails
	 * @throws IOException if telnet connection fails
	 */
	private void commit() throws SolutionsTelnetException, IOException {
		// Commit only if in config mode
		// If we had to log in to issue the commit, make sure we are logged in first
		if (! telnet.isConnected()) {
			connectTelnet(null);
		}
		boolean configMode = CallUtils.isTrue(telnet.getScriptProperty(CONFIG_MODE));
		if (configMode) {
			String scriptName = getCommitScript();
			// From a single XSL level with no commit script, the exit script is run instead, and
			// no commit script runs afterwards.
			if (XSL_NO_COMMIT.equals(scriptName)) {
				getDebug().out("Unable to find script \"commit\" for chassis type \"" +
					getChassisType(telnet.getResource()) + "\", connection type \"" + getConType(telnet.getResource()) + "\".  \"exit\" script will be run instead.", 3);
				getDebug().out("Either add a \"commit\" script to allow sessions to be reused, or set %commit-script to blank, or use bypass-commit=\"yes\"", 5);
				// Run exit script instead of commit
				exitTelnet();
				scriptName = null;
			}
			try {
				if (scriptName != null && scriptName.trim().length() > 0) { 
					telnet.setScriptProperty("line", "<commit>");
					telnet.runScript(scriptName);
				}
			}
			finally {
				// Don't attempt to commit again
				telnet.setScriptProperty(CONFIG_MODE, "false");
				// Pop last commit off stack, so abort etc. uses correct stack
				if (telnet.getCurrentStack() != null) {
					telnet.setCurrentStack(telnet.getCurrentStack().getParent());
				}
			}
		}
	}
	
	private String getCommitScript() throws IOException {
		String scriptName = commitScript;
		if (scriptName == null) {
			if (telnet.hasScript("commit")) {
				scriptName = "commit";
			}
			else {
				// Direct CLI use (nesting 0) with no commit script returns null, and commit then
				// only leaves config mode. Deeper XSL nesting cannot continue without a commit
				// script.
				if (xslNesting == 1) {
					scriptName = XSL_NO_COMMIT;
				}
				if (xslNesting > 1) {
					throw new SolutionsTelnetException("Nested telnet not supported - no \"commit\" script found for device type \"" + getChassisType(telnet.getResource()) + "\" in personality file (FileActivationScripts.xml)");
				}
			}
		}
		return scriptName;
	}

	/**
	 * Abort changes
	 * @throws SolutionsTelnetException if script fails
	 * @throws IOException if telnet connection fails
	 */
	private void abort() throws SolutionsTelnetException, IOException {
		// Abort only if connected and in config mode
		boolean configMode = CallUtils.isTrue(telnet.getScriptProperty(CONFIG_MODE));
		// Abort does nothing when disconnected, unlike commit, which logs in first.
		if (telnet.isConnected() && configMode) {
			String scriptName = getAbortScript();
			try {
				// abort script is optional
				if (scriptName != null && scriptName.trim().length() > 0) {
					telnet.setScriptProperty("line", "<abort>");
					telnet.runScript(scriptName);
				}
			}
			finally {
				// Don't allow further attempts to abort
				telnet.setScriptProperty(CONFIG_MODE, "false");
				// Pop last commit off stack, so abort etc. uses correct stack
				if (telnet.getCurrentStack() != null) {
					telnet.setCurrentStack(telnet.getCurrentStack().getParent());
				}
			}
		}
	}

	private String getAbortScript() throws SolutionsTelnetException, IOException {
		String scriptName = abortScript;
		if (scriptName == null) {
			if (telnet.hasScript("abort")) {
				scriptName = "abort";
			}
			else {
				if (xslNesting == 1) {
					getDebug().out("Unable to find script \"abort\" for chassis type \"" +
						getChassisType(telnet.getResource()) + "\", connection type \"" + getConType(telnet.getResource()) + "\".", 3);
					getDebug().out("Adding an \"abort\" script will allow controlled exit - particularly from a nested telnet session", 3);
				}
				if (xslNesting > 1) {
					throw new SolutionsTelnetException("Nested telnet not supported - no \"abort\" script found for device type \"" + getChassisType(telnet.getResource()) + "\"");
				}
			}
		}
		return scriptName;
	}
	
	/**
	 * Exit CLI
	 * @throws SolutionsTelnetException if script fails
	 * @throws IOException if telnet connection fails
	 */
	public void exitTelnet() throws SolutionsTelnetException, IOException {
		if (exitScript != null && exitScript.trim().length() > 0) { 
			telnet.setScriptProperty("line", "<exit>");
			telnet.runScript(exitScript);
		}
	}
	
	/**
	 * Close CLI - may be invoked before login, or after exit, or not at all if there is an error
	 * (Just clears socket connection) 
	 * @throws SolutionsTelnetException if script fails
	 * @throws IOException if telnet connection fails
	 */
	public void closeTelnet() throws SolutionsTelnetException, IOException {
		if (telnet != null) {
			telnet.disconnect();
		}
        getDebug().out("disconnected", messageLevel);
	}

	/**
	 * Get current progress through CLI script, scaled to a range
	 * @param rangeSize allow scaling, for example for progress between 20% and 35%, set range size to 15
	 */
	public int progress(int rangeSize) {
		synchronized (statusLock) {
			// The count is worked out lazily, once per script. sendCommands resets it to -1.
			if (totalLines < 0 && configData != null) {
				totalLines = lineCount(configData);
			}
			if (totalLines > 0 && currentLineNumber > 0 && currentLineNumber <= totalLines) {
				// Line numbers start at 1, so the first line reports 0. Example: line 5 of 10 with
				// rangeSize 15 gives 4*15/10 = 6.
				return (currentLineNumber - 1) * rangeSize / totalLines;
			}
			return 0;
		}
	}
	
	/**
	 * Calculate line count
	 * @param data to count
	 * @return line count
	 */
	public int lineCount(String data) {
		BufferedReader br = new BufferedReader(new StringReader(data)); 
		int lineCount = 0;
	    try {
			while (br.readLine() != null) {
				lineCount++;
			}
		} catch (IOException ioe) {
			Logger.log(ioe);
			// -1 tells progress to report 0.
			lineCount = -1;
		}

	    return lineCount;
	}

	/**
	 * Get string indicating progress through CLI script
	 * @return status such as "Line 15: ifconfig ip ..."
	 */
    public String getStatus() {
    	synchronized (statusLock) {
			if (currentLine != null && currentLineNumber > 0) {
				return "Line " + currentLineNumber + ": " + currentLine;
			}
			return "";
		}
    }

	/**
	 * Backup router configuration
	 * @param r device resource
	 * @param param array containing parameters (device details etc.)
	 * @param lineno line number in CLI script
	 * @throws SolutionsTelnetException if backup fails
	 */
	private void backupRouter(Resource r, Parameter[] param, int lineno) 
		throws SolutionsTelnetException, 
		ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException,
		IllegalAccessException, InstantiationException
	{
		// Create backup function for chassis type
        BackupConfig backup = null;
		try {
			Constructor<BackupConfig> constructor;
			Class<BackupConfig> backupConfigClass;
            // The chassis type defaults to "cisco", so a resource without one gets the Cisco
            // backup. The class is loaded by name, so it must be present on the classpath at run
            // time.
            if (getChassisType(r).toLowerCase().startsWith("cisco")) {
        		backupConfigClass = (Class<BackupConfig>) Class.forName("com.lanlaria.solution.cisco.functions.BackupCisco");
            }
        	else if (getChassisType(r).toLowerCase().startsWith("juniper")) {
        		backupConfigClass = (Class<BackupConfig>) Class.forName("com.lanlaria.solution.juniper.functions.BackupJuniper");
            }
            else {
                throw new SolutionsTelnetException("Unsupported Chassis type :" + getChassisType(r) + ": for backup");
            }
            constructor = backupConfigClass.getConstructor(SolutionsFunction.class);
            backup = constructor.newInstance(callingFunction);
			
		} catch (ExceptionInInitializerError eiie) {
			StringWriter sw = new StringWriter();
			eiie.printStackTrace(new PrintWriter(sw));
			Logger.log(sw.toString());
			Throwable nestedEx = eiie.getException();
			throw new SolutionsTelnetException("Unable to find backup function for :" + getChassisType(r) + ": chassis", nestedEx);
		} catch (InvocationTargetException ite) {
			StringWriter sw = new StringWriter();
			ite.printStackTrace(new PrintWriter(sw));
			Logger.log(sw.toString());
			Throwable nestedEx = ite.getTargetException();
			throw new SolutionsTelnetException("Unable to find backup function for :" + getChassisType(r) + ": chassis", nestedEx);
		}
		// perform the backup
		try {
			// Any backup error is wrapped with the script line number so the failing step can be
			// found.
			backup.backupFrom(telnet, r, param, callingFunction.getDatabaseConnection());
		} catch (Exception ex) {
			throw new SolutionsTelnetException("Backup instruction failed at line " + lineno, ex);
		}
	}

	/**
	 * Check response of test from telnet CLI and record result
	 * @param testName name of test
	 * @param test test text from CLI script
	 * @param response response to test command
	 * @param scriptName script used for test
	 * @return true if test passed
	 * @throws IOException if telnet connection fails
	 */
	private boolean testResponse(String testName, String test, String response, String scriptName) throws IOException {
		TestResult testResult = new TestResult(test, telnet.testResponse(testName, response, scriptName), response);
		environment.addTestResult(testResult);
		getDebug().out("Test result for " + test + " = " + testResult.isPassed(), messageLevel);
		return testResult.isPassed();
	}

	/**
	 * If device is Juniper M Series, default connection type to XML
	 * @param resource device resource
	 */
	private void defaultConnectionType(Resource resource) {
		String connType = (String) CallUtils.getResourceParameter(resource, "CONNECTIONTYPE", null);
		// The default is applied only when no connection type is set at all.
		if (connType == null && "juniper m".equalsIgnoreCase(getChassisType(resource))) {
			resource.addParameter(new Parameter("CONNECTIONTYPE", String.class.getName(), "xml"));
		}
	}
	
	/** Get chassis type or default to "cisco" */
	private String getChassisType(Resource r) {
		return (String) CallUtils.getResourceParameter(r, "CHASSIS_TYPE", "cisco");
	}

	/** Get connection type
	 * @param r Resource
	 * @return connection type (default to XML)
	 */
	private String getConType(Resource r) {
		return (String) CallUtils.getResourceParameter(r, "CONNECTIONTYPE", "xml");
	}

	/** Debug output */
	private Debug getDebug() {
		return db;
	}
}
