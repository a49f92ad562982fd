/*
 * Stores a work queue for an activity by calling a database stored procedure with the ACTIVITY_ID
 * and WORK_QUEUE parameter values. It commits on success, and on failure it tries a rollback and
 * rethrows. As in SetAttributeValue, one stop flag is checked by both lookups and before
 * executing, so a stopped instance writes nothing, and execute itself does no work.
 */
package com.lanlaria.solution.functions;

import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.safe.CallUtils;

import java.sql.CallableStatement;
import java.sql.Connection;

public class SetObjectWorkQueue extends UserFunctionTemplate
{
	private boolean stopFlag = false;

    private Debug db;

    public SetObjectWorkQueue() {
        db = DebugFactory.getDebug(null, getClass(), -1);
    }

    public SetObjectWorkQueue(Debug parentDebug) {
        db = DebugFactory.getDebug(parentDebug, getClass());
    }


	public Object execute(Parameter[] param) {
		return null;
	}

	public synchronized void writeToDb(Resource resource, Parameter[] parameters)
		throws Exception
	{
		Connection con = null;
		CallableStatement cstmt = null;
		try {

            String activityId = getActivityId(parameters);
            String workQueue = getWorkQueue(parameters);
            // If either value is missing or blank, the call is skipped entirely and no connection
            // is opened.
            if(activityId != null && activityId.trim().length() > 0 &&
                    workQueue != null && workQueue.trim().length() > 0) {
                con = CallUtils.getConnection(resource, parameters);
                cstmt = con.prepareCall(
                "begin homs.set_object_work_queue(?,?); end;");
                // A non-numeric id throws here and is rethrown after the rollback attempt.
                cstmt.setInt(1, new Integer(activityId).intValue());
                cstmt.setString(2, workQueue);

                // Don't even bother to ReSpOnD if we've been stopped
                if (!stopFlag) {
                    cstmt.execute();
                    con.commit();
                }
            }
		} catch (Exception ex) {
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

    public String getWorkQueue(Parameter[] params)
    {
		// Returns the data of the first parameter named WORK_QUEUE and ignores later duplicates;
		// returns null when stopped or when no such parameter exists.
		for (int i = 0; i < params.length; i++) {
			if (stopFlag) { return null; }
			if (params[i].getName().equals("WORK_QUEUE")) {
				return (String)params[i].getData();
			}
		}
		return null;
    }

	public int progress() { return 100; }

	public String getStatus() { return ""; }

	public void stop() {
		stopFlag = true;
	}

}
