/*
 * Provides XSLT extension elements for network work: mapping an IP address to a host name, a host
 * to an IP address, testing whether a host is reachable, and scanning a node set of addresses over
 * a UDP port range. Each lookup reads its attributes and then does one of two things: when a
 * test-case player is set, it replays a recorded response; otherwise it makes the real call and,
 * if a test-case generator is set, saves the request and response under a counter-based prefix.
 * The scan stores its AddressScanner in a field guarded by scannerLock, so progress, status and
 * stop calls can reach the running scan. Each finished address comes back through
 * addressScanComplete as a custom tag event.
 */
package com.lanlaria.solution.common.xsl;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.allocation.Allocator;
import com.lanlaria.solution.common.discovery.AddressScan;
import com.lanlaria.solution.common.discovery.AddressScanEvent;
import com.lanlaria.solution.common.discovery.AddressScanListener;
import com.lanlaria.solution.common.discovery.AddressScanner;
import com.lanlaria.solution.common.discovery.SolutionsDiscoveryException;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.net.InetAddress;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Acts as the scan listener for every scanner that scanaddresses creates.
 */
public class XalanNetExtension
extends XalanBaseExtension
implements AddressScanListener
{

  /**
   * The lock is static, so one InetAddress.isReachable call runs at a time across all instances,
   * and fairness lets waiting callers proceed in arrival order.
   */
  final private static ReentrantLock isReachableLock = new ReentrantLock(true);

  /**
   * Created on the first scan notification and reused for later ones.
   */
  private transient ObjectTreeXMLAdapter xmlAdapter;

  /**
   * Guards addressScanner between the transforming thread and callers of checkProgress,
   * checkStatus and stop.
   */
  private final Object scannerLock = new Object();

  /**
   * Holds the scan in progress, and is set back to its earlier value when scanaddresses finishes.
   */
  private AddressScanner addressScanner;


  public XalanNetExtension(XslUtils xslUtils) {
    super(xslUtils);
  }


  public String hostname(
    XSLProcessorContext context,
    ElemExtensionCall extElem)
  throws TransformerException {
    final String ipAddress = getMandatoryStringAttribute(context, extElem, "ip-address");
    final TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
    final TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
    String prefix = null;
    if (testCasePlayer != null || testCaseGenerator != null) {
      // counter is only called when recording or replaying, and the prefix links this call's
      // request and response files.
      prefix = getXslUtils().counter("net", 3) + "-hostname";
    }
    setProgress(context, extElem);

    try {
      String result;
      if (testCasePlayer != null) {
        // In replay mode no network lookup happens, and the recorded response for this prefix is
        // returned.
        result = responseTo(prefix, ipAddress, extElem);
      }
      else {
        if (testCaseGenerator != null) {
          testCaseGenerator.save(prefix + "-request.txt", ipAddress);
        }
        InetAddress inetAddress = InetAddress.getByName(ipAddress);
        result = inetAddress.getCanonicalHostName();
        if (inetAddress.getHostAddress().equals(result)) {
          result = "";
        }
        if (testCaseGenerator != null) {
          testCaseGenerator.save(prefix + "-response.txt", result);
        }
      }
      getDebug().out("<net:hostname ip-address=\"" + ipAddress + "\"> result=" + result, 5);
      return result;
    }
    catch (Exception ex) {
      // prefix is null here when neither a player nor a generator is set.
      throw recordFailure(ex, prefix, extElem);
    }
  }


  public String ipaddress(
    XSLProcessorContext context,
    ElemExtensionCall extElem)
  throws TransformerException {
    final String host = getMandatoryStringAttribute(context, extElem, "host");
    final TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
    final TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
    String prefix = null;
    if (testCasePlayer != null || testCaseGenerator != null) {
      prefix = getXslUtils().counter("net", 3) + "-ipaddress";
    }
    setProgress(context, extElem);

    try {
      final String result;
      if (testCasePlayer != null) {
        result = responseTo(prefix, host, extElem);
      }
      else {
        if (testCaseGenerator != null) {
          testCaseGenerator.save(prefix + "-request.txt", host);
        }
        // A literal address is parsed without a name lookup, while a host name is resolved first.
        result = InetAddress.getByName(host).getHostAddress();
        if (testCaseGenerator != null) {
          testCaseGenerator.save(prefix + "-response.txt", result);
        }
      }
      getDebug().out("<net:ipaddress host=\"" + host + "\"> result=" + result, 5);
      return result;
    }
    catch (Exception ex) {
      throw recordFailure(ex, prefix, extElem);
    }
  }


  public boolean isreachable(
    XSLProcessorContext context,
    ElemExtensionCall extElem)
  throws TransformerException {
    final String host = getMandatoryStringAttribute(context, extElem, "host");
    // If zero, the default ttl (time-to-live) will be used.
    final int ttl = getIntAttribute(context, extElem, "ttl", 0);
    // Defaults to ten seconds when the attribute is absent.
    final int timeoutMillis = getIntAttribute(context, extElem, "timeout-millis", 10000);
    final TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
    final TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
    String prefix = null;
    if (testCasePlayer != null || testCaseGenerator != null) {
      prefix = getXslUtils().counter("net", 3) + "-isreachable";
    }
    setProgress(context, extElem);

    try {
      final boolean result;
      if (testCasePlayer != null) {
        // The recorded response is text, so CallUtils.isTrue turns it back into the boolean.
        result = CallUtils.isTrue(responseTo(prefix, host, extElem));
      }
      else {
        if (testCaseGenerator != null) {
          testCaseGenerator.save(prefix + "-request.txt", host);
        }
        // Calls to InetAddress.isReachable() are limited to one at a time.
        // Check first in order to issue a warning if necessary:
        if (isReachableLock.isLocked()) {
          // isLocked and getQueueLength are only snapshots used for the warning, and the lock()
          // call below is what actually serializes the calls.
          int queueLength = isReachableLock.getQueueLength();
          getDebug().out(
            "<net:isreachable host=\"" + host + "\"> - InetAddress.isReachable()"
            + " already in use.  Queue length = " + queueLength, 3);
        }
        isReachableLock.lock();
        try {
          // A null interface lets the system choose the route, and a ttl of 0 keeps the default
          // hop limit.
          result = InetAddress.getByName(host).isReachable(null, ttl, timeoutMillis);
        }
        finally {
          // Unlocking in finally keeps a failed lookup from holding the lock and blocking every
          // later caller.
          isReachableLock.unlock();
        }
        if (testCaseGenerator != null) {
          testCaseGenerator.save(prefix + "-response.txt", String.valueOf(result));
        }
      }
      getDebug().out("<net:isreachable host=\"" + host + "\"> result=" + result, 5);
      return result;
    }
    catch (Exception ex) {
      throw recordFailure(ex, prefix, extElem);
    }
  }


  public Object scanaddresses(
    XSLProcessorContext context,
    ElemExtensionCall extElem)
  throws TransformerException {
    // The port range defaults to 33434-33438 when no udp-ports attribute is given.
    final String udpPorts = getStringAttribute(context, extElem, "udp-ports", "33434-33438");
    final int maxSockets = getIntAttribute(context, extElem, "max-sockets", 256);
    final int timeoutMillis = getIntAttribute(context, extElem, "timeout-millis", 10000);
    final boolean notifyUnsuccessful =
      getBooleanAttribute(context, extElem, "notify-unsuccessful", false);

    // Saved so the finally block can put back the earlier scanner, keeping it visible to progress
    // and stop calls after this scan ends.
    AddressScanner previousAddressScanner = addressScanner;
    try {
      final NodeList nodeSet = evaluateBodyOrSelectAsNodeList(context, extElem);
      Allocator portRange = new Allocator(udpPorts);
      portRange.setAllowWrap(false);
      synchronized (scannerLock) {
        // Assigned under scannerLock so the progress, status and stop methods see the new scanner.
        addressScanner = new AddressScanner(portRange, maxSockets, timeoutMillis, getDebug());
      }
      final TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
      final TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
      if (testCasePlayer != null || testCaseGenerator != null) {
        // One prefix is shared by the player and the generator, and either of them may be null.
        String prefix = getXslUtils().counter("net", 3) + "-scanaddresses";
        addressScanner.setTestCaseGenerator(testCaseGenerator, prefix);
        addressScanner.setTestCasePlayer(testCasePlayer, prefix);
        addressScanner.setCounters(getXslUtils().getCounters());
      }
      addressScanner.setConnection(getXslUtils().getConnection("DATABASE", extElem));
      addressScanner.setPlsqlDescriptions(XalanPlsqlExtension.getCachedDescriptions());
      addressScanner.addAddresses(nodeSet);
      // This object receives completed-address events, and the notify-unsuccessful attribute is
      // passed along with it.
      addressScanner.addListener(this, notifyUnsuccessful);

      addressScanner.scan();
      // The scanner's result node becomes the output result tree fragment:
      ObjectTreeNode resultNode = addressScanner.getResultNode();
      // The scanner's result node is emitted as the output of the element.
      return outputObjectTreeNode(resultNode, context, extElem, null);
    }
    catch (TransformerException ex) {
      // No need to convert TransformerException sub-class
      throw ex;
    }
    catch (Exception ex) {
      // Any other exception will be converted to a TransformerException:
      throw standardException(extElem, ex);
    }
    finally {
      // Errors on close are only logged, so they do not replace the result or the exception
      // already in flight.
      if (addressScanner != null) {
        try {
          addressScanner.close();
        }
        catch (Exception ex) {
          // Log errors on close, then ignore them.
          Logger.log(ex);
        }
      }
      synchronized (scannerLock) {
        // Restored under the lock, matching the way the scanner was installed.
        addressScanner = previousAddressScanner;
      }
    }
  }


  public void addressScanComplete(
    AddressScanEvent event)
  throws SolutionsDiscoveryException {
    // The source's address is needed to build the error message if notification fails.
    AddressScan addressScan = (AddressScan) event.getSource();
    // Any errors from transformations underneath this handler should be wrapped in a
    // SolutionsDiscoveryException so we can provide the IP address that caused a problem, as
    // well as the original exception:
    try {
      if (xmlAdapter == null) {
        xmlAdapter = new ObjectTreeXMLAdapter();
      }
      // The event node is exposed to the custom tag handlers as a SAX source read through the
      // adapter's XML reader, with an empty InputSource.
      final CustomTagEvent customTagEvent = new CustomTagEvent(
        this,
        new SAXSource(xmlAdapter.getXMLReader(event.getEventNode()), new InputSource()));
      getXslUtils().customTagEvent(customTagEvent);
      // If an exit was requested, then cancel the scan:
      if (customTagEvent.isExitRequested()) {
        // A handler's exit request is passed to the scanner by marking the event cancelled.
        event.setCancelled(true);
      }
      return;
    }
    catch (Exception ex) {
      // The failing host address and the exception text go into the message parameters, and the
      // cause is kept.
      throw new SolutionsDiscoveryException(
        SolutionsDiscoveryException.FAILED_NOTIFY_SCAN_RESULT,
        new String[]{addressScan.getInetAddress().getHostAddress(), ex.toString()},
        ex);
    }
  }


  @Override
  protected void checkProgress(ProgressStep progressStep) {
    // The field is read under the lock because scanaddresses may be swapping scanners on another
    // thread.
    synchronized (scannerLock) {
      if (addressScanner != null) {
        progressStep.setRelativeProgress(addressScanner.progress());
      }
    }
  }


  @Override
  protected void checkStatus(ProgressStep progressStep) {
    // Adds the scanner's status text to the step only while a scanner is installed.
    synchronized (scannerLock) {
      if (addressScanner != null) {
        progressStep.appendStatus(addressScanner.getStatus());
      }
    }
  }


  @Override
  public void stop() throws TransformerException {
    // The running scan is asked to stop before the base class stop runs.
    synchronized (scannerLock) {
      if (addressScanner != null) {
        addressScanner.stop();
      }
    }
    super.stop();
  }


}
