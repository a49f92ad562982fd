package com.lanlaria.solution.common.snmp;

import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.net.snmpv3.Snmp;
import com.lanlaria.net.snmpv3.SnmpSafeException;
import com.lanlaria.net.snmpv3.SnmpVariable;
import com.lanlaria.net.snmpv3.mib.Mib;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.safe.CallUtils;

import java.util.List;

/**
 * This is a wrapper to com.lanlaria.net.snmpv3.Snmp which enables us to
 * throw exceptions of type SolutionsSnmpException and do other custom handling.
 */
public class SolutionsSnmp {

	/**
	 * Both keys are read only by walk(). MAX_REPETITIONS itself is read from and written back to
	 * the same resource.
	 */
	public static final String MAX_REPETITIONS_AUTO_ADJUST = "MAX_REPETITIONS_AUTO_ADJUST"; // String (YesNo): Automatically adjust MAX_REPETITIONS if access problem.  Defaults to "Y" (Yes) if not specified.
	public static final String MAX_REPETITIONS_MINIMUM = "MAX_REPETITIONS_MINIMUM";        // int: minimum value to try for MAX_REPETITIONS if MAX_REPETITIONS_AUTO_ADJUST is set to Y.  Defaults to 1 if not specified

	private Snmp snmp;
	private Resource resource;
	private boolean firstRequest = true;
	private Debug db;
	/**
	 * A value of -1 means no auto-adjust has happened yet, so walk() leaves the resource's
	 * MAX_REPETITIONS as it is. After a reduction it holds the reduced value, so the next walk
	 * starts there instead of from the higher value that failed.
	 */
	private int currentMaxRepetitions = -1; // this is set to the current MAX_REPETITIONS after an auto adjust error, so that we don't keep rolling it back.

	/**
	 * Construct a new SolutionsSnmp object using the specified SNMP resource 
	 * and debug values for logging.
	 *
	 * @param res SNMP Resource containing connection info
	 * @param parentDebug Debug parent object for debug tracing
	 * @param debugLevel	Level of tracing to do
	 *
	 * @throws SnmpSafeException If there's a problem creating the instance.
	 */
	public SolutionsSnmp(Resource res, Debug parentDebug, int debugLevel) throws SnmpSafeException, SolutionsSnmpException {
		resource = res;

		this.db = DebugFactory.getDebug(parentDebug, SolutionsSnmp.class);

		//  validate that auth password is specified if using authentication
		String authProtocol = (String)CallUtils.getResourceParameter(res, "AUTH_PROTOCOL", null);
		// A missing or blank protocol, or "NONE" in any case, means no authentication, so no
		// password is needed.
		if (authProtocol != null &&
			authProtocol.trim().length() > 0 &&
			!"NONE".equalsIgnoreCase(authProtocol)) {
			String authPassword = (String)CallUtils.getResourceParameter(res, "AUTH_PASSWORD", null);
			if (authPassword == null ||
				authPassword.trim().length() == 0) {
				throw new IllegalArgumentException("SNMP Authentication password must be specified if using authentication protocol (\"" + authProtocol + "\")");
			}
		}
		
		//  store MAX_REPETITIONS back on the resource as an Integer parameter
		int maxRepetitions = CallUtils.getIntResourceParameter(res, "MAX_REPETITIONS", -1);
		// A negative value, including the -1 default, means the parameter is absent or unusable,
		// and it is not written back.
		if (maxRepetitions >= 0) {
			db.out("MAX_REPETITIONS = " + maxRepetitions, 5);
			CallUtils.setResourceParameter(res, "MAX_REPETITIONS", "Integer", new Integer(maxRepetitions));
		}

		//  Set the MIB_CLASS_LOADER to this object's class loader
		CallUtils.setResourceParameter(res, "MIB_CLASS_LOADER", ClassLoader.class.getName(), getClass().getClassLoader());

		//  Create the actual protocol object
		try {
			snmp = new Snmp(res, debugLevel);
		} catch (SnmpSafeException ex) {
			// When this runs, firstRequest is still true, so a timeout while constructing becomes
			// SNMP_CONNECTIVITY_ERROR.
			handleSnmpException(ex);
			throw ex;
		}
	}

	/**
	 * Returns the SNMP resource associated with this object
	 *
	 * @return the SNMP resource associated with this object
	 */
	public Resource getResource() {
		if (snmp == null) throw new IllegalStateException("Snmp protocol handler not initialized");
		return snmp.getResource();
	}

	/**
	 * Returns the SNMP Mib object
	 *
	 * @return the SNMP Mib object
	 */
	public Mib getMib() {
		if (snmp == null) throw new IllegalStateException("Snmp protocol handler not initialized");
		return snmp.getMib();
	}

