package com.lanlaria.solution.functions;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.plsql.SolutionsPlsqlException;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.CliProcessor;
import com.lanlaria.solution.common.telnet.CliProcessorEnvironment;
import com.lanlaria.solution.common.telnet.ClobUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.TestResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

/**
 * General-purpose class for accepting and executing a description of commands
 * to be performed by a Safe server.
 * The descriptions can be provided in the form of plaintext command files or
 * as XSL files.
 */
public class FileActivation extends SolutionsFunction {

    // Resource
    private Resource resource = null;
    private String resourceName = "";
    private int messageLevel = 4;
    private CliProcessor cliProcessor;
    private XslProcessor xslProcessor;
    private Connection conn;
    private PreparedStatement select_id_ps = null;
    private ResultSet select_id_rs = null;
    private PreparedStatement select_clob_ps = null;
    private ResultSet select_clob_rs = null;
    private String fileSource = null;
    private String testInput = null;
    private List<TestResult> testResults = new ArrayList<TestResult>();

    private static final String SELECT_CLOBID =
            "SELECT att_value FROM ems.attribute_val_headers avh "
                    + ",ems.attribute_defs ad "
                    + "WHERE avh.object_id = ? "
                    + "AND avh.definition_id + 0 = ad.definition_id "
                    + "AND ad.name = 'CLOB_(SOLUTION) CONFIG'";

    private static final String SELECT_CLOB =
            "SELECT axiom_clob from axiom.axiom_clobs "
                    + "WHERE clob_id = ?";

    private static final String ADD_GRID_ROW =
            "DECLARE\n" +
            "   lsa_row                    DBMS_SQL.VARCHAR2_TABLE;\n" +
            "BEGIN\n" +
            "   lsa_row(1) := ?;\n" +
            "   lsa_row(2) := ?;\n" +
            "   lsa_row(3) := ?;\n" +
            "   custom.pkg_grid_utils.add_row(?,?,NULL,lsa_row);\n" +
            "END;\n";

    public static final String CAPTURE_FILE_ACTIVATION_DEBUG = "/tmp/CaptureFileActivationDebug.txt";

    private static final String RESOLVE_SERVICE_PROC = "custom.solutions.resolve_service_changes";
    private static final MessageFormat RESOLVE_SERVICE =
        new MessageFormat("BEGIN EXECUTE IMMEDIATE ''BEGIN '' || DBMS_ASSERT.QUALIFIED_SQL_NAME(?) || ''(:1); END;'' USING ?; END;");


    public FileActivation() {}

    public FileActivation(Resource[] resources, Debug parentDebug,
	                      int parentLevel) {
		super(resources, parentDebug, parentLevel);
	}

    public FileActivation(SolutionsFunction parentFunction) {
        super(parentFunction);
     }

    protected String getCaptureSpecFile() {
       return CAPTURE_FILE_ACTIVATION_DEBUG;
    }

    protected boolean supportsTestCaseReplay() {
       return true;
    }

