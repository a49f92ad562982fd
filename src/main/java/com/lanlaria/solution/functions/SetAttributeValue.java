/*
 * Writes one named attribute value for an activity through a database stored procedure. The
 * activity id comes from the ACTIVITY_ID parameter and the attribute name from RESPONSE_ATTRIBUTE.
 * writeToDb first adds CR characters to bare line feeds with tidyLFs unless TIDY_LFS turns this
 * off, then cuts the value to MAX_O2S_ATTRIBUTE characters, then calls the procedure and commits.
 * Both lookups and the write check one shared stop flag, so once stop() has run the lookups return
 * null and nothing is executed. execute does no work, so callers invoke writeToDb directly.
 */
package com.lanlaria.solution.functions;

import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.safe.CallUtils;

import java.sql.CallableStatement;
import java.sql.Connection;

public class SetAttributeValue extends UserFunctionTemplate
{
    /**
     * The limit is checked after tidyLFs, so any CR characters it inserts count toward the 1500.
     */
    public static final int MAX_O2S_ATTRIBUTE = 1500;
    public static final char LF = (char)10;
    public static final char CR = (char)13;
	private boolean stopFlag = false;

    private Debug db;

    public SetAttributeValue() {
        db = DebugFactory.getDebug(null, getClass(), -1);
    }

    public SetAttributeValue(Debug parentDebug) {
        db = DebugFactory.getDebug(parentDebug, getClass());
    }


	public Object execute(Parameter[] param) {
		return null;
	}

	public synchronized void writeToDb(Resource resource, Parameter[] parameters, String errorMessage)
		throws Exception
	{
		Connection con = null;
		CallableStatement cstmt = null;
		try {
            // TIDY_LFS defaults to true when absent, so line endings are changed unless the caller
            // sets it to no.
            if(CallUtils.getYesNoParameter(parameters, "TIDY_LFS", true)) {
                errorMessage = tidyLFs(errorMessage);
            }
            if(errorMessage != null && errorMessage.length() > MAX_O2S_ATTRIBUTE) {
                String logMessage = "Attribute value will be truncated to " +
                MAX_O2S_ATTRIBUTE + " chars.  Full value is:\n" + errorMessage;
                Logger.log(logMessage);
                System.out.println(logMessage);
                errorMessage = errorMessage.substring(0, MAX_O2S_ATTRIBUTE);
            }

            String activityId = getActivityId(parameters);
            String attribute = getAttribute(parameters);
            // A missing or blank id or attribute name turns the call into a no-op: no connection
            // is opened and nothing is written.
            if(activityId != null && activityId.trim().length() > 0 &&
                attribute != null && attribute.trim().length() > 0) {
                con = CallUtils.getConnection(resource, parameters);
                cstmt = con.prepareCall(
                "begin homs.update_attval_byname(-1,?,?,?,0); end;");
                // The id must parse as an integer; a NumberFormatException goes to the catch
                // below, which tries a rollback and rethrows it.
                cstmt.setInt(1, new Integer(activityId).intValue());
                cstmt.setString(2, attribute);
                cstmt.setString(3, errorMessage);

                // Don't even bother to ReSpOnD if we've been stopped
                if (!stopFlag) {
                    cstmt.execute();
                    con.commit();
                }
            }
		} catch (Exception ex) {
		    // Errors from the rollback are ignored so that the original exception is the one
		    // rethrown.
		    try { con.rollback(); } catch (Exception ignoreEx) {}
		    throw ex;
		}
		finally {
			try { cstmt.close(); } catch (Exception ex) {}
			try { con.close(); } catch (Exception ex) {}
		}
	}

    public String getActivityId(Parameter[] params)
    {
		for (int i = 0; i < params.length; i++) {
			if (stopFlag) { return null; }
			if (params[i].getName().equals("ACTIVITY_ID")) {
				return (String)params[i].getData();
			}
		}
		return null;
    }

    public String getAttribute(Parameter[] params)
    {
		for (int i = 0; i < params.length; i++) {
			if (stopFlag) { return null; }
			if (params[i].getName().equals("RESPONSE_ATTRIBUTE")) {
				return (String)params[i].getData();
			}
		}
		return null;
    }

    /**
     * Inserts a CR before every LF that is not already preceded by one and leaves existing CRLF
     * pairs alone. For example "a\nb" becomes "a\r\nb", while "a\r\nb" comes back as the same
     * string because the buffer is only created once a bare LF is found.
     */
    String tidyLFs(String message) {
      int lfIndex = message.indexOf(LF);
      if(lfIndex < 0) {
        return message;
      }
      StringBuffer buf = null;
      int lastIndex = 0;
      while(lfIndex >= 0) {
        if(lfIndex == 0 || message.charAt(lfIndex - 1) != CR) {
          if(buf == null) {
            buf = new StringBuffer(message.length());
          }
          buf.append(message.substring(lastIndex, lfIndex));
          buf.append(CR);
          // lastIndex points at the LF itself, so the next append copies it after the inserted CR.
          lastIndex = lfIndex;
        }
        lfIndex = message.indexOf(LF, lfIndex + 1);
      }
      if(buf == null) {
        return message;
      }
      buf.append(message.substring(lastIndex));
      return buf.toString();
    }

	public int progress() { return 100; }

	public String getStatus() { return ""; }

	public void stop() {
		stopFlag = true;
	}

}
