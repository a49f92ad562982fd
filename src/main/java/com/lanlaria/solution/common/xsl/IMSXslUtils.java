/*
 * Runs XSLT extension calls that read, lock and write object attributes through PL/SQL blocks,
 * using a JDBC connection taken from the base extension. Each method returns early for a negative
 * object id. Otherwise it runs its statement on the connection. When there is no connection, the
 * get and lock calls answer from a replayed test case instead. While a test case is being recorded
 * or replayed, each call takes the next value of the shared "ims" counter as a prefix, so calls
 * must keep the same order between recording and replay. Statements are closed here, but
 * connections are not.
 */
package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * A class to hold xslt methods for interacting with the IMS API
 */
public class IMSXslUtils
{

    /**
     * Out parameter 1 receives the function's VARCHAR result; parameters 2 and 3 are the object id
     * and the attribute name.
     */
    private static final String GET_ATTRIBUTE_VALUE = "BEGIN ? := ims_api.ims_objects_api.get_attribute_value(?, ?); END;";
    /**
     * The returned string counts as a granted lock when it starts with "Y", ignoring case.
     */
    private static final String LOCK_OBJECT = "BEGIN ? := ims_api.ims_objects_api.lock_object(?); END;";
    /**
     * Has no out parameter and returns only once the lock is held, so it runs as a plain prepared
     * statement.
     */
    private static final String LOCK_OBJECT_WAIT = "BEGIN ims_api.ims_objects_api.lock_object_wait(?); END;";
    private static final String SET_ATTRIBUTE_VALUE = "BEGIN ims_api.ims_objects_api.set_attribute_value(?, ?, ?); END;";

    /**
     * Supplies the connection, debug output, test-case player and generator, status, progress and
     * failure recording.
     */
    private XalanBaseExtension baseExtension;

    public IMSXslUtils(XalanBaseExtension baseExtension) {
        super();
        this.baseExtension = baseExtension;
    }

    /**
     * Call the IMS API to get an attribute value
     */
    public String getAttributeValue(XSLProcessorContext context, ElemExtensionCall extElem, long objectID, String attName)
        throws TransformerException {
        // The connection belongs to the base extension and stays open here; only cs is closed
        // below.
        Connection connection = null;
        CallableStatement cs = null;
        String prefix = null;
        String result;
        try {
            // Negative object ids are ignored
            if (objectID < 0) {
                baseExtension.debug("Ignoring <" + extElem.getTagName() + " \"" + attName + "\" object=\"" + objectID + "\"/>", 5);
                return "";
            }

            TestCasePlayer testCasePlayer = baseExtension.getXslUtils().getDatabaseTestCasePlayer();
            TestCaseGenerator testCaseGenerator = baseExtension.getXslUtils().getTestCaseGenerator();
            // A connection wins over a player: if both exist, the real database is called and the
            // player is not used.
            if (testCasePlayer != null || testCaseGenerator != null) {
                // Unique text to identify this request in the test case
                prefix = baseExtension.getXslUtils().counter("ims", 3) + "-get-attribute-value";
            }
            // A null connection sends the call to replay, or to an exception when no player is
            // set.
            connection = baseExtension.getConnection(context, extElem);
            if (connection != null) {
                if (testCaseGenerator != null) {
                    // The request key is objectID-attName (for example "42-colour"), the same text
                    // later passed to responseTo on replay.
                    testCaseGenerator.save(prefix + "-request.txt", objectID + "-" + attName);
                }

                cs = connection.prepareCall(GET_ATTRIBUTE_VALUE);
                cs.registerOutParameter(1, Types.VARCHAR);
                cs.setLong(2, objectID);
                cs.setString(3, attName);

                cs.execute();
                // The result may be null if the PL/SQL function returns null; it is returned as
                // is.
                result = cs.getString(1);
                if (testCaseGenerator != null) {
                    testCaseGenerator.save(prefix + "-response.txt", result);
                }
            }
            else if (testCasePlayer != null) {
                // Simulate database
                baseExtension.debug("Diverting get_attribute_value request to test case: " + prefix, 5);
                // The replayed response is looked up by prefix and checked against the same
                // objectID-attName key.
                result = baseExtension.responseTo(prefix, objectID + "-" + attName, testCasePlayer, extElem);
                // An empty replayed response is turned into null, while a null response stays
                // null.
                if (result != null && result.length() == 0)
                    result = null;
            }
            else {
                // Reached only when there is neither a connection nor a replay player.
                throw new IllegalStateException("No database connection and no replay file");
            }

            baseExtension.debug("<" + extElem.getTagName() + " name=\"" + attName + "\" object=\"" + objectID + "\"/> - " +
                                result, 5);
        } catch (TransformerException ex) {
            // TransformerExceptions, including those raised during replay, go through
            // recordFailure. The prefix is null when nothing is being recorded or replayed.
            throw baseExtension.recordFailure(ex, prefix, extElem);
        }
        catch (Exception ex) {
            // Any other exception is wrapped with the tag, attribute and object id in the message.
            // extElem is the locator and the original exception is the cause.
            SolutionsTransformerException ste =
                new SolutionsTransformerException(baseExtension.getXslUtils(),
                                                     "Failed to process  <" + extElem.getTagName() + " \"" + attName + "\" object=\"" +
                                                     objectID + "\"/>: " + ex, extElem, ex);
            throw baseExtension.recordFailure(ste, prefix, extElem);
        } finally {
            // Close failures are only logged, so they never replace the result or an exception
            // already in flight.
            if (cs != null) {
                try {
                    cs.close();
                }
                catch (Exception ex) {
                    Logger.log(ex);
                }
            }
        }
        return result;
    }