    public Object executeSolutions(Parameter[] param)
    	throws SafeException {

        String configData = null;
        StringWriter percentCaptureWriter = null;
        boolean percentCaptureUpdated = false;

    	try {
    		// Default personality file schema validation to on if not explicitly specified
    		Object personalityFileValidateSchema = getParameter("PERSONALITY_FILE_VALIDATE_SCHEMA", null);
    		// An empty or blank value counts as not specified, so schema validation is defaulted
    		// to "true" and the updated parameters are stored again.
    		if (personalityFileValidateSchema == null || personalityFileValidateSchema.toString().trim().length() == 0) {
    			param = CallUtils.setParameter(param, new Parameter("PERSONALITY_FILE_VALIDATE_SCHEMA", String.class.getName(), "true"));
    			setParameters(param);
    		}

    		resource = getResourceByRole("PE");
    		resourceName = resource.getResourceName();

            percentCaptureWriter = new StringWriter();

    		getDebug().out("creating FileReader with " + resource, messageLevel);

            getDebug().out("Start of Script (" + resourceName + ")", messageLevel);
            getDebug().out("...", messageLevel);

	    	int clob_id = 0;

	    	String fileName = getFile();
	    	// A missing file name is only replaced when running locally with a test case player,
	    	// so the input is looked up under the name the test case saved it with.
	    	if ((fileName == null || fileName.trim().length() == 0) && runningLocal && getTestCasePlayer() != null) {
	    		// When replaying a test case without a file name, use the name the input is
	    		// stored under in the test case, which is derived from the connection type.
	    		fileName = "input." + getConType(resource).toLowerCase();
	    	}

	    	// The input is taken from the first source that applies: test input, then FILE, then
	    	// the clob on OBJECT_ID, then the CONFIG parameter.
	    	if (testInput != null) {
	    		configData = testInput;
	        } else if (fileName != null && fileName.trim().length() > 0) {
	        	// openFile returns null when the name cannot be resolved, and then readerContent
	        	// and close fail with a NullPointerException that ends up as a generic exception.
	        	Reader fileReader = openFile(fileName);
		    	try {
		    		configData = readerContent(fileReader);
		    	} finally {
		    		try { fileReader.close(); } catch (Exception ex) { Logger.log(ex); }
		    	}
    		} else if (getObjId() >= 0) {
	            conn = getDatabaseConnection();
	            //TODO - need a mechanism to pass in the attribute name if/when we stop stuffing all
	            // clobs in a single attribute on the master object of a solutions call, e.g.
	            // CLOB_ATTRIBUTE in the resource/function parameters
	            select_id_ps = conn.prepareStatement(SELECT_CLOBID);
	            select_id_ps.setInt(1, getObjId());
	            select_id_rs = select_id_ps.executeQuery();

	            if (select_id_rs.next()) {
	               // A missing row and an att_value of 0 are both reported as no clob found.
	               clob_id = select_id_rs.getInt("ATT_VALUE");
	            }

	            if (clob_id == 0)
	               throw new SafeException(1, "No clob found for object id: " + getObjId(), null);
	            else {
	               getDebug().out("got clob_id :" + clob_id, messageLevel);

	               fileSource = "clob:" + clob_id;
	               select_clob_ps = conn.prepareStatement(SELECT_CLOB);
	               select_clob_ps.setInt(1, clob_id);
	               select_clob_rs = select_clob_ps.executeQuery();

	      	     if (select_clob_rs.next() == false) {
	         	     throw new SafeException(1, "No clob found for clob id: " + clob_id, null);
	               } else {
	            	   Reader clobReader = select_clob_rs.getClob("AXIOM_CLOB").getCharacterStream();

	            	   try {
	            		   configData = readerContent(clobReader);
	            	   } finally {
			    		try { clobReader.close(); } catch (Exception ex) { Logger.log(ex); }
	            	   }
	               }
	            }
	        } else {
	        	if (getConfig() == null)
	                throw new SafeException(1, "No config file specified - expecting OBJECT_ID, CONFIG or FILE parameter", null);

	        	// NOTE - if we were being *really* careful here, we would make the fileSource point to something
	        	// different in the test case, since the call ID itself will not be an input, only the config
	        	// content itself
	        	fileSource = "call:" + getCallID();
	        	configData = getConfig();
	        }

	    	CliProcessorEnvironment cliEnvironment = new CliProcessorEnvironment(testResults, percentCaptureWriter);

	        getDebug().out("FileActivation resource = " + resource, messageLevel);

	        String xslFile = (String)getParameter("XSL_FILE", null);
	        // requiresXSL throws when XSL_FILE is given for any connection type other than xml, so
	        // the XSL path is checked before the telnet one, which also accepts xml.
	        if (requiresXSL(xslFile)) {
		    	// The field is set under the object lock because getStatus, progress and stop read
		    	// it while they are synchronized on this.
		    	synchronized(this) {
		    		xslProcessor = new XslProcessor(this);
		    	}
		    	xslProcessor.setCliProcessorEnvironment(cliEnvironment);

	        	// With XSL_FILE the config data is XML fed to that stylesheet; without it the
	        	// config data is itself the stylesheet.
	        	if (xslFile != null && xslFile.trim().length() > 0) {
	        		testCaptureInput(configData);
		            xslProcessor.setXML(fileSource, configData);
	        	} else {
	        		xslProcessor.setXSL(fileSource, configData);
	        	}
	        	xslProcessor.executeSolutions(param);
	        } else if (requiresTelnet()) {
	        	testCaptureInput(configData);

		        // These values are matched by progress() and getStatus(), which only defer to the
		        // CLI processor while the base progress is exactly 10.
		        setProgress(10);
		        setStatus("Connecting");

		        // setup the CLI connection
		        cliProcessor = new CliProcessor(getDebug(), this, resource, 0);
		        cliProcessor.initTelnet(param, cliEnvironment);

		        // send the commands to CLI
		        cliProcessor.sendCommands(configData, param, "config");

		        setProgress(90);
		        setStatus("Exiting");

		        // Go back to previous submode...
		        cliProcessor.exitTelnet();

	        } else if (requiresSnmp()) {
	        	throw new SafeException(5, "Connection type SNMP no longer supported - "
	        			+ "Use XSL custom tags <snmp:get>, <snmp:set> and <snmp:walk>", null);
	        } else {
	        	throw new SafeException(4, "Unsupported connection type :" + getConType(resource), null);
	        }
	        getDebug().out("...", messageLevel);
	        getDebug().out("End of Script (" + resourceName + ")", messageLevel);

	        getDebug().out("Completion of Agent (" + resourceName + ") stopped.", messageLevel);

	        // Update any detail capture data
	        checkPercentCapture(percentCaptureWriter);
	        // The flag stops the catch blocks from writing the capture a second time when a later
	        // step such as the grid update fails.
	        percentCaptureUpdated = true;

	        // Save test results if test results grid was specified
	        if (!testResults.isEmpty()) {
	        	String gridName = getTestResultsGrid();
	        	if (gridName != null) {
	        		if (conn == null) conn = getDatabaseConnection();
	        		updateTestResultsGrid(gridName);
	        	}
	        }

	        long resolveServiceID = CallUtils.getLongParameter(param, "RESOLVE_SERVICE_ID", 0);
	        if (resolveServiceID != 0)
	           resolveServiceState(resolveServiceID);

    	} catch (SafeException sex) {
            try { if (!percentCaptureUpdated) { checkPercentCapture(percentCaptureWriter); } } catch (Exception ex2) { Logger.log(ex2); };
    		throw sex;
    	 } catch (Exception ex) {
            try { if (!percentCaptureUpdated) { checkPercentCapture(percentCaptureWriter); } } catch (Exception ex2) { Logger.log(ex2); };
    		throw new SafeException(1, "User function exception: " + ex.toString(), ex);
         } catch (Throwable ex) {
            try { if (!percentCaptureUpdated) { checkPercentCapture(percentCaptureWriter); } } catch (Exception ex2) { Logger.log(ex2); };
    		ex.printStackTrace();
    		throw new SafeException(1, "User function exception - " + ex, null);
         } finally {
            try {
                if (select_id_rs != null) try { select_id_rs.close(); } catch (Exception ex) { Logger.log(ex); }
                if (select_id_ps != null) try { select_id_ps.close(); } catch (Exception ex) { Logger.log(ex); }
                if (select_clob_rs != null) try { select_clob_rs.close(); } catch (Exception ex) { Logger.log(ex); }
                if (select_clob_ps != null) try { select_clob_ps.close(); } catch (Exception ex) { Logger.log(ex); }
                // Rollback comes before close, so anything that was not committed explicitly is
                // discarded.
                if (conn != null) try { conn.rollback(); conn.close(); } catch (Exception ex) { Logger.log(ex); }
                conn = null;
            }
            catch (Exception ex) {
               Logger.log("failed to close database stuff in call :" + getCallID());
               Logger.log(ex);
            }

            try {
	            if (cliProcessor != null) {
	            	cliProcessor.closeTelnet();
	            }
            } catch (Exception ex) {
            	Logger.log(ex);
            }
        }

        // Every path that completes normally returns the captured CLI output, or an empty string
        // if nothing was captured.
        return (percentCaptureWriter.toString());
     }



