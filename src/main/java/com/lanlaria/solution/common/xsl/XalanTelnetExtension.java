/*
 * Implements Xalan extension elements that let an XSL transform drive telnet sessions: connect,
 * command, cli, nested, setproperty and disconnect. Top-level sessions are cached per resource
 * name in telnets, and currentNesting holds the session and CLI state in effect while an element
 * body is evaluated inside a session. The command, cli and nested elements snapshot currentNesting
 * first, then restore it with unwindTo on success or resetTo on failure. When a test case player
 * cannot replay "telnet-capture", connect and command return recorded responses, and a generator
 * saves requests and responses under a counter-based prefix. The cli element buffers its body text
 * and pushCliData sends it through a CliProcessor, whose progress and status checkProgress and
 * checkStatus read under cliProcessorLock.
 */
package com.lanlaria.solution.common.xsl;

import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.CliProcessor;
import com.lanlaria.solution.common.telnet.CliProcessorEnvironment;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.TelnetStack;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.functions.SolutionsFunction;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class XalanTelnetExtension extends XalanProtocolBase {
	// these may be specified in telnet:cli elements
	public static final String CAPTURE_ATTRIBUTE = "capture-attribute";
	public static final String RETURN_ONLY = "return-only";
	public static final String BOTH = "both";
	/**
	 * Valid percent-capture-mode values: capture-attribute returns an empty string and writes the
	 * capture to the environment writer, return-only returns the capture without writing it, and
	 * both does each.
	 */
	private static final List<String> PERCENT_CAPTURE_MODES = Arrays
			.asList(CAPTURE_ATTRIBUTE, RETURN_ONLY, BOTH);

	/**
	 * Top-level sessions keyed by resource attribute value; entries are removed by disconnect, by
	 * a failed connect in getTelnet, and by close.
	 */
	private Map<String, SolutionsTelnet> telnets = new HashMap<String, SolutionsTelnet>();
	/**
	 * A null telnet here means no session element is being evaluated, which is what connect and
	 * disconnect check before they run.
	 */
	private TelnetNesting currentNesting = new TelnetNesting();

	/**
	 * Guards cliProcessor, progressBefore and progressAfter, so checkProgress and checkStatus see
	 * a consistent set while pushCliData sets and clears them.
	 */
	private final Object cliProcessorLock = new Object();
	private CliProcessor cliProcessor;
	private int progressBefore;

	private int progressAfter;

	/**
	 * Snapshot of per-session state, taken before an element changes it and copied back
	 * afterwards.
	 */
	private class TelnetNesting {
	    SolutionsTelnet telnet = null;
	    TelnetStack telnetStack = null;
	    int nestingLevel = 0;
	    ElemExtensionCall cliExtElem = null;
	    String testCasePrefix = null;
	    StringWriter cliWriter = null;
	    StringWriter percentCaptureWriter = null;
	    int cliRequestNumber = 1;
	    String connectMode = null;
	    
	    private TelnetNesting() {
	        // empty constructor
        }
	    
	    /**
	     * Besides copying the fields, records the session's current stack so unwinding can return
	     * the stack to exactly this point.
	     */
	    private TelnetNesting(TelnetNesting base) {
	        base.restoreTo(this);
	        this.telnetStack = (base.telnet != null) ? base.telnet.getCurrentStack() : null;
	    }
	    
	    /**
	     * Copies every field except telnetStack, so restoring a snapshot never overwrites the
	     * target's recorded stack.
	     */
	    private void restoreTo(TelnetNesting target) {
	        target.telnet = this.telnet;
	        target.nestingLevel = this.nestingLevel;
	        target.cliExtElem = this.cliExtElem;
	        target.testCasePrefix = this.testCasePrefix;
	        target.cliWriter = this.cliWriter;
	        target.percentCaptureWriter = this.percentCaptureWriter;
	        target.cliRequestNumber = this.cliRequestNumber;
	        target.connectMode = this.connectMode;
	    }
	}

	public XalanTelnetExtension(XslUtils xslUtils) {
		super(xslUtils);
	}

	public Object connect(XSLProcessorContext context, ElemExtensionCall extElem)
			throws TransformerException {
		String result = null;

		// Only valid at top level; inside a session the connection is owned by the enclosing
		// element.
		if (currentNesting.telnet != null) {
			throw new SolutionsTransformerException(this.getXslUtils(),
					extElem.getTagName() + ": not valid in nested telnet",
					extElem);
		}

		TestCasePlayer testCasePlayer = null;
		String prefix = null;

		try {
			testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils()
					.getTestCaseGenerator();

			if ((testCasePlayer != null) || (testCaseGenerator != null)) {
				// Test case file names start with this prefix, e.g. the counter value followed by
				// "-telnet" and then "-response.txt".
				prefix = getXslUtils().counter("protocols", 3) + "-telnet";
			}

			if ((testCasePlayer != null)
					&& (!testCasePlayer.supportsReplyMaker("telnet-capture"))) {
				debug("Diverting telnet request to test case: " + prefix, 5);
				result = responseTo(prefix, null, extElem);
			} else {
				// Asks getTelnet not to connect so the connect happens here and the login output
				// becomes the result; an already connected session yields an empty string.
				SolutionsTelnet telnet = getTelnet(context, extElem, false);
				if (telnet.isConnected()) {
					result = "";
				} else {
				    try {
				        result = connectAndLogin(telnet);
				    } catch (Exception ex) {
	                    throw new SolutionsTransformerException(this.getXslUtils(), "Telnet connection failed - " + ex, extElem, ex);
				    }
				}
			}

			// Responses are recorded only while generating, never while replaying.
			if ((testCaseGenerator != null) && (testCasePlayer == null)) {
				testCaseGenerator.save(prefix + "-response.txt", result);
			}
		} catch (Exception ex) {
			throw recordFailure(ex, prefix, extElem);
		}
		return (asOutput(context, extElem, result, "text"));
	}

	public Object command(XSLProcessorContext context, ElemExtensionCall extElem)
			throws TransformerException {
		String script = getStringAttribute(context, extElem, "script",
				"commands");
		// Sends any cli body text written so far before this command, so the device sees commands
		// in document order.
		this.pushCliData(context, extElem, -1);
		TelnetNesting previousNesting = new TelnetNesting(currentNesting);

		// in case we encounter an exception, remember whether the telnet
		// connection is resumable or not
	    String resumable = "false";

		String result = null;
		String prefix = null;
		try {
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils()
					.getTestCaseGenerator();

			if ((testCasePlayer != null) || (testCaseGenerator != null)) {
				prefix = getXslUtils().counter("protocols", 3) + "-telnet";
			}

			if ((testCasePlayer != null)
					&& (!testCasePlayer.supportsReplyMaker("telnet-capture"))) {
	             String content = evaluateBodyOrSelect(context, extElem, "text");
	             debug("Diverting telnet request to test case: " + prefix, 5);
				result = responseTo(prefix, content, extElem);
			} else {
				// Connects if needed, or inside a session resumes it and hops to this element's
				// resource when that differs.
				SolutionsTelnet telnet = getTelnet(context, extElem, true);
				this.currentNesting.telnet = telnet;

				// telnet connection is resumable if there is an exception
				// below, because the remote device is ready to receive 
				// another command with the current telnet session
				resumable = "true";

	             String content = evaluateBodyOrSelect(context, extElem, "text");
				if (content.trim().startsWith("<?xml")) {
					Logger.log("Warning: <"
							+ extElem.getTagName()
							+ "> body includes xml header - missing <xsl:output omit-xml-declaration=\"yes\"> in xsl request?");
				}

				if ((testCaseGenerator != null) && (testCasePlayer == null)) {
					testCaseGenerator.save(prefix + "-request.txt", content);
				}

				try {
					// The script reads these properties, so they must be set before runScript.
					telnet.setScriptProperty("line", extElem.getSystemId()
							+ ": " + extElem.getLineNumber());
					telnet.setScriptProperty("command", content);
					result = telnet.runScript(script);
				} catch (Exception ex) {
					throw new SolutionsTransformerException(this.getXslUtils(),
							"Telnet command failed - " + ex, extElem, ex);
				}

				// Defaults to true, stripping the echoed command and prompt identified by the
				// response identifier.
				boolean trimResponse = getBooleanAttribute(context, extElem,
						"trim-response", true);

				// trim possible echo/prompt from response
				if (trimResponse) {
					result = telnet.trimEchoAndPrompt(result, content,
							new String[] { telnet.getResponseIdentifier() });
				}
			}

			if ((testCaseGenerator != null) && (testCasePlayer == null)) {
				testCaseGenerator.save(prefix + "-response.txt", result);
			}

			// On success the stack is unwound back to where it was before this element, and the
			// snapshot is restored.
			this.unwindTo(previousNesting);
		} catch (Exception ex) {
			// On failure the session is dropped unless resumable, the snapshot is restored, and
			// the original error is rethrown.
			this.resetTo(previousNesting, ex, resumable);
			throw recordFailure(ex, prefix, extElem);
		}

		return (asOutput(context, extElem, result, "text"));
	}

	public Object cli(XSLProcessorContext context, ElemExtensionCall extElem)
			throws TransformerException {
		// Lowercased before validation, so a value such as "BOTH" is accepted.
		String percentCaptureMode = getStringAttribute(context, extElem,
				"percent-capture-mode", BOTH).toLowerCase();
		if (!PERCENT_CAPTURE_MODES.contains(percentCaptureMode)) {
			throw new SolutionsTransformerException(this.getXslUtils(), "<"
					+ extElem.getTagName() + " percent-capture-mode=\""
					+ percentCaptureMode
					+ "\"> - invalid percent capture mode.  Valid values = "
					+ PERCENT_CAPTURE_MODES, extElem);
		}

		// A value of -1 makes pushCliData fall back to the "progress" attribute; progress is
		// reported only when both ends are non-negative.
		int progressTo = getIntAttribute(context, extElem, "progress-to", -1);
		this.pushCliData(context, extElem, -1);
		TelnetNesting previousNesting = new TelnetNesting(currentNesting);

		// in case we encounter an exception, remember whether the telnet
		// connection is resumable or not
	    String resumable = "false";

	    // whether the percent capture has already been saved
		boolean percentCaptureUpdated = false;

		String result = null;
		try {
            // Passed to CliProcessor.sendCommands for each push in this element.
            currentNesting.connectMode =
                getStringAttribute(context, extElem, "connect-mode", "config");

            // CLI data is collected in an in-memory String
            currentNesting.cliWriter = new StringWriter();
            this.getXslUtils().setTelnetCliWriter(currentNesting.cliWriter);
			currentNesting.percentCaptureWriter = new StringWriter();

			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			TestCaseGenerator testCaseGenerator = getXslUtils()
					.getTestCaseGenerator();

			// Reset for each cli element, so request files are numbered from 1 again under a fresh
			// prefix.
			currentNesting.testCasePrefix = null;

			if ((testCasePlayer != null) || (testCaseGenerator != null)) {
				currentNesting.testCasePrefix = getXslUtils().counter("protocols", 3) + "-telnet";
			}

			currentNesting.cliRequestNumber = 1;

			// save cli element, too, for the later CLI data pushes
			currentNesting.cliExtElem = extElem;

			// Not asked to connect; the session is stored so pushCliData and nested elements use
			// it.
			SolutionsTelnet telnet = getTelnet(context, extElem, false);
			
			// save resource into nesting, and tell exception handler that 
			// telnet session is resumable, if for some reason the exception 
			// is thrown below
			currentNesting.telnet = telnet;
			resumable = "true";
			try {
	             // Text from the select attribute is sent as its own push, ahead of any body
	             // output.
	             String content = evaluateStringAttribute(context, extElem,
	                     "select");
				if ((content != null) && (content.length() > 0)) {
					this.pushCliData(content, context, progressTo);
				}

				// this is in-memory like in <telnet:command>
				this.evaluateBody(context, extElem, new StreamResult(
						currentNesting.cliWriter), "text");
			} finally {
				// In a finally block so the last part of the body is sent even if evaluation
				// threw.
				this.pushCliData(context, extElem, progressTo);				
			}

			// In capture-attribute mode the capture is only forwarded to the environment writer,
			// not returned.
			if (!CAPTURE_ATTRIBUTE.equals(percentCaptureMode)) {
				result = currentNesting.percentCaptureWriter.toString();
			} else {
				result = "";
			}

			// save percent capture (throws exception if failed)
			this.checkPercentCapture(percentCaptureMode);

			// checked percent capture once, can't do that again
			percentCaptureUpdated = true;

			// Unlike connect and command, this saves whenever a generator exists, even while
			// replaying.
			if (testCaseGenerator != null) {
				testCaseGenerator.save(currentNesting.testCasePrefix + "-response.txt", result);
			}

			this.unwindTo(previousNesting);
		} catch (TransformerException ex) {
			// percent capture usually should be saved, even if command failed
			try {
				// Forwards whatever capture was collected before the failure, unless it was
				// already forwarded; a failure here is logged so the original error still
				// propagates.
				if (!percentCaptureUpdated) {
					this.checkPercentCapture(percentCaptureMode);
				}
			} catch (Exception ex2) {
				Logger.log(ex2);
			}
			this.resetTo(previousNesting, ex, resumable);			
			throw ex;
		} catch (Exception ex) {
			// percent capture usually should be saved, even if command failed
			try {
				if (!percentCaptureUpdated) {
					this.checkPercentCapture(percentCaptureMode);
				}
			} catch (Exception ex2) {
				Logger.log(ex2);
			}
			this.resetTo(previousNesting, ex, resumable);			
			throw standardException(extElem, ex);
		}

		return (asOutput(context, extElem, result, "text"));
	}

	/**
	 * Writes nothing in return-only mode or when XslUtils has no CLI processor environment.
	 */
	private void checkPercentCapture(String percentCaptureMode)
			throws IOException {
		if ((!RETURN_ONLY.equals(percentCaptureMode))
				&& (this.getXslUtils().getCliProcessorEnvironment() != null)) {
			this.getXslUtils().getCliProcessorEnvironment()
					.getPercentCaptureWriter().write(
							currentNesting.percentCaptureWriter.toString());
		}
	}

	private void pushCliData(XSLProcessorContext context,
			ElemExtensionCall extElem, int progressTo)
			throws TransformerException {
		// A null writer means no cli element is active, so text from command, nested or
		// setproperty outside cli is never pushed.
		if (currentNesting.cliWriter == null) {
			// never saw <telnet:cli>, cannot push CLI data
			return;
		}

		currentNesting.cliWriter.flush();
		String content = currentNesting.cliWriter.toString();
		// Clears the buffer so each piece of body text is sent only once.
		currentNesting.cliWriter.getBuffer().setLength(0);

		if (content.length() == 0) {
			return;
		}

		// A negative target means the caller gave none, so the element's own "progress" attribute
		// is used, defaulting to -1.
		if (progressTo < 0) {
			progressTo = getIntAttribute(context, extElem, "progress", -1);
		}

		pushCliData(content, context, progressTo);
	}

	private void pushCliData(String content, XSLProcessorContext context,
			int progressTo) throws TransformerException {
		if (currentNesting.telnet == null) {
			throw new IllegalStateException(
					"Attempt to send CLI data with no active telnet session");
		}

		// in case we encounter an exception, remember whether the telnet
		// connection is resumable or not
	    String resumable = "false";

		TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
		TestCaseGenerator testCaseGenerator = getXslUtils()
				.getTestCaseGenerator();
		try {
			if ((testCaseGenerator != null) && (testCasePlayer == null)) {
				String requestFile;

				// Request files are numbered per cli element: prefix-request.txt first, then
				// prefix-request-2.txt, prefix-request-3.txt and so on.
				if (currentNesting.cliRequestNumber == 1) {
					requestFile = currentNesting.testCasePrefix + "-request.txt";
				} else {
					requestFile = currentNesting.testCasePrefix + "-request-"
							+ currentNesting.cliRequestNumber + ".txt";
				}

				currentNesting.cliRequestNumber++;
				testCaseGenerator.save(requestFile, content);
			}

			// CLI data cannot be diverted to recorded responses, so replay without
			// "telnet-capture" support fails here.
			if ((testCasePlayer != null)
					&& (!testCasePlayer.supportsReplyMaker("telnet-capture"))) {
				throw new IllegalStateException(
						"Attempt to replay "
								+ currentNesting.cliExtElem.getTagName()
								+ " from incompatible test case - test-capture.zip file should have test-capture subdirectories");
			}

			// save resource into nesting, and tell exception handler that
			// telnet session is resumable, if for some reason the exception
			// is thrown below
			SolutionsTelnet telnet = getTelnet(context, currentNesting.cliExtElem, false);
			currentNesting.telnet = telnet;
			resumable = "true";

			SolutionsFunction solutionsFunction = null;
			UserFunctionTemplate callingFunction = getXslUtils()
					.getCallingFunction();
			if (!(callingFunction instanceof SolutionsFunction)) {
				throw new UnsupportedOperationException(
						"Calling function not an instance of SolutionsFunction: "
								+ callingFunction.getClass().getName());
			} else {
				solutionsFunction = (SolutionsFunction) callingFunction;
			}

			// Only one push may run at a time; a non-null processor means another push has not
			// finished.
			synchronized (cliProcessorLock) {
				if (cliProcessor != null) {
					throw new IllegalStateException(
							"Found existing CliProcessor object");
				}

				cliProcessor = new CliProcessor(getDebug(), solutionsFunction,
						currentNesting.telnet.getResource(),
								currentNesting.nestingLevel);

				// route percent capture output to this nesting's writer
				CliProcessorEnvironment cliProcessorEnvironment = new CliProcessorEnvironment(
						this.getXslUtils().getCliProcessorEnvironment());
				cliProcessorEnvironment
						.setPercentCaptureWriter(currentNesting.percentCaptureWriter);

				cliProcessor.setTelnet(telnet, cliProcessorEnvironment);
				// Records the progress range for checkProgress, e.g. from the last reported value
				// up to progress-to.
				progressBefore = getXslUtils().lastProgress();
				progressAfter = progressTo;
			}

			// Runs outside the lock, so progress and status can be read during a long send.
			cliProcessor.sendCommands(content,
					this.getXslUtils().getParameters(), currentNesting.connectMode);
		} catch (TransformerException ex) {
			this.disconnectIfNotResumable(currentNesting.telnet, ex, resumable);
			throw ex;
		} catch (Exception ex) {
            this.disconnectIfNotResumable(currentNesting.telnet, ex, resumable);
			throw standardException(currentNesting.cliExtElem, ex);
		} finally {
			// Always cleared, so the next push can create its own processor and checkProgress
			// stops reporting.
			synchronized (cliProcessorLock) {
				cliProcessor = null;
			}
		}
	}

	/**
	 * Opens a hop from the current session to this element's resource using the given script
	 * (default "telnet") and tail, evaluates the body there, then unwinds back.
	 */
	public void nested(XSLProcessorContext context, ElemExtensionCall extElem)
			throws TransformerException {
		String script = getStringAttribute(context, extElem, "script", "telnet");
		String tail = getStringAttribute(context, extElem, "tail", "");
		this.pushCliData(context, extElem, -1);
		TelnetNesting previousNesting = new TelnetNesting(currentNesting);

		// in case we encounter an exception, remember whether the telnet
		// connection is resumable or not
	    String resumable = "false";

		try {
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();

			// Runs live or with a player that supports telnet-capture; any other replay is
			// rejected.
			if ((testCasePlayer == null)
					|| (testCasePlayer.supportsReplyMaker("telnet-capture"))) {
				SolutionsTelnet telnet = getTelnet(context, extElem, true,
						script, tail);
				currentNesting.telnet = telnet;
				resumable = "true";
				evaluateBody(context, extElem);
				this.unwindTo(previousNesting);
			} else {
				throw new IllegalStateException(
						"Attempt to replay "
								+ extElem.getTagName()
								+ " from incompatible test case - test-capture.zip file should have test-capture subdirectories");
			}
		} catch (TransformerException ex) {
			this.resetTo(previousNesting, ex, resumable);
			throw ex;
		} catch (Exception ex) {
			this.resetTo(previousNesting, ex, resumable);
			throw standardException(extElem, ex);
		}
	}

	public void setproperty(XSLProcessorContext context,
			ElemExtensionCall extElem) throws TransformerException {
		String resourceName = getStringAttribute(context, extElem, "resource");
		String name = getStringAttribute(context, extElem, "name");

		// A missing or blank name is rejected before any CLI data is flushed.
		if ((name == null) || (name.trim().length() == 0)) {
			throw new SolutionsTransformerException(this.getXslUtils(),
					"\"name\" attribute must be specified for "
							+ extElem.getTagName(), extElem);
		}

		this.pushCliData(context, extElem, -1);
		// The value comes from the body or the select attribute and is evaluated even when replay
		// bypasses the property.
		String value = evaluateBodyOrSelect(context, extElem, "text");

		try {
			TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
			if ((testCasePlayer != null)
					&& (!testCasePlayer.supportsReplyMaker("telnet-capture"))) {
				debug("Bypassing telnet:setproperty request: name=\"" + name
						+ "\", value=\"" + value + "\"", 5);
			} else {
				SolutionsTelnet telnet;
				// Inside a session the property goes to the current session, and a resource
				// attribute is an error rather than being ignored.
				if (this.currentNesting.telnet != null) {
					if ((resourceName != null)
							&& (resourceName.trim().length() > 0)) {
						throw new SolutionsTransformerException(
								this.getXslUtils(),
								"\"resource\" attribute should not be specified for "
										+ extElem.getTagName()
										+ " during nested telnet - the current telnet session is implied",
								extElem);
					}
					telnet = this.currentNesting.telnet;
				} else {
					telnet = getTelnet(context, extElem, false);
				}

				telnet.setScriptProperty(name, value);
			}
		} catch (TransformerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SolutionsTransformerException(this.getXslUtils(),
					"Telnet command failed - " + ex, extElem, ex);
		}
	}

	public void disconnect(XSLProcessorContext context,
			ElemExtensionCall extElem) throws TransformerException {
		// Only top-level sessions can be disconnected; nested hops are closed by unwinding.
		if (currentNesting.telnet != null) {
			throw new SolutionsTransformerException(this.getXslUtils(),
					extElem.getTagName() + ": not valid in nested telnet",
					extElem);
		}
		String resourceName = getResourceName(context, extElem);
		try {
			SolutionsTelnet telnet = telnets.get(resourceName);
			// An unknown resource name is ignored; the cache entry is removed only after
			// disconnect returns without throwing.
			if (telnet != null) {
				telnet.disconnect();
				telnets.remove(resourceName);
			}
		} catch (Exception ex) {
			throw standardException(extElem, ex);
		}
	}

	private String getResourceName(XSLProcessorContext context,
			ElemExtensionCall extElem) throws TransformerException {
		return getMandatoryStringAttribute(context, extElem, "resource");
	}

	private SolutionsTelnet getTelnet(XSLProcessorContext context,
			ElemExtensionCall extElem, boolean connect)
			throws TransformerException, SafeException, IOException {
		// Uses the "telnet" script with an empty tail for any nested hop.
		return getTelnet(context, extElem, connect, "telnet", "");
	}

	/**
	 * At top level returns a cached or new session for the resource attribute, connecting when
	 * asked. Inside a session returns the current one after reconnecting it, and if this element
	 * names a different resource object it runs nestingScript on a new stack to hop there.
	 */
	private SolutionsTelnet getTelnet(XSLProcessorContext context,
			ElemExtensionCall extElem, boolean connect, String nestingScript,
			String nestingTail) throws TransformerException, SafeException,
			IOException {
		String resourceName = getResourceName(context, extElem);

		SolutionsTelnet telnet;
		if (currentNesting.telnet == null) {
			telnet = telnets.get(resourceName);
			if (telnet == null) {
				Resource resource = prepareResource(resourceName, context,
						extElem);

				// Encoding defaults to ISO-8859-1 and HandShaking to "Y", applied only when the
				// resource lacks them.
				if (CallUtils.getResourceParameter(resource, "Encoding", null) == null) {
					resource
							.addParameter(new Parameter("Encoding", "String",
									"ISO-8859-1"));
				}
				
                if (CallUtils.getResourceParameter(resource, "HandShaking",
                        null) == null) {
                    resource
                            .addParameter(new Parameter("HandShaking", "String",
                                    "Y"));
                }

				if (this.getXslUtils().getCallingFunction() == null) {
					throw new SolutionsTransformerException(
							this.getXslUtils(),
							"No calling function provided to XslUtils - use correct constructor for telnet requests",
							extElem);
				}

				telnet = new SolutionsTelnet(resource, this.getXslUtils()
						.getCallingFunction(), this.getXslUtils()
						.getParameters(), getDebug());
				
				telnets.put(resourceName, telnet);
			}
			// A top-level session, new or cached, counts as nesting level 1.
			currentNesting.nestingLevel = 1;

			if (connect && !telnet.isConnected()) {
				boolean success = false;
				// The success flag lets the exception propagate unchanged after cleanup, while a
				// failed session is disconnected and evicted so the next call starts fresh.
				try {
					connectAndLogin(telnet);
					success = true;				
				} finally {
					if (!success) {
						telnet.disconnect();
						telnets.remove(resourceName);
					}
				}
			}
		} else {
			telnet = currentNesting.telnet;

			if (!telnet.isConnected()) {
				// Having no stack means the session never got past the first hop, so it reconnects
				// from scratch; otherwise the existing stack is resumed.
				if (telnet.getCurrentStack() == null) {
					// connect from scratch
					this.connectAndLogin(telnet);
				} else {
					getDebug().out(
							"Resuming telnet connection, before continuing XSL script ...",
							3);
					telnet.getCurrentStack().resume(telnet);
					getDebug().out("... telnet connection resumed", 3);
				}
			}

			Resource nestedResource = prepareResource(resourceName, context, extElem);

			// only recurse if resource is different (comparison by reference)
			if (nestedResource != telnet.getResource()) {
				String target = nestedResource.getResourceName();

				telnet.setScriptProperty("line", this.getXslUtils()
						.getLocationString(extElem));

				// Trimmed, so an empty tail with target r2 gives the command "telnet r2".
				telnet.setScriptProperty("command", ("telnet " + target + " " + nestingTail)
						.trim());
				telnet.setScriptProperty("target", target);

				telnet.setScriptProperty("tail", nestingTail);

				telnet.setNextResource(nestedResource);

				// Stacked on the current stack, so unwindTo and resetTo can later return to the
				// saved stack.
				TelnetStack telnetStack = new TelnetStack(telnet
						.getCurrentStack());
				telnetStack.runScript(telnet, nestingScript, "exit", "exit");

				// Each hop adds one to the level, so a single hop from the top level gives 2.
				currentNesting.nestingLevel++;
			}
		}

		return telnet;
	}

	/**
	 * Looks up the named resource and sets CONNECTIONTYPE from the connection-type attribute,
	 * defaulting to "cli" when it is missing or blank; this runs on each call.
	 */
	private Resource prepareResource(String resourceName,
			XSLProcessorContext context, ElemExtensionCall extElem)
			throws TransformerException, IllegalArgumentException {
		Resource resource = this.getXslUtils().getResource(resourceName);

		prepareResource(resource);

		String connectionType = getStringAttribute(context, extElem,
				"connection-type");
		if ((connectionType == null) || (connectionType.trim().length() == 0)) {
			connectionType = "cli";
		}
		CallUtils.setResourceParameter(resource, "CONNECTIONTYPE", String.class
				.getName(), connectionType);

		return resource;
	}

	private String connectAndLogin(SolutionsTelnet telnet) throws IOException {
		// A stack with no parent, so the login starts a new chain.
		TelnetStack telnetStack = new TelnetStack(null);
		return telnetStack.connectAndLogin(telnet);
	}

	/**
	 * Unwinds the previous session's stack back to the saved one, then restores the snapshot and
	 * registers its CLI writer again; errors propagate to the caller.
	 */
	private void unwindTo(TelnetNesting previousNesting)
		throws SolutionsTelnetException, IOException {
	    SolutionsTelnet previousTelnet = previousNesting.telnet;
		if (previousTelnet != null) {
		    // unwind current telnet stack back to previous one
		    if (previousTelnet.getCurrentStack() != null) {
		    	previousTelnet.getCurrentStack().unwindTo(previousTelnet,
					previousNesting.telnetStack, true);
		    }
		    previousTelnet.setCurrentStack(previousNesting.telnetStack);
		}
		// restore previous telnet resources
		previousNesting.restoreTo(currentNesting);
		this.getXslUtils().setTelnetCliWriter(currentNesting.cliWriter);
	}

    /**
     * Like unwindTo, but first drops the session if it is not resumable, unwinds with false, and
     * logs any error so the caller's original exception is the one thrown.
     */
    private void resetTo(TelnetNesting previousNesting, Throwable ex,
            String resumableDefault) {
        SolutionsTelnet previousTelnet = previousNesting.telnet;
        if (previousTelnet != null) {
            try {
                disconnectIfNotResumable(previousTelnet, ex, resumableDefault);

                // unwind current telnet stack back to previous one
                if (previousTelnet.getCurrentStack() != null) {
                    previousTelnet.getCurrentStack().unwindTo(previousTelnet,
                            previousNesting.telnetStack, false);
                }
                previousTelnet.setCurrentStack(previousNesting.telnetStack);
            } catch (Exception exDisconnect) {
                Logger.log(exDisconnect);
            }
        }
        previousNesting.restoreTo(currentNesting);
        this.getXslUtils().setTelnetCliWriter(currentNesting.cliWriter);
    }
	
    private void disconnectIfNotResumable(SolutionsTelnet telnet, Throwable ex, String resumableDefault) {
        if (telnet != null) {
        	// Unwraps a SolutionsTelnetException cause, so the session judges resumability by the
        	// actual telnet error rather than the wrapper.
        	if (ex instanceof SolutionsTransformerException) {
        		Throwable nestedEx = ((SolutionsTransformerException) ex).getCause();
        		if (nestedEx instanceof SolutionsTelnetException) {
        			ex = nestedEx;
        		}
        	}
            telnet.disconnectIfNotResumable(ex, resumableDefault);
        }
    }
    
	/**
	 * Reports progressBefore plus the processor's share of the range; e.g. before 20 and after 60
	 * gives 20 + cliProcessor.progress(40), and nothing is reported if either end is negative.
	 */
	@Override
	protected void checkProgress(ProgressStep progressStep) {
		synchronized (cliProcessorLock) {
			if ((cliProcessor != null) && (progressBefore >= 0)
					&& (progressAfter >= 0)) {
				progressStep.setProgress(progressBefore
						+ cliProcessor.progress(progressAfter - progressBefore));
			}
		}
	}

	/**
	 * Adds status only while a push is running.
	 */
	@Override
	protected void checkStatus(ProgressStep progressStep) {
		synchronized (cliProcessorLock) {
			if (cliProcessor != null) {
				progressStep.appendStatus(cliProcessor.getStatus());
			}
		}
	}		
    
	/**
	 * Disconnects every cached session, logging failures and removing each entry even when its
	 * disconnect throws, then closes the base.
	 */
	@Override
	public void close() throws TransformerException {
		Iterator<Map.Entry<String, SolutionsTelnet>> iter = telnets.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, SolutionsTelnet> entry = iter.next();
			SolutionsTelnet telnet = entry.getValue();
			try {
				telnet.disconnect();
			} catch (Exception ex) {
				Logger.log(ex);
			}
			iter.remove();
		}
		super.close();
	}
	
}
