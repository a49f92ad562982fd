package com.lanlaria.solution.common.xsl;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.CallUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * This class supports active resources in SAFE.
 * The parameters ACTIVE_URL and ACTIVE_TARGET work
 * together to select which target parameter of a
 * resource will be used.
 * <pre><code>
 * &lt;resource&gt;
 *  ...
 *  &lt;parameter name="OSS" value="oss-host.example:7654"/&gt;
 *  &lt;parameter name="RGS.Lite" value="localhost:7770"/&gt;
 *  &lt;parameter name="BSC" value="bsc-host.example"/&gt;
 *  &lt;parameter name="ACTIVE_URL" value="RGS.Lite"/&gt;
 *  ...
 * &lt;/resource&gt;
 * </code></pre>
 * If ACTIVE_URL has a value, then that parameter's value
 * is a pointer to the parameter we should use!
 * <p>
 * The active target can be set dynamically with
 * a command like this:
 * <pre><code>
 * &lt;safe:set-active-target resource="docserv" target="BSC"/&gt;
 * </code></pre>
 * The target name must refer to another parameter specified
 * for <code>resource</code>.
 */
public class XalanProtocolBase extends XalanBaseExtension {
  
  /** Resource parameter name; its value names the parameter that holds the active target.
   */
  public static final String ACTIVE_TARGET    = "ACTIVE_TARGET"; 

  // Map from Resource Name to ActiveTarget
  private static final Map<String,ActiveTarget> actives = new HashMap<String,ActiveTarget>();

  /**
   * Constructor. <font color='red'>Must</font> be invoked before any of the other methods
   * in this class.
   */
  public XalanProtocolBase(XslUtils xslUtils) {
    super(xslUtils);
  }

  /**
   * Resolves the concrete target for a resource: active target first, then TARGET, then URL; the
   * chosen value becomes the resource name.
   */
  protected Resource prepareResource(Resource res) {
    String target = null;
    // ACTIVE_URL takes precedence; ACTIVE_TARGET is read only when ACTIVE_URL is missing or blank.
    String activeParameter = (String)CallUtils.getResourceParameter(res, "ACTIVE_URL", null);
    if (activeParameter == null || activeParameter.trim().length()==0)
      activeParameter = (String)CallUtils.getResourceParameter(res,"ACTIVE_TARGET", null);
    String currentActive = null;
    if (activeParameter != null && activeParameter.trim().length()>0) {
      ActiveTarget activeTarget = getActiveTarget(res.getName());
      // Reading and first initialisation of the shared target happen under its lock, so concurrent
      // calls for one resource agree on the active target.
      synchronized (activeTarget) {
        currentActive = activeTarget.getTarget();
        // A target set at run time wins over the configured default; blank counts as unset.
        if (currentActive == null || currentActive.trim().length()==0)
          currentActive = activeParameter;
        target = (String)CallUtils.getResourceParameter(res,currentActive);
        // Only a null target is seeded with the default; a target cleared with blank via
        // setactivetarget is stored as null and so gets reseeded on the next call.
        if (activeTarget.getTarget() == null) {
          activeTarget.setTarget(activeParameter);
        }
      }
    }
    if (target == null || target.trim().length()==0)
      // only look for TARGET if no active target value was found
      target = (String)CallUtils.getResourceParameter(res,"TARGET", null);

    // fall back to URL
    if (target == null || target.trim().length()==0)
      target = (String)CallUtils.getResourceParameter(res,"URL", null);
    if (target != null && target.trim().length()>0)
      res.setResourceName(target);
    
    // Optional resource parameter.
    int serverPort = CallUtils.getIntResourceParameter(res,"SERVER_PORT",-1);
    // -1 means absent, so the server port is changed only when SERVER_PORT is given.
    if (serverPort != -1) res.setServerPort(serverPort);
    
    // trim all string parameter values
    Vector<Parameter> params = res.getParameters();
    if (params != null) {
      Iterator<Parameter> iter = params.iterator();
      while (iter.hasNext()) {
        Parameter p = iter.next();
        if (p.getData() instanceof String) {
          p.setData(((String)p.getData()).trim());
        };
      };
    };
    return res;
  }

  /**
   * Sets the active resource for all subsequent resource calls on the given resource.
   */
  public void setactivetarget(XSLProcessorContext context, ElemExtensionCall extElem)
      throws TransformerException {
    String resourceName = getStringAttribute(context, extElem, "resource");
    if (resourceName == null || resourceName.trim().length()==0)
      throw new SolutionsTransformerException(getXslUtils(), "\"resource\" attribute must be specified for " + extElem.getTagName(), extElem);
    String target = getStringAttribute(context,extElem,"target");
    // A blank target is stored as null, which makes prepareResource fall back to the configured
    // active parameter.
    if (target != null && target.trim().length()==0)
      target = null;
    ActiveTarget activeTarget = getActiveTarget(resourceName);
    synchronized (activeTarget) {
      activeTarget.setTarget(target);
    }
    String targetValue = "";
    if (target != null)
      targetValue = " (" + getXslUtils().getResourceParameter(resourceName, target, null) + ")";
    Logger.log("Setting active target for " + resourceName + " to " + target + targetValue);
  }

  /**
   * Entries are created on demand and never removed, one per distinct resource name, shared by all
   * instances.
   */
  protected static ActiveTarget getActiveTarget(String resourceName) {
    ActiveTarget activeTarget;
    synchronized (actives) {
      activeTarget = actives.get(resourceName);
      if (activeTarget == null) {
        activeTarget = new ActiveTarget();
        actives.put(resourceName, activeTarget);
      }
    }
    return activeTarget;
  }

  /**
   * Mutable holder guarded by synchronising on the holder itself; lastTouch records when the
   * target was set.
   */
  protected static class ActiveTarget {
    private String target;
    private long lastTouch = System.currentTimeMillis();
    protected String getTarget() { return target; }
    protected void setTarget(String target) {
      this.target = target;
      lastTouch = System.currentTimeMillis();
    }
    protected long getLastTouch() { return lastTouch; }
  }
}