     /**
      * Open the file for input to the PE.  This might be a file in the current directory, or be resolved
      * through a FileResolver, e.g. from a test case.
      *
      * @param fileName the file name to be opened
      * @return a Reader on the input file, or null if it could not be resolved
      * @throws IOException if the file cannot be opened
      */
	private Reader openFile(String fileName) throws IOException {
		InputStream is = null;

		File file = new File(fileName);
		if (file.exists()) {
			getDebug().out("Resolved " + fileName + " in current directory: " + file.getAbsolutePath(), 5);
			is = new FileInputStream(file);

			// fileSource records where the input came from; a resolver source with no system id
			// leaves it null.
			fileSource = file.toURL().toExternalForm();
		} else {
			FileResolver fileResolver = new FileResolver(getDebug());
			fileResolver.setTestCaseGenerator(getTestCaseGenerator());
			fileResolver.setTestCasePlayer(getTestCasePlayer());

			StreamSource source = fileResolver.fromFile(fileName, "input." + getConType(resource).toLowerCase());
			if (source != null) {
				getDebug().out("Loading " + fileName + " from test case", 5);
				// A Reader that is returned here has no encoding applied; ENCODING only affects
				// streams opened below.
				if (source.getReader() != null) {
					// A Reader, when provided in the Source, takes precedence over an InputStream.
        			return source.getReader();
				} else if (source.getInputStream() != null) {
					is = source.getInputStream();
				} else if (source.getSystemId() != null) {
		            URL url = new URL (source.getSystemId()); // TODO - URL should allow opening relative files
		            is = url.openStream();
				}
				fileSource = source.getSystemId();
			}
		}

		if (is != null) {
			// Encoding is taken from the ENCODING parameter, defaulting to ISO-8859-1
			return new InputStreamReader(is, (String)getParameter("ENCODING", "ISO-8859-1"));
		} else {
			return null;
		}
	}