	/**
	 * Retrieve the SnmpVariable associated with the specified object ID
	 *
	 * @param oid The object ID for which the value is desired
	 *
	 * @return A SnmpVariable object containing information about the object ID
	 *
	 * @throws SnmpSafeException Propagates errors thrown by the underlying API.
	 * @throws SolutionsSnmpException Throws SolutionsSnmpException when it can
	 * determine the nature of the underlying error more specifically than just
	 * by the propagated SnmpSafeException
	 */
	public SnmpVariable getVariable(String oid) throws SnmpSafeException, SolutionsSnmpException {
		if (snmp == null) throw new IllegalStateException("Snmp protocol handler not initialized");

		SnmpVariable result;
		try {
			result = snmp.getVariable(oid);
		} catch (SnmpSafeException ex) {
			handleSnmpException(ex);
			throw ex;
		}
		// This is cleared only after a success. Until some request succeeds, timeouts are still
		// reported as connectivity errors.
		firstRequest = false;
		return result;
	}

	/**
	 * Performs an SNMP walk on the specified oid.
	 *
	 * @param oid The prefix for the object to walk
	 *
	 * @return A list of SnmpVariable objects, one for each OID under the specified one
	 *
	 * @throws SnmpSafeException Propagates errors thrown by the underlying API.
	 * @throws SolutionsSnmpException Throws SolutionsSnmpException when it can
	 * determine the nature of the underlying error more specifically than just
	 * by the propagated SnmpSafeException
	 */
	public List<SnmpVariable> walk(String oid) throws SnmpSafeException, SolutionsSnmpException {
		if (snmp == null) throw new IllegalStateException("Snmp protocol handler not initialized");
		
		int maxRepetitions = -1;  //  MAX_REPETITIONS value to try
		boolean maxRepetitionsAutoAdjust = CallUtils.getYesNoResourceParameter(getResource(), MAX_REPETITIONS_AUTO_ADJUST, true);  //  boolean, default to auto-adjust
		// If currentMaxRepetitions changes between this point and the end of the loop, the saved
		// value is not overwritten again.
		int startingCurrentMaxRepetitions = currentMaxRepetitions;  //  record where we started out, so that if we have to break in the middle we don't keep rolling it back.
		if (maxRepetitionsAutoAdjust) {
			/*
			 * Start from the value saved by an earlier auto-adjust, if any.
			 */
			maxRepetitions = currentMaxRepetitions;  
		}

		int maxRepetitionsMinimum = CallUtils.getIntResourceParameter(getResource(), MAX_REPETITIONS_MINIMUM, 1);  //  get minimum MAX_REPETITIONS value to use in auto-adjust cases (default to 1)
		// A saved value below the configured minimum is dropped. The walk then uses whatever
		// MAX_REPETITIONS is already on the resource.
		if (maxRepetitions > 0 && maxRepetitions < maxRepetitionsMinimum) {
			maxRepetitions = -1;
		}

		List<SnmpVariable> result;
		boolean hadIncorrectPacket = false;
		for (;;) {
			try {
				// Values of zero or less leave the resource parameter untouched.
				if (maxRepetitions > 0) {
					CallUtils.setResourceParameter(getResource(), "MAX_REPETITIONS", "Integer", new Integer(maxRepetitions));
				}
				result = snmp.walk(oid);
				break;
			} catch (SnmpSafeException ex) {
				Throwable nestedEx = ex.getException();
				// An "incorrect packet" message in any case triggers a retry. A plain "Timed out"
				// triggers one only after an incorrect packet has already been seen during this
				// walk.
				if (nestedEx != null &&
					nestedEx.getMessage() != null &&
					(nestedEx.getMessage().toLowerCase().indexOf("incorrect packet") >= 0 ||
					(hadIncorrectPacket && isTimeoutException(nestedEx)))) {  //  sometimes it starts timing out after that.
					hadIncorrectPacket = true;
					// The retry is based on the value that actually failed, as stored on the
					// resource. If none is stored, 10 is used.
					maxRepetitions = CallUtils.getIntResourceParameter(getResource(), "MAX_REPETITIONS", 10);  //  we do the retry with a MAX_REPETITIONS value lower than the one it failed with
					/*
					 * If "Automatically adjust MAX REPETITIONS" is enabled on the Cred,
					 * reduce the value and retry.
					 */
					if (maxRepetitionsAutoAdjust &&
						maxRepetitions > maxRepetitionsMinimum) {
						// Integer arithmetic is used, for example 10*9/10 = 9 and 5*9/10 = 4. A
						// step that would fall below the minimum is raised to the minimum, so
						// every retry strictly lowers the value until it reaches the minimum.
						maxRepetitions = maxRepetitions * 9 / 10;  //  roll the next try back to 90% of what it failed with
						if (maxRepetitions < maxRepetitionsMinimum) {
							maxRepetitions = maxRepetitionsMinimum;
						}
						db.out ("Detected " + ex.toString() + "\n  - setting " + "MAX_REPETITIONS" + " to " + maxRepetitions, 5);
						continue;  //  retry
					}
					// This path skips handleSnmpException, so a repeated incorrect-packet or
					// timeout failure is not translated into a SolutionsSnmpException.
					throw ex;
				}
				//  Throws SolutionsSnmpException if the cause can be determined more specifically.
				handleSnmpException(ex);
				throw ex;
			}
		} //  end loop through retries
		/*
		 * If auto-adjust is enabled and the value changed during this walk,
		 * remember the reduced value and log it.
		 */
		if (maxRepetitionsAutoAdjust && 
			currentMaxRepetitions == startingCurrentMaxRepetitions && 
			currentMaxRepetitions != maxRepetitions) {
			currentMaxRepetitions = maxRepetitions;
			Logger.log("SNMP walk request - MAX_REPETITIONS reduced to " + currentMaxRepetitions +
					   " for " + getResource().getResourceName() + " due to \"incorrect packet\" error \n" +
					   " - If seeing this message repeatedly, consider setting the SNMP MAX REPETITIONS value on the Credentials in ASI");
		}
		firstRequest = false;
		return result;
	}

