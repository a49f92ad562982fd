/*
 * Runs an XSL transformation as a solutions function. executeSolutions builds a fresh XslUtils for
 * each call, registers every resource and shared collaborator on it, then picks the stylesheet and
 * input source from fields set by setXSL/setXML or from parameters. While a run is active,
 * getStatus, progress and stop delegate to that XslUtils under the object lock. The reference is
 * cleared after a successful transform, so later calls fall back to the superclass. setXSL or
 * setXML must be called before executeSolutions to affect which source is used.
 */
package com.lanlaria.solution.functions;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.solution.common.telnet.CliProcessorEnvironment;
import com.lanlaria.solution.common.xsl.XslUtils;

public class XslProcessor extends SolutionsFunction {

    public static final String XSL_FILE = "XSL_FILE";
    public static final String CAPTURE_XSL_PROCESSOR_DEBUG = "/tmp/CaptureXslProcessorDebug.txt";

    private String xslFileName;
    private String xslContent;
    private String xmlFileName;
    private String xmlContent;
    private XslUtils xsl;
    private CliProcessorEnvironment cliProcessorEnvironment;

    public XslProcessor() {
    }

    public XslProcessor(Resource[] resources, Debug functionDebug, int debugLevel) {
        super(resources, functionDebug, debugLevel);
    }

    public XslProcessor(SolutionsFunction parentFunction) {
        super(parentFunction);
    }

    public Object executeSolutions(Parameter[] param) throws SafeException {
        setParameters(param);
        try {
            synchronized (this) {
                // Assigned under the lock so the synchronized getStatus, progress and stop see the
                // new instance.
                xsl = new XslUtils(param, this, getDebug(), debugLevel);
            }

            String xslContents = null;
            // Resources must be registered on the new XslUtils before any transform runs.
            addResources();

            xsl.setTestCasePlayer(getTestCasePlayer());
            xsl.setUploadListener(getUploadListener());
            xsl.setTestCaseGenerator(getTestCaseGenerator());
            xsl.setCliProcessorEnvironment(getCliProcessorEnvironment());
            xsl.setCounters(getCounters());

            // The current field value is passed as the fallback when the parameter list has no
            // XSL_FILE.
            xslFileName = (String)getParameter(param, XSL_FILE, xslFileName);
            String transformed;

            // xsl content was set explicitly, use it
            if (xslContent != null){
                xslContents = functionXML(param, false);
                transformed = xsl.transform(xslContents,xslFileName,xslContent);
            } else if (xslFileName != null && xslFileName.trim().length() > 0)
            {
                // Without XML from setXML, the input document comes from functionXML; otherwise
                // the stored XML and its file name are transformed.
                if(xmlContent == null){
                    xslContents = functionXML(param, false);
                    transformed = xsl.transform(xslContents, xslFileName, xsl.getFileResolver().fromFile(xslFileName, "input.xsl"));
                }else{
                    xsl.setDefaultXmlSourceLocation(true);
                    transformed = xsl.transform(xmlContent, xmlFileName,xslFileName,null);  
                }
            }
            else
            {
                xslContents = (String)getParameter(param, "XSL", null);
                // A null, empty or whitespace-only XSL parameter, with no other source, fails with
                // code 5.
                if (xslContents == null || xslContents.trim().length() <= 0){
                    throw new SafeException(5, "Parameter XSL or XSL_FILE must be passed to XSLProcessor function", null);
                }
                transformed = xsl.transform(functionXML(param, false), xslFileName,xslContents);
            }

            setProgress(99);
            setStatus("Exiting");
            synchronized (this) {
                xsl = null;
            }
            // Local runs get the transformed text, while other runs get only the value 1.
            if (runningLocal)
                return transformed;
            else
                return new Integer(1);
        }
        catch (SafeException sex) {
            // SafeExceptions are rethrown as they are, so their codes survive; any other exception
            // is wrapped with code 1.
            throw sex;
        }
        catch (Exception ex) {
            throw new SafeException(1, "User function exception - "+ex, ex);
        }
    }

    // adds resources until getResource signals there are no more
    private void addResources()
    {
        Resource res;
        int r = 0;
        try {
            // The loop ends only when getResource throws ResourceException. With three resources,
            // indexes 0, 1 and 2 are added, and index 3 throws and ends the loop.
            while (true) {
                res = getResource(r++);
                xsl.addResource(res.getName(),res);
            }

        } catch (ResourceException ex) {
        }
    }

    /**
     * The stored content makes executeSolutions take its first branch, with xslSource kept as the
     * file name.
     */
    protected void setXSL(String xslSource, String xslContent)
    {   
        xslFileName = xslSource;
        this.xslContent = xslContent;
    }
    protected void setXML(String xmlSource, String xmlContent)
    {
        this.xmlFileName = xmlSource;
        this.xmlContent = xmlContent;
    }
    
    @Override
    protected boolean supportsTestCaseReplay()
    {
        return true;
    }
    
    protected String getCaptureSpecFile() {
        return CAPTURE_XSL_PROCESSOR_DEBUG;
    }

    public CliProcessorEnvironment getCliProcessorEnvironment() {
        return cliProcessorEnvironment;
    }

    public void setCliProcessorEnvironment(CliProcessorEnvironment cliProcessorEnvironment) {
        this.cliProcessorEnvironment = cliProcessorEnvironment;
    }

    /**
     * While a transform runs, its status string replaces the stored status before it is returned.
     */
    public synchronized String getStatus() {
        if (xsl != null) {
            setStatus(xsl.getStatusString());
        }
        return super.getStatus();
    }

    public synchronized int progress() {
        if (xsl != null) {
            setProgress(xsl.progress());
        }
        return super.progress();
    }

    /**
     * The superclass is stopped first, then any running transform.
     */
    public synchronized void stop() {
        super.stop();
        if (xsl != null) {
            xsl.stop();
        }
    }

    /**
     * The command-line run supplies input.xsl as the default XSL_FILE parameter.
     */
    public static void main(String[] argv) throws Exception {
        Parameter[] additionalParameters=new Parameter[1];
        additionalParameters[0] = new Parameter(XSL_FILE, String.class.getName(), "input.xsl");
        standardMain(com.lanlaria.solution.functions.XslProcessor.class, additionalParameters, argv);
    }
}
