package com.lanlaria.solution.functions;

import axiom.net.oracle.Oracle;
import axiom.safe.exceptions.ResourceException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.safe.utils.SafeDebug;
import axiom.utils.Debug;

import com.lanlaria.solution.common.Counters;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.Versions;
import com.lanlaria.solution.common.io.FileUtils;
import com.lanlaria.solution.common.io.ForkedOutputStream;
import com.lanlaria.solution.common.io.ForkedWriter;
import com.lanlaria.solution.common.io.LineBreakInsertWriter;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.safe.DecodingWriter;
import com.lanlaria.solution.common.safe.Function;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.UploadListener;
import com.lanlaria.solution.common.testing.ZippedTestCasePlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class SolutionsFunction extends UserFunctionTemplate
{
	public static final String PARAM_CAPTURE_TEST_CASE = "CAPTURE_TEST_CASE"; 
	public static final String PARAM_CAPTURE_TEST_CASE_DIRECTORY = "CAPTURE_TEST_CASE_DIRECTORY"; 

	public static final String PARAM_REQUEST_NAME = "REQUEST_NAME";
	public static final String PARAM_TEST_CASE_REPLAY_FILE = "TEST_CASE_REPLAY_FILE";
	public static final String PARAM_TEST_CASE_REPLAY_TIMINGS = "TEST_CASE_REPLAY_TIMINGS";
	public static final String PARAM_MAXIMUM_ERROR_MESSAGE = "MAXIMUM_ERROR_MESSAGE";
	
	public static final String FUNCTION_XML = "function.xml";
	public static final String FAILURE_XML = "failure.xml";
	public static final String CAPTURE_ZIP_SUFFIX = "-test-capture.zip";
	public static final String REPLAY_ZIP_SUFFIX = "-replay.zip";
	public static final String DEBUG_CAPTURE_DIR_PROPERTY = "dir";
	
	private volatile boolean stopped = false;

	private Parameter[] m_params;
	private Resource[] resources;
	private SolutionsFunction parentFunction;
	private int callID = -1;
	protected int debugLevel = -1;
	private Debug db;
	private int progress;
	private String status = "";
	protected boolean runningLocal = false;
	private boolean updateActivity = true;
	
	/* Is this function capturing output? */
	private boolean captureOutput = false;
	private String errorMessage = null;
	
	/* Save current System.out & err streams to restore when multiplexed streams
	 * no longer required. 
	 */
	private static PrintStream s_oldOut = null;
	private static PrintStream s_oldErr = null;
	private static Writer s_oldDebugOut = null;
	
	/* The streams that multiplex between the old streams and capture files. */
	private static ForkedOutputStream s_captureOutFork, s_captureErrFork;
	private static ForkedWriter s_captureDebugFork;
	private static boolean s_captureActive = false;
	private static Object s_captureLock = new Object();
	
	/*  Output stream for this function. */	
	private PrintStream outStream;
	
	/* Capture stream for this function. */
	private Writer writer = null;
	
	private TestCaseGenerator testCaseGenerator;
	private String testCaseReplayFile;
	private TestCasePlayer testCasePlayer;
	private UploadListener uploadListener;
	private Counters counters;
	
	/**
	 * When the function completes normally or throws an exception, finishedFunction is 
	 * set to true.
	 */
	private boolean finishedFunction = false;
	private final Object finishedLock = new Object();

	public SolutionsFunction()
	{
	}

	/**
	 * Standard constructor
	 * @param resources
	 * @param parentDebug parent debug used when provided by a Java caller
	 * @param debugLevel
	 */
	public SolutionsFunction(Resource[] resources, Debug parentDebug,  int debugLevel) 
	{
		this.resources = resources;
		this.debugLevel = debugLevel;
		
		// With neither a parent debug nor a positive level, db stays null and getDebug builds one
		// on first use.
		if (parentDebug != null || debugLevel > 0)
			this.db = DebugFactory.getDebug(parentDebug, getClass(), debugLevel);
	}


	/**
	 * Create a child function of parentFunction. The child copies the parent's
	 * resources and debug level, and uses the parent for the call ID, function name,
	 * test case generator, counters and stopped().
	 */
	public SolutionsFunction(SolutionsFunction parentFunction) 
	{
		this.parentFunction = parentFunction;
		this.debugLevel = parentFunction.debugLevel;
		this.runningLocal = parentFunction.runningLocal;
		
		List<Resource> parentResources = new ArrayList<Resource>();
		// There is no resource count, so indices are read until getResource throws
		// ResourceException; the debug is created at that point because it is the loop's only
		// exit.
		for (int r = 0;;r++) {
			try {
				parentResources.add(parentFunction.getResource(r));
			} catch (ResourceException ex) {
				Resource[] res = new Resource[parentResources.size()];
				parentResources.toArray(res);
				resources = res;
				
				this.db = DebugFactory.getDebug(parentFunction.getDebug(), this.getClass(), debugLevel);
				break;
			}
		}
	}
	
    public abstract Object executeSolutions(Parameter[] params) throws SafeException;

    /** 
     * Return the path of a capture spec properties file (debugLevel, dir). If the file
     * exists, the output of this function is captured to dir/capture.<callID>.txt.
     * If null, blank or missing, /tmp/CaptureDebug.txt is checked instead.
     */
    protected abstract String getCaptureSpecFile();
    
	/**
	 * Return whether this function implements replaying or not.
	 */
	protected boolean supportsTestCaseReplay()
	{
		return false;
	}

	
	/**
	 * Execute the function, but first check for parameters and enable custom logging. 
	 * @throws SafeException
	 */
    public final Object execute(Parameter[] param) throws SafeException
    {
    	m_params = param != null ? param : new Parameter[0];
    	FileOutputStream outCapture = null;
    	
    	try
    	{
	    	/* Capture the output of this function if the capture spec file exists.
	    	 */
			String captureSpecFile = getCaptureSpecFile();
			boolean willCaptureOutput = false;
			// A blank or absent spec path, or a path to a file that does not exist, falls back to
			// /tmp/CaptureDebug.txt, so creating that file turns on capture for every such
			// function.
			if (captureSpecFile != null && captureSpecFile.trim().length() > 0)
				willCaptureOutput = (new File(captureSpecFile)).exists();
			
			/* If file not found, then use default file. */
			if (!willCaptureOutput)
			{
				captureSpecFile = "/tmp/CaptureDebug.txt";
				willCaptureOutput = (new File(captureSpecFile)).exists();
			}
			
			/* If we are required to capture output,  */
	    	if (willCaptureOutput)
	    	{	
				/* Replace old out & err with multiplexed versions that write to capture file as well. */
		    	outCapture = createDebugCaptureFile(outCapture, captureSpecFile);

	    		/*
	    		 * Several functions in different threads may capture at the same time, so the
	    		 * forking streams are shared and guarded by s_captureLock.
	    		 */
				synchronized (s_captureLock)
				{
					// Only the first concurrent capturing function saves the real streams and
					// installs the forks; later ones just add their own capture file to the
					// existing forks, so the saved originals are never overwritten with a fork.
					if (s_captureActive == false) 
					{
						s_captureActive = true;
		
						// Save stream System.[out err] to restore on closing down capture file. 
						s_oldOut = System.out;
						s_oldErr = System.err;
						s_oldDebugOut = SafeDebug.getWriter();
						
						s_captureOutFork = new ForkedOutputStream(new OutputStream[] { s_oldOut });
						s_captureErrFork = new ForkedOutputStream(new OutputStream[] { s_oldErr });
						s_captureDebugFork = new ForkedWriter();
			    		System.setOut(new PrintStream(s_captureOutFork));
			    		System.setErr(new PrintStream(s_captureErrFork));
			    		SafeDebug.setWriter(s_captureDebugFork);
					}
			    	s_captureOutFork.addOutputStream(outCapture);
			    	s_captureErrFork.addOutputStream(outCapture);
			    	// The debug fork gets this function's capture writer, so SAFE debug output
			    	// from any thread also lands in this call's capture file until it is removed
			    	// in finally.
			    	s_captureDebugFork.addWriter(writer);
				}
	    		captureOutput = true;
	    	}
	    	else
	    	{	
	    		/* Without a capture file, monitor output goes to System.err. */
	    		outStream = System.err;
	    	}
	    	
	    	/*
	    	 *  Start monitoring thread to report status, progress and memory use. 
	    	 */
	    	createFunctionMonitorThread();
	    	
    	    // Must come after capture setup: with captureOutput set, getDebug builds its Debug
    	    // over the capture writer rather than the SAFE debug.
    	    db = getDebug();
    		db.out("java.version=" + System.getProperty("java.version"), 2);
    		db.out("Solution-Version=" + Versions.getSolutionVersion(), 2);
    		
			/*
			 * Outside SAFE, route Logger output through a DecodingWriter over this function's writer.
			 */
	    	if (!isRunningInSAFE()) 
			{
		    	// writer is set either by the capture file or by getDebug above.
		    	if (writer != null) 
		    		Logger.setWriter(new DecodingWriter(writer));
			}
	    	
			/* 
			 * If this function supports test case replay, then locate test case replay file
			 * using specified test case or ACTIVATE=REPLAY.
			 */
			if (supportsTestCaseReplay()) 
			{
				locateTestCaseReplayFile();
				if (getTestCaseReplayFile() != null && getTestCaseReplayFile().trim().length() > 0) 
	    		{
					getDebug().out("Replay from " + getTestCaseReplayFile(), 2);
	    			if (!new File(getTestCaseReplayFile()).exists()) 
	    				throw new FileNotFoundException("Test case replay file not found: " + new File(getTestCaseReplayFile()).getAbsolutePath());
	    			
	    			ZipFile zipFile = new ZipFile(getTestCaseReplayFile());
	    			// Only local runs take resources and parameters from function.xml in the zip;
	    			// inside SAFE the call already supplies them.
	    			if (runningLocal)
	    				loadParametersFromTestCapture(zipFile);
	    			testCasePlayer = new ZippedTestCasePlayer(zipFile, getDebug());
	    			((ZippedTestCasePlayer)testCasePlayer).setUseTimings(getYesNoParameter(PARAM_TEST_CASE_REPLAY_TIMINGS, false));
	    		}
			}

			return executeSolutions(m_params);
    	}
    	catch (SafeException e) 
    	{
    		// A null exception message would make errorMessage.length() throw a
    		// NullPointerException here, replacing the original exception.
    		SafeException sex = e;
    		errorMessage = sex.getMessage();
    		caughtException(sex);
    		
			// Truncate message if it's longer than MAXIMUM_ERROR_MESSAGE characters
			if (errorMessage.length() > getMaximumErrorMessage())
				sex = new SafeException(1L, shortenMessage(sex.toString()), sex);
	    	
			throw sex;
		}
		catch (Throwable ex) 
		{
    		errorMessage = ex.toString();
    		caughtException(ex);
			
			throw new SafeException(1L, shortenMessage("User function exception: " + ex.toString()), ex);
		}
		finally
		{
    		
	    	/*
	    	 * Record the call result in the database unless activity updates are disabled.
	    	 */
	    	try
	    	{
	    		// Activity goes to the DATABASE resource only inside SAFE; failures are logged so
	    		// they never replace the call's result or exception.
	    		if (updateActivity && isRunningInSAFE()) 
	    		{
	    			Resource databaseResource = getResource("DATABASE");
	    			SetAttributeValue sav = new SetAttributeValue(getDebug());
	    			sav.writeToDb(databaseResource, m_params, errorMessage == null ? "Call Completed" : errorMessage); 
	    			SetObjectWorkQueue sowq = new SetObjectWorkQueue(getDebug());
	    			sowq.writeToDb(databaseResource, m_params);
	    		}
	    	}
	    	catch (Exception ex)
	    	{
	    		Logger.log("failed to update activity from call :" + getCallID());
	    		Logger.log(ex);
	    	}
	    	
	    	/*
	    	 * Log and continue if the test case cannot be closed.
	    	 */
	    	try 
	    	{
	    		// Closed before the monitor is released and the capture streams restored, so
	    		// anything logged while closing still reaches the capture file.
	    		if (testCaseGenerator != null)
	    			testCaseGenerator.close();
	    	}
	    	catch (Exception ex)
	    	{
	    		Logger.log(ex);
	    	}
	    	
	    	/* Let the monitor thread finish now the function has finished whether normally or via exception. */
	    	synchronized (finishedLock) 
	    	{
	    		// Set under finishedLock so the monitor's loop test and wait cannot miss the
	    		// change; without this the monitor thread would keep running and printing after
	    		// the call ends.
	    		finishedFunction = true;
	    		finishedLock.notify(); // no point in notifyAll(), since only one thread can be waiting (the progress monitor)
	    	}
	    	
			try
			{
		    	/* Restore old capture streams */
	    		synchronized (s_captureLock)
				{
			    	// This runs even when this function did not capture; removing a stream or
			    	// writer it never added is expected to leave the fork unchanged, and
			    	// restoration happens only once the last capturing function has finished.
			    	if (s_captureOutFork != null)
		    		{
			    		s_captureOutFork.removeOutputStream(outCapture);
				    	s_captureErrFork.removeOutputStream(outCapture);
				    	s_captureDebugFork.removeWriter(writer);
						
			    		// A count of 1 means only the original System stream is left in the fork,
			    		// i.e. no other function is still capturing, so the original streams can
			    		// be put back.
			    		if (s_captureOutFork.getOutputStreamCount() == 1)
			    		{	
					    	System.setOut(s_oldOut);
					    	if (s_oldErr != null)
					    		System.setErr(s_oldErr);
					    	SafeDebug.setWriter(s_oldDebugOut);
					    	
					    	// Allow functions in other threads to use the forking streams again
					    	s_captureActive = false;
		    			}
		    		}
				}
			    	
		    	if (writer != null)
		    		writer.flush();
	
		    	if (outCapture != null)
		    	{
		    		// When capture was active writer and outStream were both created over
		    		// outCapture, so they are closed before the underlying file stream.
		    		writer.close();
		    		outStream.flush();
		    		outStream.close();
		    		
			    	outCapture.flush();
			    	outCapture.close();
		    	}
		    	else if (SafeDebug.getWriter() != null)
		    	{
		    		// Flush SAFE Logger file writer
		    		SafeDebug.getWriter().flush();
		    	}
			}
			catch (Exception e)
			{
				Logger.log(e);
			}
		}
	}
    
	/**
	 * Write the exception to the capture file and save it to the test case as failure.xml.
	 * @param ex
	 */
	private void caughtException(Throwable ex) 
	{
		if (captureOutput) 
		{
			PrintWriter pw = new PrintWriter(writer);
			pw.println();
			pw.println();
			ex.printStackTrace(pw);
		}
		
		if (testCaseGenerator != null)
			testCaseGenerator.save(FAILURE_XML, ex);
	}

	/**
	 * Create debug capture file 
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	private FileOutputStream createDebugCaptureFile(FileOutputStream outCapture, String captureSpecFile)
			throws NumberFormatException, IOException {
		Properties prop = new Properties();
		InputStream is = null;
		try
		{
			is = new FileInputStream(captureSpecFile);
			prop.load(is);
		}
		catch (Exception ex)
		{
			// A spec file that cannot be read is only reported; capturing goes ahead with the
			// defaults, /tmp and level 6.
			ex.printStackTrace();
		}
		finally
		{
			try {
				if (is != null)
					is.close();
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
		
		/*
		 * Debug level and capture directory come from the capture spec file.
		 */
		String val = prop.getProperty("debugLevel", "6");
		// The default debug level in a capture spec is 6; a non-numeric value throws
		// NumberFormatException out of execute.
		debugLevel = Integer.parseInt(val);
		
		String dir = prop.getProperty(DEBUG_CAPTURE_DIR_PROPERTY, "/tmp");
		(new File(dir)).mkdirs();
		int suffix = 0;
		
		/*
		 * Add dir/
		 */
		StringBuilder buf = new StringBuilder(50);
		// Appends to capture.<callID>.txt, and tries capture.<callID>-1.txt, -2 and so on only
		// when a file exists but cannot be opened; a missing file that cannot be created ends the
		// search with the exception.
		for (;; suffix++)
		{
			buf.setLength(0);
			// If mkdirs failed and the directory still does not exist, the file is created in the
			// working directory instead.
			if (new File(dir).exists())
				buf.append(dir).append("/");
			buf.append("capture.");
			buf.append(getCallID());
			if (suffix > 0)
			{
				buf.append("-");
				buf.append(suffix);
			}
			buf.append(".txt");
			
			String captureFile = buf.toString();
			try
			{
				outCapture = new FileOutputStream(captureFile, true);
				outStream = new PrintStream(outCapture);
				writer = new LineBreakInsertWriter(new OutputStreamWriter(outStream));
				break;
			}
			catch (FileNotFoundException ex)
			{
				// try the next suffix if the file exists but cannot be opened.
				if (!new File(captureFile).exists())
					throw ex;
			}
		}
		return outCapture;
	}

	private void createFunctionMonitorThread() 
	{
		SolutionsFunction.FunctionMonitor monitor = null;
		if (SolutionsFunction.this.getYesNoParameter("MONITOR_PROGRESS", false)) 
		{
			monitor = new SolutionsFunction.FunctionMonitor();
			monitor.monitorProgress = true;
		}

		if (SolutionsFunction.this.getYesNoParameter("MONITOR_MEMORY", false)) 
		{
			if (monitor == null)
				monitor = new SolutionsFunction.FunctionMonitor();
			monitor.monitorMemory = true;
		}

		if (monitor != null)
		{
			monitor.interval = CallUtils.getLongParameter(m_params, "MONITOR_INTERVAL", monitor.interval);
			new Thread(monitor, "Call " + getCallID() + " monitor").start();
		}
	}

	/**
	 * Use TEST_CASE_REPLAY_FILE, or with ACTIVATE=REPLAY the latest matching capture zip.  
	 * @throws FileNotFoundException
	 */
	private void locateTestCaseReplayFile() throws FileNotFoundException 
	{
		testCaseReplayFile = (String) getParameter(PARAM_TEST_CASE_REPLAY_FILE, null);
		if (testCaseReplayFile == null || testCaseReplayFile.trim().length() == 0)
		{
			String activate = (String) getParameter("ACTIVATE", "YES");
			if ("REPLAY".equalsIgnoreCase(activate))
			{
				// With ACTIVATE=REPLAY, REQUEST_NAME is required; without it getParameter throws
				// IllegalArgumentException.
				String requestName = (String) getParameter(m_params, PARAM_REQUEST_NAME);
				// TEST_CASE_REPLAY_FILES_DIRECTORY takes precedence, then
				// CAPTURE_TEST_CASE_DIRECTORY, then the working directory.
				String replayFilesDirectory = (String) getParameter("TEST_CASE_REPLAY_FILES_DIRECTORY", getParameter(PARAM_CAPTURE_TEST_CASE_DIRECTORY, "."));
				String replayMatch = "";
				if (replayFilesDirectory != null && replayFilesDirectory.trim().length() > 0)
					replayMatch = replayFilesDirectory + "/";
				
				// For example request "My Req" matches My-Req-*-test-capture.zip; the newest by
				// modification time is used.
				String replayFileName = requestName + "-*" + CAPTURE_ZIP_SUFFIX;
				replayFileName = TestCaseGenerator.toFileName(replayFileName.replace(' ', '-'));
				replayMatch += replayFileName;
				
				FileUtils.FileComparator comp = new FileUtils.LastModifiedComparator(); // Get latest test case for this function
				comp.setDescending(true); 
				File[] matches = FileUtils.list(replayMatch,  comp, false, false);
				if (matches.length == 0) 
					throw new FileNotFoundException("ACTIVATE=REPLAY - unable to locate replay file: " + replayMatch);
				
				testCaseReplayFile = matches[0].getPath();
			}
		}
	}

	
	private void loadParametersFromTestCapture(ZipFile zipFile) throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException 
	{
		ZipEntry functionEntry = zipFile.getEntry(FUNCTION_XML);
		if (functionEntry == null)
			throw new FileNotFoundException("Test case file must contain " + FUNCTION_XML + " file");
		
		InputStream functionXMLInput = zipFile.getInputStream(functionEntry);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities are disabled so the captured function.xml cannot pull in outside files
		// or URLs while parsing.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = factory.newDocumentBuilder().parse(functionXMLInput);
		Element inputNode = doc.getDocumentElement();
		Function function = CallUtils.parseFunctionXML(inputNode, getTestCaseReplayFile() + "/" + FUNCTION_XML);
		setResources(function.getResources());

		// Call parameters come before the captured ones, and getParameter returns the first match
		// by name, so a value given on the call overrides the captured value of the same name.
		Parameter[] param2 = new Parameter[m_params.length + function.getParameters().length];
		System.arraycopy(m_params, 0, param2, 0, m_params.length);
		System.arraycopy(function.getParameters(), 0, param2, m_params.length, function.getParameters().length);
		setParameters(param2);
		
	}

	/**
	 * Create function xml document using passed in parameters NOT class parameters.  
	 * If replacePasswords, then passwords are replaced. 
	 * @throws IOException 
	 */
	protected String functionXML(Parameter[] param, boolean replacePasswords) throws IOException
	{
		StringBuffer xmlBuf = new StringBuffer("<input>\n");
		xmlBuf.append("\t<CALL>\n");
		xmlBuf.append("\t\t<ID VALUE=\"" + getCallID() + "\"/>\n");
		xmlBuf.append("\t\t<FUNCTION NAME=\"" + getFunctionName() + "\">\n");
		
		// Resources
		for (int r = 0;;r++) 
		{
			try {
				Resource res = getResource(r);
				xmlBuf.append(CallUtils.toXML(res, null, replacePasswords, false));
			} catch (ResourceException ex) {
				break;
			}
		}
		
		// Parameters 
		for (int p = 0; p < param.length; p++) 
		{
			xmlBuf.append(CallUtils.toXML(param[p], "\t\t\t", replacePasswords, false));
		}
		
		xmlBuf.append("\t\t</FUNCTION>\n");
		xmlBuf.append("\t</CALL>\n");
		xmlBuf.append("</input>");
		
		return xmlBuf.toString();
	}

	public boolean getCaptureTestCase() 
	{
		return getYesNoParameter(PARAM_CAPTURE_TEST_CASE, false);
	}

	/**
	 * Should the test case generator reuse an existing capture file name instead of
	 * looking for an unused one.
	 */
	private boolean getReuseTestCaseFiles() 
	{
		return getYesNoParameter("REUSE_TEST_CASE_FILES", false);
	}

	private int getMaximumErrorMessage() 
	{
		return CallUtils.getIntParameter(m_params, PARAM_MAXIMUM_ERROR_MESSAGE, 4000);
	}
	

	/**
	 * Shorten a message longer than MAXIMUM_ERROR_MESSAGE characters, keeping its start
	 * and end. The full message is logged.
	 * @param message
	 */
	private String shortenMessage(String message) 
	{
		int maximumErrorMessage = getMaximumErrorMessage();
		if (message.length() > maximumErrorMessage)
		{
			Logger.log("Call ID - " + getCallID() + " : " + message);
			// Keeps the first max/2-50 and last max/2-50 characters around a fixed marker. With
			// the default of 4000 that is 1950 characters at each end; a maximum under 100 gives a
			// negative index and throws.
			message = 
				message.substring(0,  maximumErrorMessage/2 - 50) +
				" [... long message - see Event Log for full message ...] " + 
				message.substring(message.length() - maximumErrorMessage/2 + 50);
		}
		return message;
	}


	protected Object getParameter(String name)
	{
		return getParameter(m_params, name);
	}

	protected Object getParameter(Parameter[] p, String name)
	{
		for (int i=0;i<p.length;i++)
		{
			if (p[i]!=null && name.equals(p[i].getName())) return p[i].getData();
		}

		throw new IllegalArgumentException("No parameter named \""+name+"\"");
	}
	
	protected Object getParameter(String name, Object defaultValue)
	{
		return getParameter(m_params, name, defaultValue);
	}

	protected Object getParameter(Parameter[] p, String name, Object defaultValue)
	{
		for (int i=0;i<p.length;i++)
		{
			if (p[i]!=null && name.equals(p[i].getName()))
				return p[i].getData();
		}
		return defaultValue;
	}
	
	protected boolean getYesNoParameter(String name, boolean defaultValue)
	{
		Object val = getParameter(name, defaultValue ? "YES" : "NO");
		return CallUtils.isTrue(val);
	}

	protected void setParameters(Parameter[] params)
	{
		m_params = params;
	}

	/**
	 * Return the call ID set on this function, else the parent's, else the call's.
	 */
	@Override
	public int getCallID() 
	{
		// A negative callID means none was set here; the parent's, then the call's ID is used.
		if (callID >= 0) return callID;
		if (parentFunction != null) return parentFunction.getCallID();
		return super.getCallID();
	}

	public void setCallID(int callID) 
	{
		this.callID = callID;
	}
	
	public boolean getUpdateActivity() 
	{
		return updateActivity;
	}

	public void setUpdateActivity(boolean updateActivity) 
	{
		this.updateActivity = updateActivity;
	}

	/**
	 * Get a resource with the specified name. This function's own resources
	 * are searched first, then those connected to the call.
	 */
	@Override
	public Resource getResource(String name) throws ResourceException 
	{
		for (int i=0; resources != null && i<resources.length; i++) 
		{
			if (resources[i].getName().equals(name)) return resources[i];
		}
		try
		{
			return super.getResource(name);
		}
		catch (NullPointerException npe)
		{
			throw new ResourceException(2L, "Resource not found: " + name, npe, null);
		}
	}

	/**
	 * Get a resource by index. This function's own resources come first,
	 * followed by those connected to the call.
	 */
	@Override
	public Resource getResource(int index) throws ResourceException 
	{
		int len = resources!=null ? resources.length : 0;
		// Indices below this function's resource count are local; higher indices are shifted down
		// into the call's resources, e.g. with 2 local resources index 3 is the call's resource 1.
		if (index < len) return resources[index];
		return super.getResource(index - len);
	}

	protected void setResources(Resource[] res) 
	{
		resources = res;
	}

	public String getFunctionName() 
	{
		if (parentFunction != null) return parentFunction.getFunctionName();
		return getClass().getName();
	}

	public Connection getDatabaseConnection() throws SafeException 
	{
		try
		{
			Connection con = null;
			
			if (!runningLocal)
			{
				// Running in SAFE - use Oracle resource 
				Oracle o = new Oracle(super.getResource("DATABASE"));
				con = o.getConnection();
				con.setAutoCommit(false);
			}
			else
			{
				// Running localy - look up DB params in function.xml params
				String jdbcUrl = (String) getParameter("JDBC_URL", null);
				String jdbcUser = (String) getParameter("JDBC_USER", null);
				String jdbcPassword = (String) getParameter("JDBC_PASSWORD", null);
				getDebug().out("Using localy defined database connection: " + jdbcUrl, 5);
				Class.forName("oracle.jdbc.driver.OracleDriver");
				con = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
				con.setAutoCommit(false);

			}
			return con;
		}
		catch (Exception ex)
		{
			throw new SafeException(444L, "Unable to obtain database connection: " + ex, ex);
		}
	}

	/**
	 * Test case generator is pulled from parent if present. 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public TestCaseGenerator getTestCaseGenerator() throws FileNotFoundException, IOException 
	{ 
		if (parentFunction != null)
			return parentFunction.getTestCaseGenerator();
		
		if (testCaseGenerator == null && getCaptureTestCase())
		{
			String directoryName = (String) getParameter(PARAM_CAPTURE_TEST_CASE_DIRECTORY, ".");
			File directory = new File(directoryName);
			
			/*
			 * Request ID is the request name (default: simple class name) plus the callID, so a
			 * problem request can be traced to its function and call. 
			 */
			String requestName = (String) getParameter(PARAM_REQUEST_NAME, null);
			if (requestName == null) {
				requestName = getFunctionName();
				int dotIndex = requestName.lastIndexOf('.');
				if (dotIndex >= 0) {
					requestName = requestName.substring(dotIndex + 1);
				}
			}
			String requestID = requestName + "-" + getCallID(); 
			String zipSuffix = CAPTURE_ZIP_SUFFIX;
			String testCaseLocalFileName = null;
			
			/*
			 * If replaying without a call ID, re-capture next to the replay file with a replay suffix.
			 */
			int retry = 0;
			if (getTestCaseReplayFile() != null && getTestCaseReplayFile().trim().length() > 0)
			{
				zipSuffix = REPLAY_ZIP_SUFFIX;
				// A positive call ID keeps the normal requestID naming; without one the re-capture
				// is named after the replay file and stored in its directory.
				if (getCallID() <= 0)
				{
					if (getTestCaseReplayFile().endsWith(CAPTURE_ZIP_SUFFIX))
						requestID = getTestCaseReplayFile().substring(0, getTestCaseReplayFile().length() - CAPTURE_ZIP_SUFFIX.length()); 
					else {
						int index = getTestCaseReplayFile().lastIndexOf('.');
						// A replay file with no dot gives index -1 and substring throws
						// StringIndexOutOfBoundsException.
						requestID = getTestCaseReplayFile().substring(0, index);
					}
					String testCaseFileName = requestID + REPLAY_ZIP_SUFFIX;
					File testCaseFile = new File(testCaseFileName);
					directory = testCaseFile.getParentFile();
					testCaseLocalFileName = testCaseFile.getName();
				}
			}

			/* 
			 * If local name not calculated above, then calculate one. 
			 */
			if (testCaseLocalFileName == null) 
			{
				/*
				 * Pick a file name not used by an existing capture or its fragments,
				 * unless files may be reused.
				 */
				boolean reuseFiles = getReuseTestCaseFiles();
				// Names are tried as requestID, requestID.1, requestID.2 and so on; a name also
				// counts as taken when its first fragment exists as .open or .zip.
				for (;;retry++) 
				{
					boolean exists = false;
					testCaseLocalFileName = requestID 
						+ (retry > 0 ? "." + retry : "")
						+ zipSuffix;
					testCaseLocalFileName = TestCaseGenerator.toFileName(testCaseLocalFileName.replace(' ', '-'));
					
					if (!reuseFiles) 
					{
						File testCaseFile = new File(directory, testCaseLocalFileName);
						exists = testCaseFile.exists();
						if (!exists)
						{
							String fragmentNameBase = TestCaseGenerator.fragmentName(testCaseFile, 1);
							exists |= (new File(fragmentNameBase + ".open")).exists();
							exists |= (new File(fragmentNameBase + ".zip")).exists();
						}
					}
					
					// With reuseFiles the first candidate is always used, so an existing capture
					// of the same name is reused.
					if (!exists || reuseFiles)
						break;
				}
			}

			this.testCaseGenerator = 
				new TestCaseGenerator
					(directory,
					testCaseLocalFileName, 
					getDebug(), m_params, getCounters());
			
			// Passwords are replaced so captured test cases do not hold credentials.
			getTestCaseGenerator().save(FUNCTION_XML, functionXML(m_params, true)); // replace passwords
		}
		
		return testCaseGenerator;
	}
	
	private String getTestCaseReplayFile() 
	{
		return testCaseReplayFile;
	}

	public TestCasePlayer getTestCasePlayer()
	{
		if (parentFunction != null) 
			return parentFunction.getTestCasePlayer();
		return testCasePlayer;
	}

	/**
	 * Counters are allocated only if necessary, but are pulled from parent if present. 
	 */
	public Counters getCounters()
	{
		if (parentFunction != null) 
			return parentFunction.getCounters();
		if (counters == null)
			counters = new Counters();
		return counters;
	}


	protected UploadListener getUploadListener() 
	{
		if (parentFunction != null)
			return parentFunction.getUploadListener();
		return uploadListener;
	}

	
	
	/**
	 * Put the function into local mode with the given test case player and
	 * upload listener.  
	 * @param testCasePlayer
	 * @param uploadListener
	 */
	void testMode(TestCasePlayer testCasePlayer, UploadListener uploadListener)
	{
		this.testCasePlayer = testCasePlayer;
		this.uploadListener = uploadListener;
		runningLocal = true;
	}

	
	/**
	 * Shared timer, cancelled at the end of the last run of standardMain. 
	 */
    private static Timer s_timer = null;
    public static Timer getTimer() 
    {
    	// Not synchronized; concurrent first calls may each create a Timer.
    	if (s_timer == null)
    		s_timer = new Timer();
    	return s_timer;
    }

    protected Debug getDebug()
    {
    	// The Debug is made once per function; only the level is updated on later calls.
    	if (db == null) {
    		
    		/*
    		 * Unless output is being captured, use the SAFE debug and its writer. When capturing,
    		 * the writer to the capture file has already been set up and must be used.
    		 */
    		 
    		if (!captureOutput) 
    		{
    			try
    			{
    				db = SafeDebug.getDebug(getClass());
	    			writer = SafeDebug.getWriter();
    			}
    			catch (Throwable th)
    			{
    				CallUtils.logThrowable(th);
    			}
    		}
    		
    		/*
    		 * If no debug available, write to System.err, or discard output when debug level is not set.
    		 */
    		if (db == null)
    		{
    			// Output is thrown away when no debug level is set, so functions without debugging
    			// stay silent.
    			if (writer == null) {
    				if (debugLevel > 0)
    					writer = new OutputStreamWriter(System.err);
    				else
    					writer = new NullWriter();
    			}
    			db = new Debug(getClass(), new LineBreakInsertWriter(writer));
    		}
	    }
    	if (debugLevel > 0)
    		db.setDebugLevel(debugLevel);
    	
		return db;
    }

	protected boolean isRunningInSAFE() 
	{
    	ClassLoader cl = getClass().getClassLoader();
    	if (cl == null) return false;
    	// Inside SAFE the function's class loader class name contains "axiom"; the system (null)
    	// loader means a plain JVM.
    	return cl.getClass().getName().indexOf("axiom")>=0;
	}

	public boolean stopped() 
	{
		// Stopping a parent also stops all of its children.
		return stopped || (parentFunction != null && parentFunction.stopped());
	}
	
	public void stop() 
	{
		stopped = true;
	}

	public synchronized String getStatus() 
	{
		return status;
	}
	
	protected synchronized void setStatus(String status) 
	{
		this.status = status;
	}
	
	public synchronized int progress() 
	{
		return progress;
	}

	protected synchronized void setProgress(int progress) 
	{
		this.progress = progress;
	}


	/////////////////////////////////////////////////////////////////////////////
	// SubClasses
	/////////////////////////////////////////////////////////////////////////////
	
	private static class NullWriter extends Writer
	{
		public void write(char cbuf[],int off,int len) { }
		public void flush() { }
		public void close() { }
	}
	    
	private class FunctionMonitor implements Runnable
	{
	    private long interval = 100;
	    private boolean monitorProgress = false;
	    private boolean monitorMemory = false;
	
		public void run() 
		{
			synchronized (finishedLock) 
			{
		    	// The lock is released while waiting, so execute() can set finishedFunction; the
		    	// loop prints once per interval, or earlier if notified, and exits after the final
		    	// print.
		    	while (!finishedFunction) 
		    	{
					try {
						// Interruption is ignored on purpose: the only way out of the loop is
						// finishedFunction becoming true.
						finishedLock.wait(interval);
					} catch (InterruptedException ex) {
					}
					if (monitorProgress) 
						outStream.println("Progress = " + progress() + ", status = " + getStatus());
					if (monitorMemory) 
					{
					    Runtime runtime = Runtime.getRuntime();
					    long total = runtime.totalMemory();
					    long free = runtime.freeMemory();
					    outStream.println("Memory: " + total + " total, " + free + " free, (" + (total - free) + " used)");
					}
		    	}
			}
		}
	    
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	// Command-Line Execution
	/////////////////////////////////////////////////////////////////////////////
	
	protected static void usage(Class<?> functionClass) {
		System.err.println();
		System.err.println("Usage 1: java " + functionClass.getName() + " fileName-function.xml [dbLevel=x] [PARAM_NAME[:TYPE]=VALUE]*");
		System.err.println("Usage 2: java " + functionClass.getName() + " fileName-test-capture.zip [dbLevel=x] [PARAM_NAME[:TYPE]=VALUE]*");
	}
	
	public static void standardMain(final Class<?> functionClass, Parameter[] additionalParameters, String[] args) throws Exception 
	{
		int repeats = 1;
		for (int r = 1; r <= repeats; r++) 
		{
			long before = System.currentTimeMillis();
			String fileName;
			int argsOffset = 0;
			int dbLevel = 6;
			// A first argument containing '=' is a parameter, not a file, so usage is shown.
			if (args.length <= 0 || args[0].indexOf('=') >= 0) {
				usage(functionClass);
				System.exit(1);
				return; // shuts up compiler checking about definite assignment.
			} 
			else 
			{
				fileName = args[0];
				argsOffset = 1;
			}
			
			final SolutionsFunction solutionsFunction;
			Parameter[] param;
		
			if (!SolutionsFunction.class.isAssignableFrom(functionClass)) 
				throw new IllegalArgumentException("Function class " + functionClass.getName() + " must extend " + SolutionsFunction.class.getName());
			
			solutionsFunction = (SolutionsFunction) functionClass.newInstance();
			// The level is set before resource parsing so any debug made during it uses level 6;
			// it is set again after the arguments are read.
			solutionsFunction.debugLevel = dbLevel; // set before resources created
			if (fileName.toLowerCase().endsWith(".zip")) 
			{
				param = CallUtils.setParameter(additionalParameters, new Parameter(PARAM_TEST_CASE_REPLAY_FILE, String.class.getName(), fileName));
			} 
			else if (fileName.toLowerCase().endsWith(".xml")) 
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = factory.newDocumentBuilder().parse(fileName);
				Element inputNode = doc.getDocumentElement();
				Function function = CallUtils.parseFunctionXML(inputNode, fileName);
				solutionsFunction.setResources(function.getResources());
				param = additionalParameters != null ? additionalParameters : new Parameter[0];
		
				Parameter[] functionParameters = function.getParameters();
				for (int p = 0; p < functionParameters.length; p++)
					param = CallUtils.setParameter(param, functionParameters[p]);
			} 
			else 
			{
				throw new IllegalArgumentException("File name should be .zip (for test case) or .xml (for function.xml)");
			}
		
			/*
			 * Process args 2..n as "name[:type]=value" parameters
			 */
				if (args.length > argsOffset) 
				{
					for (int i = argsOffset; i < args.length; i++) 
					{
						String arg = args[i];
						int equals = arg.indexOf('=');
						// equals <= 0 also rejects arguments that start with '=' and so have an
						// empty name.
						if (equals <= 0)
							throw new IllegalArgumentException("Command-line arguments should be of format PARAM_NAME[:TYPE]=VALUE - " + arg);
		
						String name = arg.substring(0, equals);
						String value = arg.substring(equals + 1);
		
						if ("dbLevel".equalsIgnoreCase(name) || "debugLevel".equalsIgnoreCase(name) || "DEBUG_LEVEL".equalsIgnoreCase(name)) 
						{	
							try {
								dbLevel = Integer.parseInt(value);
							} catch (NumberFormatException ex) {
								System.err.println(arg + " not valid number");
								System.exit(1);
							}
						} 
						else if ("REPEATS".equalsIgnoreCase(name)) 
						{
							try {
								repeats = Integer.parseInt(value);
							} catch (NumberFormatException ex) {
								System.err.println(arg + " not valid number");
								System.exit(1);
							}
						} 
						else if ("CALL_ID".equalsIgnoreCase(name)) 
						{
							int callID = 0;
							try {
								callID = Integer.parseInt(value);
							} catch (NumberFormatException ex) {
								System.err.println(arg + " not valid number");
								System.exit(1);
							}
							solutionsFunction.setCallID(callID);
						} 
						else 
						{
							String type = String.class.getName();
							
							int colon = name.indexOf(':');
							if (colon >= 0) 
							{
								type = name.substring(colon + 1);
								name = name.substring(0, colon);
							}
							
							/*
							 * Any name with a "/" in it refers to resource parameters. For instance,
							 * PRIMERA/CacheMode=AdaptiveRead
							 */
							int slash = name.indexOf('/');
							if (slash >= 0) 
							{
								String resourceName = name.substring(0, slash);
								name = name.substring(slash + 1);
								// The resource must already exist, from function.xml or the call,
								// or getResource throws ResourceException.
								CallUtils.setResourceParameter(solutionsFunction.getResource(resourceName), CallUtils.parameterFromString(name, type, value));
							} 
							else 
							{
								param = CallUtils.setParameter(param, CallUtils.parameterFromString(name, type, value));
							}
						}
					}
				}
		
			solutionsFunction.debugLevel = dbLevel; // only needed here in case passed as parameter
			/*
			 * Try to stop when hitting ctrl+c
			 */
			final boolean[] shutdownResult = new boolean[1]; 
			shutdownResult[0] = false;
			
			Runnable stopper = new Runnable()
			{
				public void run() 
				{
					synchronized (shutdownResult) 
					{
						if (!shutdownResult[0]) {
							System.err.println("Sending stop() to function...");
							solutionsFunction.stop();
							try {
								// The hook waits up to 10 seconds for execute to end and signal
								// through shutdownResult before the JVM goes on shutting down.
								shutdownResult.wait(10 * 1000);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							if (shutdownResult[0]) System.err.println("...stop() request successful");
							else System.err.println("...stop() request timed out");
						}
					}
				}
			};
		
			Thread shutdownHook = new Thread(stopper, functionClass.getName() + " shutdown hook");
			// A hook is added for each repeat and never removed, so on Ctrl+C every repeat's hook
			// runs.
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		
			try 
			{
				solutionsFunction.runningLocal = true;
				// A local run shows what the function returns (XslProcessor's transformed text,
				// FileActivation's captured output).
				Object result = solutionsFunction.execute(param);
				if (result != null) System.out.println(result);
			} catch (SafeException sex) {
				if (sex.getException() != null) {
					System.err.println();
					System.err.println();
					sex.getException().printStackTrace();
				}
				// A failure in an earlier repeat is printed and the loop goes on; only the last
				// repeat's exception is rethrown.
				if (r == repeats) throw sex;
			} finally {
				synchronized (shutdownResult) 
				{
					shutdownResult[0] = true;
					shutdownResult.notify();
				}
				if (s_timer != null && r == repeats) s_timer.cancel();
		
				System.err.println();
				String functionName = functionClass.getName();
				if (functionName.indexOf('.') >= 0) functionName = functionName.substring(functionName.lastIndexOf('.') + 1);
				System.err.println(functionName + (r > 1 ? " (" + r + ")" : "") + " took " + (System.currentTimeMillis() - before) + "ms");
			}
		} // repeats
	} // public static void standardMain

}
