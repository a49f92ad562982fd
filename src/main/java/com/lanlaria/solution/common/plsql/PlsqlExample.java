/*
 * Command-line tool that opens an Oracle JDBC connection, asks a PlsqlDescriptions cache for one
 * procedure's definition and prints either its description or the output of its example method.
 * main parses the arguments, builds the instance (which connects), calls describe or exampleXsl,
 * and always ends with disconnect. Both print methods go through the same descriptions object, so
 * asking twice for the same procedure reuses the cached definition.
 */
package com.lanlaria.solution.common.plsql;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class PlsqlExample
{
    private Connection connection;
    private Debug db;
    private PlsqlDescriptions descriptions = new PlsqlDescriptions();

    public PlsqlExample(String jdbcUrl, String jdbcUser, String jdbcPassword, Debug parentDebug)
    throws ClassNotFoundException, SQLException
    {
        this.db = DebugFactory.getDebug(parentDebug, getClass());

        // Loads the Oracle driver class so DriverManager can find a driver for the jdbc:oracle
        // URL.
        Class.forName ("oracle.jdbc.driver.OracleDriver");
        this.connection = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
        // With auto-commit off, nothing done over this connection is saved unless committed, and
        // disconnect rolls it back.
        this.connection.setAutoCommit(false);
    }

    public void describe(String schemaPackageProc)
    throws SolutionsPlsqlException
    {
        ProcedureDefinition procDef = descriptions.getProcedureDefinition(schemaPackageProc, connection, this.db);
        System.out.println(procDef.describe());
    }

    public void exampleXsl(String schemaPackageProc)
    throws SolutionsPlsqlException
    {
        ProcedureDefinition procDef = descriptions.getProcedureDefinition(schemaPackageProc, connection, this.db);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The example is written into a StringWriter, and the flush pushes any buffered text into
        // it before it is printed.
        procDef.example(pw);
        pw.flush();
        System.out.println(sw);
    }

    public void disconnect()
    throws SQLException
    {
        // Rollback comes before close, so any uncommitted work is discarded rather than left to
        // the driver's close behaviour.
        this.connection.rollback();
        this.connection.close();
    }
    
    private static void usage() {
	System.err.println("Usage: java " + PlsqlExample.class.getName()
		+ " jdbc-url USER/PASSWORD schema.package.procedure [debugLevel] [-describe]");
	System.err.println("e.g. : java " + PlsqlExample.class.getName()
		+ " jdbc:oracle:thin:@hostname:1521:SID IMS_API/PASS123 ims_api.ims_objects_api.find_object");
	System.exit(1);
    }
    
    public static void main(String[] args) throws Exception
    {
	int debugLevel = -1;
	String jdbcUrl = null;
	String userPassword = null; // "USER/PASSWORD"
	String schemaPackageProc = null;
	boolean describe = false;
	for (int i = 0; i < args.length; i++) {
	    String arg = args[i];
	    // An argument starting with "-des" in any case sets describe wherever it appears. Other
	    // arguments fill URL, USER/PASSWORD, procedure and debug level in that order. For "url U/P
	    // s.p.f 3 -describe", debugLevel is 3 and describe is true.
	    if (arg.toLowerCase().startsWith("-des")) {
		describe = true;
	    } else if (jdbcUrl == null) {
		jdbcUrl = arg;
	    } else if (userPassword == null) {
		userPassword = arg;
	    } else if (schemaPackageProc == null) {
		schemaPackageProc = arg;
	    } else {
		try {
		    debugLevel = Integer.parseInt(arg);
		}
		catch (NumberFormatException ex) {
		    System.err.println("Expecting an integer for debugLevel: " + ex.toString());
		    System.err.println();
		    usage();
		}
	    }
	}
	if (schemaPackageProc == null) {
	    usage();
	}
	assert userPassword != null;
	// Splits at the first slash, so "IMS_API/PASS123" gives user "IMS_API" and password "PASS123",
	// and any later slash stays in the password.
	int slashIndex = userPassword.indexOf('/');
	if (slashIndex < 0) {
	    System.err.println("Expecting a / in USER/PASSWORD");
	    System.err.println();
	    usage();
	}
	String jdbcUser = userPassword.substring(0, slashIndex);
	String jdbcPassword = userPassword.substring(slashIndex + 1);

        // debugLevel stays -1 when no level argument was given.
        Debug db = DebugFactory.getDebug(null, PlsqlExample.class, debugLevel);

        PlsqlExample example = new PlsqlExample(jdbcUrl, jdbcUser, jdbcPassword, db);
        try {
            if (describe) {
        	example.describe(schemaPackageProc);
            } else {
        	example.exampleXsl(schemaPackageProc);
            }
        }
        finally {
            // Runs even when describing fails, so the connection is always rolled back and closed.
            example.disconnect();
        }
    }
}