	private void testCaptureInput(String configInput) throws IOException {
		if (getTestCaseGenerator() != null) {
			// Save by connection type, because this describes what the PE is expecting
			// TODO -handle files better when the configurator supports multiple input streams
			getTestCaseGenerator().save("input." + getConType(resource).toLowerCase(), configInput);
		}
	}

	/**
	 * This reads the entire input into memory.
	 *
	 * @param input  Reader of the input content
	 * @return  a String version of the full input
	 * @throws IOException  If there is an error reading from the input.
	 */
	private static String readerContent(Reader input) throws IOException {
        StringBuffer buf=new StringBuffer();
        char[] chars = new char[4096];
        int read;
        // read() returns -1 at end of stream, so the loop continues through reads that return 0
        // characters.
        while ((read = input.read(chars)) >= 0) {
            buf.append(chars, 0, read);
        }
        return(buf.toString());
	}

	/**
	 * Update the test results grid with the results gathered during execution.
	 *
	 * @param gridName the name of the solutions grid to add the test results to
	 */
	private void updateTestResultsGrid(String gridName) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(ADD_GRID_ROW);

			Iterator<TestResult> iter = testResults.iterator();
			while (iter.hasNext()) {
				// TODO - performance is average; batch statement (or better yet bulk load) would be faster
				TestResult result = iter.next();
				ps.clearParameters();

				// Note - column sizes here also depend on configuration of the grid
				ps.setString(1, result.getTest().substring(0, Math.min(500, result.getTest().length())));
				ps.setString(2, result.isPassed() ? "YES" : "NO");
				ps.setString(3, result.getOutput().substring(0, Math.min(500, result.getOutput().length())).replace('\t', ' '));
				// TODO - not sure if actual local activity id will be correct
				ps.setLong(4, Long.parseLong(getActivityId()));
				ps.setString(5, gridName);
				ps.execute();
			}
			// A single commit after all rows are inserted, so a failure part way through is rolled
			// back later in executeSolutions.
			conn.commit();
		} finally {
			if (ps != null) {
				try { ps.close(); } catch (Exception ex) { Logger.log(ex); }
			}
		}
	}

	//FIXME proper state handler call....
        private void resolveServiceState(long serviceID) throws SQLException, SafeException {
	   String resolveServiceProc = (String)getParameter("RESOLVE_SERVICE_PROC", RESOLVE_SERVICE_PROC);
	   getDebug().out("Resolve service state - calling " + resolveServiceProc + " for service object id " + serviceID, 5);
	   PreparedStatement ps = null;
	   try {
		   //FIXME proper state handler call....
   		   if (conn == null) conn = getDatabaseConnection();
		   // Formatting the pattern with no arguments turns each doubled quote into a single
		   // quote, giving the anonymous block with two bind markers: the procedure name, which
		   // passes through DBMS_ASSERT, and the service id.
		   ps = conn.prepareStatement(RESOLVE_SERVICE.format(new Object[0]));
		   ps.setString(1, resolveServiceProc);
		   ps.setLong(2, serviceID);
		   ps.execute();
		   conn.commit();
	   } finally {
		   if (ps != null) {
			   try { ps.close(); } catch (Exception ex) { Logger.log(ex); }
		   }
	   }
	}

	/**
	 * Take the captured buffer and save it to the capture attribute of the capture activity,
	 * either directly (truncated if too long) or as a clob id.
	 *
	 * @param percentCaptureWriter the buffer with the captured content
	 */
    private void checkPercentCapture(StringWriter percentCaptureWriter) throws SafeException {
        String captureActivityId = getCaptureActivityId();
        String captureAttribute  = getCaptureAttribute();
        if (
               percentCaptureWriter != null
            && captureActivityId != null && captureActivityId.trim().length() > 0
            && captureAttribute != null  && captureAttribute.trim().length() > 0
        ) {
           String captured = percentCaptureWriter.toString();
           if (captured.length() > 0) {
	        	// A capture stored as a clob is replaced by the clob id, and that id is committed
	        	// before the attribute is written.
	        	if (getCaptureToClob()) {
	        		if (conn == null) conn = getDatabaseConnection();

		            ClobUtils clobUtils = new ClobUtils(conn);
		            long clobID = clobUtils.createAxiomClob(captured);

		            captured = String.valueOf(clobID);
		            try {
						conn.commit();
					} catch (SQLException ex) {
						throw new SolutionsPlsqlException(SolutionsPlsqlException.FAIL_CREATE_AXIOM_CLOB, new String[] {
								ex.toString()
							}, ex);
					}
	        	} else if (captured.length() > SetAttributeValue.MAX_O2S_ATTRIBUTE) {
							// Keep the tail of the capture, marked as truncated
							final String prefix = "<truncated...>\n";
							// The result is exactly 1500 characters: the 15-character prefix plus
							// the last 1485 characters of the capture.
							captured = prefix + captured.substring(captured.length() - SetAttributeValue.MAX_O2S_ATTRIBUTE + prefix.length());
		        }
		        setCaptureAttribute(captureActivityId, captureAttribute, captured);
           }
         }
    }

	/**
	 * On failure the captured text is logged before the exception is thrown, so the content can
	 * still be recovered.
	 */
	private void setCaptureAttribute(String captureActivityId, String captureAttribute, String capturedString)
           throws SafeException {
    	   // TODO - get rid of this; set CAPTURE_ATTRIBUTE at call level and use an Update Activity agent
    	    // to collect the capture result and update the activity.
    		try {
    			getDebug().out("Updating capture attribute: " + captureAttribute, messageLevel);
    			Parameter[] param = new Parameter[2];
 		        param[0] = new Parameter("ACTIVITY_ID", String.class.getName(), captureActivityId);
 		        param[1] = new Parameter("RESPONSE_ATTRIBUTE", String.class.getName(), captureAttribute);
 		        SetAttributeValue sav = new SetAttributeValue();
 		        sav.writeToDb(super.getResource ("DATABASE"), param, capturedString);
           } catch (Exception ex) {
               // Log the captured data so it is not lost
               Logger.log("Captured data not updated to activity:");
               Logger.log(capturedString);
               throw new SafeException(445, "Failed to set capture attribute", ex);
           }
    }

	/**
	 * Initialize the function for testing - this does not actually initialize the telnet session, but provides
	 * a fixed input to run through the standard processing.
	 *
	 * @param fileName the name to assign as the input file, for correlation with external files
	 * @param testInput the actual command buffer to send to the machine as input
	 * @param debugLevel the debug level to run at
	 */
	void testMode(String fileName, String testInput, int debugLevel) {
		this.fileSource = fileName;
		this.testInput = testInput;
		this.debugLevel = debugLevel;
		runningLocal = true;
	}

	String getHostName() {
		if (cliProcessor != null) {
			return cliProcessor.getTelnet().getHostName();
		} else {
			return null;
		}
	}

    /* (non-Javadoc)
     * @see axiom.safe.functionTemplates.UserFunctionTemplate#getStatus()
     */
    public synchronized String getStatus() {
    	String status = "";
    	if (xslProcessor != null) {
			getDebug().out("Status = " + xslProcessor.getStatus(), 5);
    		status = xslProcessor.getStatus();
    	} else if (cliProcessor != null && super.progress() == 10) {
			getDebug().out("Status = " + cliProcessor.getStatus(), 5);
    		status = cliProcessor.getStatus();
    	} else {
    		status = super.getStatus();
    	}
    	return status;
    }

	/* (non-Javadoc)
	 * @see axiom.safe.functionTemplates.UserFunctionTemplate#progress()
	 */
	public synchronized int progress() {
		if (xslProcessor != null) {
			getDebug().out("Progress = " + xslProcessor.progress() + "(status = " + xslProcessor.getStatus() + ")", 5);
			return xslProcessor.progress();
		} else if (cliProcessor != null && super.progress() == 10) {
			// The CLI processor's share is added to the base of 10, giving the range 10 to 90.
			int cliProgress = super.progress() + cliProcessor.progress(80);
			getDebug().out("Progress = " + cliProgress + "(status = " + cliProcessor.getStatus() + ")", 5);
    		return cliProgress;
    	} else {
			return super.progress();
		}
	}

	/**
	 * Stop the function running
	 */
    public synchronized void stop() {
        super.stop();
        if (xslProcessor != null) {
        	xslProcessor.stop();
        }
    }

    private Resource getResourceByName(String rName, boolean matchName)
                       throws SafeException {
        boolean found = false;
        int i = 0;
        Resource res = null;
        try {
            // The loop only ends when a resource is found or getResource throws ResourceException,
            // which serves as the end of the list.
            while (!found) {
                // Stop at the first resource whose name matches (or, if not matchName, does not match)
                res = super.getResource(i);
                String name = res.getName();
                if (matchName) {
                    // Names are compared without regard to case.
                    if (name.toUpperCase().equals(rName.toUpperCase())) found = true;
                    else i++;
                } else {
                    if (!name.toUpperCase().equals(rName.toUpperCase())) found = true;
                    else i++;
                }
            }
            if (res == null) {
                throw new IllegalStateException("Missing resource");
            }
            return  SolutionsTelnet.prepareResource(res);
         } catch (ResourceException ex) {
            getDebug().out(ex, 1);
            if (matchName) {
                throw new SafeException(444, "No resource with name \"" + rName + "\" found on call", null);
            } else {
                throw new SafeException(444, "No resource with name other than \"" + rName + "\" found on call", null);
            }
        }
    }

    private Resource getResourceByRole(String role)
    	        throws SafeException {
        boolean found = false;
        int i = 0;
        Resource res = null;
    	try {
	        while (!found) {
	            res = super.getResource(i);
	            String roleParam = (String)CallUtils.getResourceParameter(res, "ROLE", null);
	            // ROLE is compared case-sensitively, and a resource without a ROLE never matches.
	            if (!role.equals(roleParam)) {
	            	i++;
	            } else {
	            	found = true;
	            }
	        }
	        if (res == null) {
	            throw new IllegalStateException("Missing resource");
	        }
	        return  SolutionsTelnet.prepareResource(res);
    	 } catch (ResourceException ex) {
    		// No resource with the role - fall back to the first resource not named DATABASE
    	    return getResourceByName("DATABASE", false);
         }
    }

    private String getConType(Resource r) {
        // When CONNECTIONTYPE is not set, the connection type defaults to "xml".
        return (String)CallUtils.getResourceParameter(r, "CONNECTIONTYPE", "xml");
    }

    private boolean requiresTelnet() {
       final String connType = getConType(resource);
       // xml goes through telnet only when there is no XSL_FILE, because requiresXSL is checked
       // first.
       return ("xml".equalsIgnoreCase(connType) || "cli".equalsIgnoreCase(connType));
    }

    private boolean requiresSnmp() {
        final String connType = getConType(resource);
        return ("snmp".equalsIgnoreCase(connType));
     }

    private boolean requiresXSL(String xslFile) {
       final String connType = getConType(resource);
       if (xslFile != null && xslFile.trim().length() > 0) {
           if ("xml".equalsIgnoreCase(connType) == false) {
               // The message uses the parameter name that fits where the function is running, so
               // the user is pointed at the right setting.
               final String configTypeParamName = (runningLocal ? "CONNECTIONTYPE" : "config type");
        	   throw new IllegalArgumentException(
                 "XSL_FILE specified for " + configTypeParamName + " \"" + connType + "\".  "
        	     + "Either specify " + configTypeParamName + " \"XSL\" but no " + "XSL_FILE"
        		 + " or " + configTypeParamName + " \"XML\""
               );
          }
    	  return true;
       } else {
           return ("xsl".equalsIgnoreCase(connType));
      }
    }

    private int getObjId() {
    	Number val = (Number)getParameter("OBJECT_ID", null);
    	// OBJECT_ID as a call parameter takes precedence; the resource parameter must be an
    	// Integer, and -1 means there is none.
    	if (val != null) return val.intValue();

    	Integer paramVal  = (Integer)CallUtils.getResourceParameter(resource, "OBJECT_ID", null);
        if (paramVal == null) {
    	   return -1;
    	} else {
    	   return paramVal.intValue();
    	}
    }

    private String getConfig() {
    	String val = (String)getParameter("CONFIG", null);
    	if (val != null) return val;

        return (String)CallUtils.getResourceParameter (resource, "CONFIG", null);
    }

    private String getFile() {
    	return (String)getParameter("FILE", null);
    }

    private String getActivityId() {
       return (String)getParameter("ACTIVITY_ID", null);
    }
    private String getCaptureActivityId() {
        return (String)getParameter("CAPTURE_ACTIVITY_ID", null);
     }
    private String getCaptureAttribute() {
         return (String)getParameter("CAPTURE_ATTRIBUTE", null);
   }
    private boolean getCaptureToClob() {
      return getYesNoParameter("CAPTURE_TO_CLOB", false);
   }

    /**
     * Get the name of the results grid to update with test results.
     *
     * @return the name of the test results grid
     */
    private String getTestResultsGrid() {
    	return (String)getParameter("TEST_RESULTS_GRID", null);
    }

    List<TestResult> getTestResults() {
		return testResults;
	}

    /**
     * Main function - runs the function standalone when arguments are given, otherwise prints usage.
     *
     * @param args command line arguments
     * @throws Exception if there is an error
     */
    public static void main(String[] args) throws Exception {
       if (args.length > 0) {
           standardMain(FileActivation.class, null, args);
       }
       else {
           usage(FileActivation.class);
           System.exit(1);
       }
    }

}