	/**
	 * Set the object indicated by oid to a new value.
	 *
	 * @param oid The oid for which the value should be changed
	 * @param val The new value for this oid
	 *
	 * @return the result of the underlying set operation
	 *
	 * @throws SnmpSafeException Propagates errors thrown by the underlying API.
	 * @throws SolutionsSnmpException Throws SolutionsSnmpException when it can
	 * determine the nature of the underlying error more specifically than just
	 * by the propagated SnmpSafeException
	 */
	public Object set(String oid, Object val) throws SnmpSafeException, SolutionsSnmpException {
		if (snmp == null) throw new IllegalStateException("Snmp protocol handler not initialized");

		Object result;
		try {
			result = snmp.set(oid, val);
		} catch (SnmpSafeException ex) {
			handleSnmpException(ex);
			throw ex;
		}
		firstRequest = false;
		return result;
	}

	/**
	 * Set the object indicated by oid to a new value.
	 *
	 * @param oid The oid for which the value should be changed
	 * @param val The new value for this oid
	 * @param type The type code passed to the underlying set operation
	 *
	 * @return the result of the underlying set operation
	 *
	 * @throws SnmpSafeException Propagates errors thrown by the underlying API.
	 * @throws SolutionsSnmpException Throws SolutionsSnmpException when it can
	 * determine the nature of the underlying error more specifically than just
	 * by the propagated SnmpSafeException
	 */
	public Object set(String oid, Object val, int type) throws SnmpSafeException, SolutionsSnmpException {
		if (snmp == null) throw new IllegalStateException("Snmp protocol handler not initialized");

		Object result;
		try {
			result = snmp.set(oid, val, type);
		} catch (SnmpSafeException ex) {
			handleSnmpException(ex);
			throw ex;
		}
		firstRequest = false;
		return result;
	}

	/**
	 * Handle a SnmpSafeException and throw a SolutionsSnmpException if
	 * appropriate, otherwise do nothing.
	 *
	 * @param ex The exception to handle
	 *
	 * @throws SolutionsSnmpException if the SnmpSafeException either represents
	 * a timeout on the first request, or indicates that an OID root was not
	 * found and a MIB was specified to the resource but could not be parsed.
	 */
	private void handleSnmpException(SnmpSafeException ex) throws SolutionsSnmpException {
		// A timeout is treated as a connectivity problem only before any request has succeeded.
		// Later timeouts pass through as SnmpSafeException.
		if (firstRequest) {
			Throwable nestedEx = ex.getException();
			if (isTimeoutException(nestedEx)) {
				throw new SolutionsSnmpException(SolutionsSnmpException.SNMP_CONNECTIVITY_ERROR, new String[] { ex.toString() }, ex);
			}
		}

		// if the safe exception code is 17, we had an OID root exception. If
		// we also know the mib path, propagate the exception, as this is likely
		// the problem.
		if (SnmpSafeException.UNKNOWN_OID_ROOT == ex.getErrorCode() && this.snmp != null) {
			String mibPath = (String)CallUtils.getResourceParameter(resource, "MIB_PATH");
			if (mibPath != null && mibPath.trim().length() > 0) {
				// we know the MIB path. See if it got resolved.  If not, propagate an exception...
				try {
					// This is a probe. If even "org" cannot be resolved, the configured MIB is
					// taken to have failed to load. A successful lookup leaves the original
					// exception to the caller.
					snmp.getMib().getOid("org");
				} catch (SnmpSafeException e) {
					throw new SolutionsSnmpException(SolutionsSnmpException.SNMP_MIB_NOT_RESOLVED, new String[] { mibPath, ex.toString() }, ex);
				}
			}
		}
	}

	/**
	 * Check to see if this is a "timed out" exception
	 *
	 * @param nestedEx The exception to check
	 *
	 * @return true if the exception is a timeout exception, false otherwise
	 */
	private boolean isTimeoutException(Throwable nestedEx) {
		// The match is on the whole message, case-insensitively, and not on a substring.
		return nestedEx != null && "Timed out".equalsIgnoreCase(nestedEx.getMessage());
	}



	/**
	 * Close any open connections and release resources.
	 *
	 * @throws SnmpSafeException Propagates errors thrown by the underlying API.
	 */
	public void close() throws SnmpSafeException {
		if (snmp == null) throw new IllegalStateException("Snmp protocol handler not initialized");

		snmp.close();
	}


}
