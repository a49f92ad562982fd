package com.lanlaria.solution.functions;

import axiom.safe.exceptions.SafeException;
import axiom.safe.exceptions.SafeFunctionException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;

/**
 * Resets a pooled user on a TACACS server: logs in to the server through the resource that
 * TACACS_RESOURCE_NAME names (the server's "&lt;server&gt;Telnet" resource, carrying the user's
 * TELNETUSERNAME and TELNETPASSWORD), runs the personality file's "reset-user" script there and
 * leaves by its "exit" script. SolutionsTelnet calls it when a login script asks for a user reset.
 */
public class ResetTacacsUser extends SolutionsFunction {

	public static final String TACACS_RESOURCE_NAME = "TACACS_RESOURCE_NAME";
	public static final String RESET_USER_SCRIPT = "reset-user";

	public ResetTacacsUser() {}

	public ResetTacacsUser(Resource[] resources, Debug parentDebug, int debugLevel) {
		super(resources, parentDebug, debugLevel);
		setUpdateActivity(false);
	}

	public ResetTacacsUser(SolutionsFunction parent) {
		super(parent);
		setUpdateActivity(false);
	}

	@Override
	protected String getCaptureSpecFile() {
		return null;
	}

	/**
	 * @return the response of the reset-user script
	 */
	@Override
	public Object executeSolutions(Parameter[] param) throws SafeException {
		String resourceName = (String) getParameter(param, TACACS_RESOURCE_NAME);
		Resource resource = SolutionsTelnet.prepareResource(getResource(resourceName));
		SolutionsTelnet telnet = new SolutionsTelnet(resource, this, param, getDebug());
		try {
			telnet.connectAndLogin();
			String response = telnet.runScript(RESET_USER_SCRIPT);
			// The exit script runs only after a successful reset. Its response is dropped and the
			// reset's response is returned.
			telnet.runScript("exit");
			return response;
		} catch (Exception ex) {
			// A failure in login or in either script is reported as code 1, naming the resource.
			throw new SafeFunctionException(1L, "Failed to reset user through " + resourceName + " - " + ex, ex);
		} finally {
			// Disconnect always runs. Its own failure is only logged, so it cannot replace the
			// result or the original exception.
			try {
				telnet.disconnect();
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
	}
}