    /**
     * Call the IMS API to lock an object
     */
    public boolean lockObject(XSLProcessorContext context, ElemExtensionCall extElem, long objectID, boolean wait,
                              String returnType) throws TransformerException {
        Connection connection = null;
        CallableStatement cs = null;
        PreparedStatement ps = null;

        boolean success = false;

        // Progress is reported before the id check, so ignored ids still report progress.
        baseExtension.setProgress(context, extElem);

        // This comes back not null if we are either recording or replaying a test case
        String prefix = null;
        try {
            // Negative object ids are ignored
            if (objectID < 0) {
                baseExtension.debug("Ignoring <" + extElem.getTagName() + " object=\"" + objectID + "\"/>", 5);
                // A negative id counts as locked and returns true without checking returnType.
                return true;
            }

            TestCasePlayer testCasePlayer = baseExtension.getXslUtils().getDatabaseTestCasePlayer();
            TestCaseGenerator testCaseGenerator = baseExtension.getXslUtils().getTestCaseGenerator();
            if (testCasePlayer != null || testCaseGenerator != null) {
                // Unique text to identify this request in the test case
                prefix = baseExtension.getXslUtils().counter("ims", 3) + "-lock-object";
            }
            // As in getAttributeValue, a live connection takes precedence over replay.
            connection = baseExtension.getConnection(context, extElem);
            String result;
            if (connection != null) {
                if (testCaseGenerator != null) {
                    // The request key here is only the object id, for example "42".
                    testCaseGenerator.save(prefix + "-request.txt", String.valueOf(objectID));
                }
                cs = connection.prepareCall(LOCK_OBJECT);
                cs.registerOutParameter(1, Types.VARCHAR);
                cs.setLong(2, objectID);
                cs.execute();
                result = cs.getString(1);
                baseExtension.debug("<" + extElem.getTagName() + " object=\"" + objectID + "\"/> - lock_object=" + result,
                          5);
                // For example "yes" becomes "YES" and gives true; "N", an empty string or null
                // gives false.
                success = result != null && result.toUpperCase().startsWith("Y");
                // Without wait, a refused lock falls through with success false and is settled at
                // the end.
                if (wait && !success) {
                    // Logging defaults to on when the tag has no log attribute.
                    boolean log = baseExtension.getBooleanAttribute(context, extElem, "log", true);
                    if (log)
                        Logger.log("Call id " + baseExtension.getXslUtils().getCallID() +
                                   ": Waiting for lock on object id " + objectID + "...");

                    String status = baseExtension.getStringAttribute(context, extElem, "status");

                    // We append status while waiting for the lock, and *afterwards* reset the
                    // status to its prior state *only* if the status attribute on the lock object
                    // tag was blank or not specified.
                    String statusBefore = null;
                    // The current status is saved and replaced only when the tag's status
                    // attribute is blank. Otherwise the status is left untouched while waiting.
                    if (status == null || status.trim().length() == 0) {
                        statusBefore = baseExtension.getXslUtils().getStatus();
                        baseExtension.getXslUtils().setStatus("Waiting for lock on object " + objectID);
                    }

                    ps = connection.prepareStatement(LOCK_OBJECT_WAIT);
                    ps.setLong(1, objectID);
                    ps.execute();
                    // Once lock_object_wait returns, the lock is treated as held, whatever
                    // lock_object answered first.
                    success = true; // drop through

                    // This replaces the lock_object result, so "Waited" is what gets logged and
                    // recorded as the response.
                    result = "Waited";

                    if (log)
                        Logger.log("... call id " + baseExtension.getXslUtils().getCallID() + " locked object " + objectID +
                                   " successfully");

                    // Reset status?
                    if (status == null || status.trim().length() == 0)
                        baseExtension.getXslUtils().setStatus(statusBefore);
                }
                // The response is saved after any wait, so it holds either the lock_object answer
                // or "Waited".
                if (testCaseGenerator != null) {
                    testCaseGenerator.save(prefix + "-response.txt", result);
                }
            }
            else if (testCasePlayer != null) {
                // Simulate database
                result = baseExtension.responseTo(prefix, String.valueOf(objectID), testCasePlayer, extElem);
            }
            else {
                throw new IllegalStateException("No database connection and no replay file");
            }

            baseExtension.debug("<" + extElem.getTagName() + " object=\"" + objectID + "\"/> - " + result, 5);
            // This combines the live outcome with the "Y" test on the result, which is the only
            // way a replayed response can set success.
            success = success || (result != null && result.toUpperCase().startsWith("Y"));
			
            // With a returnType starting with "fail", a refused lock throws here. This exception
            // is then caught below and passed through recordFailure.
            if (!success && returnType.startsWith("fail"))
                throw new SolutionsTransformerException(baseExtension.getXslUtils(),
                                                        "<" + extElem.getTagName() + " object=\"" + objectID +
                                                        "\"/> returned " + result,
                                                        extElem);
        } catch (TransformerException ex) {
            throw baseExtension.recordFailure(ex, prefix, extElem);
        }
        catch (Exception ex) {
            SolutionsTransformerException ste =
                new SolutionsTransformerException(baseExtension.getXslUtils(),
                                                  "Failed to process  <" + extElem.getTagName() +
                                                  " object=\"" + objectID + "\"/>: " + ex, extElem, ex);
            throw baseExtension.recordFailure(ste, prefix, extElem);
        } finally {
            // Both statements may be open after a wait, so each is closed on its own and a close
            // failure is only logged.
            if (cs != null) {
                try {
                    cs.close();
                }
                catch (Exception ex) {
                    Logger.log(ex);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (Exception ex) {
                    Logger.log(ex);
                }
            }
        }

        // returnType is matched by prefix, so "fail" or "failure" and "bool" or "boolean" all
        // return the flag. Any other value throws here, after the database calls have already run.
        if (returnType.startsWith("fail") || returnType.startsWith("bool"))
            return success;
        else {
            throw new SolutionsTransformerException(baseExtension.getXslUtils(),
                                                    "<" + extElem.getTagName() + " return-type=\"" +
                                                    returnType +
                                                    "\"> - invalid return type.  Valid values = boolean, fail", extElem);
        }
    }

    /**
     * Call the IMS API to set an attribute value, optionally committing the transaction
     */
    public void setAttributeValue(XSLProcessorContext context, ElemExtensionCall extElem, long objectID,
                                  String attName, boolean commit, String value) throws TransformerException {
        // Negative object ids are ignored
        if (objectID < 0) {
            // The ignored value is logged inside the tag text; the method returns before any
            // counter use or database access.
            baseExtension.debug("Ignoring <" + extElem.getTagName() + " \"" + attName + "\" object=\"" + objectID + "\">" +
                      value + "</" + extElem.getTagName() + ">", 5);
            return;
        }

        Connection connection = null;
        PreparedStatement ps = null;

        // The value is logged before any database work, so it appears even if the write fails.
        baseExtension.debug("<" + extElem.getTagName() + " name=\"" + attName + "\" object=\"" + objectID + "\"/> - " + value,
                  5);

        try {
            TestCaseGenerator testCaseGenerator = baseExtension.getXslUtils().getTestCaseGenerator();
            // The prefix is just the counter value, with no suffix, unlike the get and lock calls.
            String prefix = null;
            // Counted when replaying too, so the requests after it keep their captured numbers.
            if (testCaseGenerator != null || baseExtension.getXslUtils().getDatabaseTestCasePlayer() != null) {
                // Unique text to identify this request in the test case
                prefix = baseExtension.getXslUtils().counter("ims", 3);
            }
            if (testCaseGenerator != null) {
                // The record is named prefix-set-attribute-value.txt and holds "objectID-attName",
                // a newline, then the value. It is saved before the connection is even requested.
                testCaseGenerator.save(prefix + "-set-attribute-value.txt", objectID + "-" + attName + "\n" + value);
            }
            connection = baseExtension.getConnection(context, extElem);

            // With no connection, nothing is written, no replay lookup happens and no exception is
            // raised.
            if (connection != null) {
                ps = connection.prepareStatement(SET_ATTRIBUTE_VALUE);
                ps.setLong(1, objectID);
                ps.setString(2, attName);
                ps.setString(3, value);
                ps.execute();

                // Commit only when the caller asks for it
                if (commit) {
                    // commit() commits everything pending on this shared connection, not only this
                    // update.
                    connection.commit();
                }
            }
        } catch (TransformerException ex) {
            // TransformerExceptions are rethrown unchanged; this method does not call
            // recordFailure.
            throw ex;
        } catch (Exception ex) {
            // Other failures are wrapped with the tag, name, object id and value. extElem is the
            // locator and the original exception is the cause.
            throw new SolutionsTransformerException(baseExtension.getXslUtils(),
                                                    "Failed to process  <" + extElem.getTagName() + " " +
                                                    "name=\"" + attName + "\" " +
                                                    "object=\"" + objectID + "\">" + value + "</" +
                                                    extElem.getTagName() + ">: " + ex, extElem, ex);
        } finally {
            // Only the statement is closed; the connection stays with the base extension.
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (Exception ex) {
                    Logger.log(ex);
                }
            }
        }
    }
}
