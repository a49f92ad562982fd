package com.lanlaria.solution.common.discovery;

import axiom.utils.Debug;

import com.lanlaria.solution.common.Counters;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.allocation.Allocator;
import com.lanlaria.solution.common.plsql.PlsqlCall;
import com.lanlaria.solution.common.plsql.PlsqlDescriptions;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Scans IP addresses for reachability with UDP packets, one <code>AddressScan</code> per address,
 * at most <code>maxSockets</code> at a time.  An address responds when anything comes back to the
 * packet, a reply or an ICMP port unreachable; when a packet times out the next port of the port
 * range is tried.  Listeners are told of each finished address.
 * <p>
 * Addresses are given as elements whose text is an address (<code>172.18.10.4</code>), a subnet
 * (<code>172.18.10.0/25</code> or <code>172.18.10.0/255.255.255.128</code>) or a range
 * (<code>172.18.10.1-172.18.10.126</code>), or which hold <code>&lt;from&gt;</code> and
 * <code>&lt;to&gt;</code> elements.  Subnets are expanded to their usable addresses by the
 * database (custom.pkg_ip_utils).
 *
 * @see AddressScan
 */
public class AddressScanner {

    /** Element name of the scan result, holding an <code>address</code> element per address. */
    public static final String ADDRESSES = "addresses";

    /**
     * Database procedures called through PlsqlCall: one lists the usable addresses of a subnet,
     * the other turns a dotted mask into a bit count.
     */
    private static final String USABLE_ADDRESSES = "custom.pkg_ip_utils.usable_addresses";
    private static final String MASK_TO_SUBNET_BIT_COUNT = "custom.pkg_ip_utils.mask_to_subnet_bit_count";

    private Allocator portRange;
    private int maxSockets;
    private int timeoutMillis;
    private Debug db;

    private TestCaseGenerator testCaseGenerator;
    private TestCasePlayer testCasePlayer;
    private String testCasePrefix;
    private Counters counters;
    private Connection connection;
    private PlsqlDescriptions plsqlDescriptions;

    /** The scans by address, in address order. */
    private final Map<InetAddress, AddressScan> addressScans =
        new TreeMap<InetAddress, AddressScan>(new InetAddressComparator());

    /** Listeners, each with whether it hears of addresses that did not respond. */
    private final Map<AddressScanListener, Boolean> listeners = new LinkedHashMap<AddressScanListener, Boolean>();

    /** Failures of the listeners, reported when the scan ends. */
    private final List<Exception> listenerFailures = new ArrayList<Exception>();

    /**
     * Guarded by this object's lock through nextResponseSequence().
     */
    private int responseSequence = 0;
    /**
     * Written only in finished(). They are volatile so progress() and getStatus() can read them
     * from other threads.
     */
    private volatile int completedCount = 0;
    private volatile int respondingCount = 0;
    /**
     * Set by stop(), possibly from another thread. It is volatile so the scan loop sees the
     * change.
     */
    private volatile boolean stopped = false;
    private boolean cancelled = false;
    /**
     * Created and closed under this lock, so stop() and close() see the current selector.
     */
    private Selector selector;

    /**
     * @param portRange UDP ports to try in turn for each address
     * @param maxSockets number of addresses scanned at the same time
     * @param timeoutMillis time to wait for a response on each port
     * @param parentDebug parent debug, or <code>null</code>
     */
    public AddressScanner(Allocator portRange, int maxSockets, int timeoutMillis, Debug parentDebug) {
        this.portRange = portRange;
        this.maxSockets = maxSockets;
        this.timeoutMillis = timeoutMillis;
        this.db = DebugFactory.getDebug(parentDebug, getClass());
    }

    /**
     * @return the unsigned value of an address byte, 0 to 255
     */
    public static int byteToInt(byte b) {
        // For example, (byte) 0xC8 gives 200 rather than -56.
        return b & 0xff;
    }

    public Allocator getPortRange() {
        return portRange;
    }

    void debug(String message, int level) {
        db.out(message, level);
    }

    void debug(Throwable ex, int level) {
        db.out(ex, level);
    }

    /**
     * @return the next number in the order that responses arrive
     */
    synchronized int nextResponseSequence() {
        // Pre-increment, so the first response gets 1.
        return ++responseSequence;
    }

    public void setTestCaseGenerator(TestCaseGenerator testCaseGenerator, String prefix) {
        this.testCaseGenerator = testCaseGenerator;
        // Capture and replay share testCasePrefix, and the last setter called with a non-null
        // value decides it.
        if (testCaseGenerator != null)
            testCasePrefix = prefix;
    }

    public void setTestCasePlayer(TestCasePlayer testCasePlayer, String prefix) {
        this.testCasePlayer = testCasePlayer;
        if (testCasePlayer != null)
            testCasePrefix = prefix;
    }

    /**
     * @param counters numbers the database calls of subnets in a test case
     */
    public void setCounters(Counters counters) {
        this.counters = counters;
    }

    /**
     * @param connection database that expands subnets; <code>null</code> when replaying
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setPlsqlDescriptions(PlsqlDescriptions plsqlDescriptions) {
        this.plsqlDescriptions = plsqlDescriptions;
    }

    /**
     * Adds the addresses, subnets and ranges given by the nodes (see the class description).
     *
     * @throws SolutionsDiscoveryException if one is not valid or a subnet can't be expanded
     */
    public void addAddresses(NodeList nodes) throws SolutionsDiscoveryException {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Other nodes, such as comments, and blank text between elements are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE)
                addAddresses((Element) node);
            else if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() > 0)
                addAddresses(node.getNodeValue().trim());
        }
    }

    private void addAddresses(Element element) throws SolutionsDiscoveryException {
        String from = null;
        String to = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            // getLocalName is null for nodes built without namespace support, so the node name is
            // used instead.
            String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
            if ("from".equals(name))
                from = child.getTextContent().trim();
            else if ("to".equals(name))
                to = child.getTextContent().trim();
        }
        // Once <from> is present, the other text of the element is ignored.
        if (from != null) {
            if (to == null)
                throw new SolutionsDiscoveryException(SolutionsDiscoveryException.FROM_WITHOUT_TO,
                    new String[] { element.getNodeName(), from });
            addRange(from, to);
            return;
        }
        String text = element.getTextContent().trim();
        // An element with <to> but no <from> is rejected, as is an empty element.
        if (text.length() == 0 || to != null)
            throw new SolutionsDiscoveryException(SolutionsDiscoveryException.BAD_IP_ADDRESS_ELEMENT,
                new String[] { element.getNodeName() });
        addAddresses(text);
    }

    /**
     * Adds an address, subnet or range given as text.
     */
    private void addAddresses(String spec) throws SolutionsDiscoveryException {
        int slash = spec.indexOf('/');
        int dash = spec.indexOf('-');
        // The '/' or '-' must have text before it. Text holding both characters is rejected.
        if (slash > 0 && dash < 0) {
            addSubnet(spec, slash);
        } else if (dash > 0 && slash < 0) {
            addRange(spec.substring(0, dash).trim(), spec.substring(dash + 1).trim());
        } else if (slash < 0 && dash < 0 && isAddressLiteral(spec)) {
            addAddress(address(spec, SolutionsDiscoveryException.INVALID_IP_ADDRESS));
        } else {
            throw new SolutionsDiscoveryException(SolutionsDiscoveryException.INVALID_IP_ADDRESS_OR_SUBNET_OR_RANGE,
                new String[] { spec });
        }
    }

    private void addAddress(InetAddress inetAddress) {
        // An address given more than once is scanned once, and the first scan object is kept.
        if (!addressScans.containsKey(inetAddress))
            addressScans.put(inetAddress, new AddressScan(inetAddress, this));
    }

    /**
     * Adds every address from <code>from</code> to <code>to</code>, both included.
     */
    private void addRange(String from, String to) throws SolutionsDiscoveryException {
        byte[] fromBytes = address(from, SolutionsDiscoveryException.INVALID_FROM_ADDRESS).getAddress();
        byte[] toBytes = address(to, SolutionsDiscoveryException.INVALID_TO_ADDRESS).getAddress();
        // An IPv4 end and an IPv6 end can't form a range.
        if (fromBytes.length != toBytes.length)
            throw new SolutionsDiscoveryException(SolutionsDiscoveryException.FROM_TO_ADDRESSES_UNALIKE,
                new String[] { from, to });
        for (int i = 0; i < fromBytes.length; i++) {
            if (fromBytes[i] != toBytes[i]) {
                if (byteToInt(fromBytes[i]) > byteToInt(toBytes[i]))
                    throw new SolutionsDiscoveryException(SolutionsDiscoveryException.FROM_ADDRESS_AFTER_TO_ADDRESS,
                        new String[] { from, to, String.valueOf(i) });
                break;
            }
        }
        byte[] bytes = fromBytes.clone();
        while (true) {
            try {
                addAddress(InetAddress.getByAddress(bytes));
            } catch (UnknownHostException ex) {
                throw new SolutionsDiscoveryException(SolutionsDiscoveryException.FAILED_GET_ADDRESS_FROM_BYTES,
                    new String[] { Arrays.toString(bytes), ex.toString() }, ex);
            }
            if (Arrays.equals(bytes, toBytes))
                break;
            // count up by one, carrying into the bytes before
            for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--)
                ;
        }
    }

    /**
     * Adds the usable addresses of a subnet, as the database gives them.
     */
    private void addSubnet(String subnet, int slash) throws SolutionsDiscoveryException {
        String network = subnet.substring(0, slash).trim();
        String bits = subnet.substring(slash + 1).trim();
        // The network part is only validated here; the database gets it as text.
        address(network, SolutionsDiscoveryException.INVALID_IP_ADDRESS);
        if (bits.indexOf('.') >= 0) {
            address(bits, SolutionsDiscoveryException.INVALID_IP_ADDRESS);
            try {
                PlsqlCall call = plsqlCall(MASK_TO_SUBNET_BIT_COUNT, "-mask-to-subnet-bit-count");
                String[] names = call.getPossibleParameterNames();
                // The mask goes to the procedure's first parameter, whatever that parameter is
                // called.
                if (names.length > 0)
                    call.addParameterValue(names[0], bits);
                call.call();
                // The first non-blank leaf text of the result is taken as the bit count.
                bits = values(call.getResultNode(), new ArrayList<String>()).get(0);
            } catch (Exception ex) {
                throw new SolutionsDiscoveryException(SolutionsDiscoveryException.ERROR_CALLING_MASK_TO_SUBNET_BIT_COUNT,
                    new String[] { ex.toString() }, ex);
            }
        }
        List<String> addresses;
        try {
            PlsqlCall call = plsqlCall(USABLE_ADDRESSES, "-usable-addresses");
            call.addParameterValue("pis_name", network + "/" + bits);
            call.call();
            addresses = values(call.getResultNode(), new ArrayList<String>());
        } catch (Exception ex) {
            throw new SolutionsDiscoveryException(SolutionsDiscoveryException.ERROR_CALLING_USABLE_ADDRESSES,
                new String[] { ex.toString() }, ex);
        }
        debug(subnet + " has " + addresses.size() + " usable addresses", 5);
        // Addresses from the database are parsed like user input, so a value that is not an
        // address fails the same way.
        for (String address : addresses)
            addAddress(address(address, SolutionsDiscoveryException.INVALID_IP_ADDRESS));
    }

    private PlsqlCall plsqlCall(String procedureName, String suffix) throws Exception {
        PlsqlCall call = new PlsqlCall(plsqlDescriptions, connection, db);
        if (testCaseGenerator != null || testCasePlayer != null) {
            // Each call gets its own numbered prefix, such as "001-usable-addresses", so capture
            // and replay pair the calls by order. counters must be set whenever capturing or
            // replaying.
            String prefix = counters.counter("plsql", 3) + suffix;
            call.setTestCaseGenerator(testCaseGenerator, prefix);
            call.setTestCasePlayer(testCasePlayer, prefix);
        }
        call.setQualifiedProcedureName(procedureName);
        return call;
    }

    /**
     * Adds the texts of the leaf nodes under the node to the list, in document order.
     */
    private static List<String> values(ObjectTreeNode node, List<String> values) {
        // Blank leaves are skipped.
        if (node.getChildCount() == 0) {
            if (node.getBodyText() != null && node.getBodyText().trim().length() > 0)
                values.add(node.getBodyText().trim());
        } else {
            for (Iterator<ObjectTreeNode> iter = node.getChildren(); iter.hasNext(); )
                values(iter.next(), values);
        }
        return values;
    }

    private static boolean isAddressLiteral(String text) {
        // Only text with a colon, or made only of digits and dots, counts as a literal. Anything
        // else ends in the invalid-spec error.
        return text.indexOf(':') >= 0 || text.matches("[0-9.]+");
    }

    /**
     * Parses an IPv4 or IPv6 address literal, never looking up a host name.
     *
     * @param errorCode the error to throw when the text is not an address
     */
    private static InetAddress address(String text, int errorCode) throws SolutionsDiscoveryException {
        try {
            if (text.indexOf(':') >= 0)
                return InetAddress.getByName(text);
            // The -1 limit keeps empty parts, so "1.2.3." has four parts and fails on the empty
            // one.
            String[] parts = text.split("\\.", -1);
            if (parts.length != 4)
                throw new IllegalArgumentException("expecting four numbers separated by '.'");
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Leading zeros are read as decimal, so "010" is 10.
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 255)
                    throw new IllegalArgumentException(value + " is not between 0 and 255");
                bytes[i] = (byte) value;
            }
            return InetAddress.getByAddress(bytes);
        } catch (Exception ex) {
            // The cause is not chained; its text is passed in the message parameters.
            throw new SolutionsDiscoveryException(errorCode, new String[] { text, ex.toString() });
        }
    }

    /**
     * @param listener told of each finished address
     * @param notifyUnsuccessful whether it is told of addresses that did not respond
     */
    public void addListener(AddressScanListener listener, boolean notifyUnsuccessful) {
        // Adding a listener again keeps its place and replaces its flag.
        listeners.put(listener, Boolean.valueOf(notifyUnsuccessful));
    }

    /**
     * Scans all addresses, or replays the scan from the test case, telling the listeners of each
     * address as it finishes.  Returns when all are done, a listener cancels the scan, or the
     * scan is stopped.
     *
     * @throws SolutionsDiscoveryException if the scan fails, is stopped, or listeners failed
     * @throws IOException if the test case can't be written or read
     */
    public void scan() throws SolutionsDiscoveryException, IOException {
        ObjectTreeNode requestNode = new ObjectTreeNode(ADDRESSES);
        for (AddressScan addressScan : addressScans.values())
            addressScan.addRequestNode(requestNode);
        // The request lists the addresses in address order. It is saved when capturing and passed
        // to the player when replaying, so both build it the same way.
        String request = new ObjectTreeXMLAdapter().toEscapedXML(requestNode);
        if (testCasePlayer != null) {
            replay(request);
        } else {
            if (testCaseGenerator != null)
                testCaseGenerator.save(testCasePrefix + "-request.txt", request);
            try {
                scanAddresses();
            } catch (SolutionsDiscoveryException ex) {
                if (testCaseGenerator != null)
                    testCaseGenerator.save(testCasePrefix + "-failure.xml", ex);
                throw ex;
            }
            if (testCaseGenerator != null)
                testCaseGenerator.save(testCasePrefix + "-response.txt",
                    new ObjectTreeXMLAdapter().toEscapedXML(getResultNode()));
        }
        // Listener failures are thrown only after the whole scan and after the response has been
        // saved. The first failure is the cause.
        if (listenerFailures.size() > 0)
            throw new SolutionsDiscoveryException(SolutionsDiscoveryException.FAILURES_HANDLING_RESPONSES,
                new String[] { String.valueOf(listenerFailures.size()), listenerFailures.get(0).toString() },
                listenerFailures.get(0));
    }

    /**
     * The UDP probe loop: keeps up to maxSockets packets out, takes the responses as they come,
     * and moves timed out addresses on to their next port.
     */
    private void scanAddresses() throws SolutionsDiscoveryException {
        try {
            // Opened under the lock, so stop() can find the selector to wake.
            synchronized (this) {
                selector = Selector.open();
            }
        } catch (IOException ex) {
            throw new SolutionsDiscoveryException(SolutionsDiscoveryException.ERROR_CREATING_SELECTOR,
                new String[] { ex.toString() }, ex);
        }
        Deque<AddressScan> waiting = new ArrayDeque<AddressScan>(addressScans.values());
        List<AddressScan> sent = new ArrayList<AddressScan>();
        // A cancel by a listener ends the loop without an exception. Only stop() makes the method
        // throw.
        while (!stopped && !cancelled && (!waiting.isEmpty() || !sent.isEmpty())) {
            // Fills up to maxSockets. An address that can't be sent is finished in send() and
            // never added to sent.
            while (sent.size() < maxSockets && !waiting.isEmpty()) {
                AddressScan addressScan = waiting.poll();
                if (send(addressScan))
                    sent.add(addressScan);
            }
            // With maxSockets of at least 1, an empty sent list here means nothing is waiting
            // either, so the loop condition ends the loop.
            if (sent.isEmpty())
                continue;
            long firstTimeout = Long.MAX_VALUE;
            for (AddressScan addressScan : sent)
                firstTimeout = Math.min(firstTimeout, addressScan.getPacketSent() + timeoutMillis);
            try {
                // Waits until the earliest timeout, but for at least 1 ms, because select(0) would
                // block with no limit.
                selector.select(Math.max(1, firstTimeout - System.currentTimeMillis()));
            } catch (IOException ex) {
                throw new SolutionsDiscoveryException(SolutionsDiscoveryException.FAILED_CHANNEL_SELECT,
                    new String[] { ex.toString() }, ex);
            }
            for (Iterator<SelectionKey> iter = selector.selectedKeys().iterator(); iter.hasNext(); ) {
                AddressScan addressScan = (AddressScan) iter.next().attachment();
                // Selected keys must be removed by hand, or the next select reports them again.
                iter.remove();
                try {
                    addressScan.receivePacket();
                } catch (SolutionsDiscoveryException ex) {
                    // A receive error still finishes the address, with the error attached.
                    addressScan.setException(ex);
                }
                sent.remove(addressScan);
                finished(addressScan);
            }
            long now = System.currentTimeMillis();
            // Iterates over a copy because this loop removes addresses from sent.
            for (AddressScan addressScan : new ArrayList<AddressScan>(sent)) {
                // When timeoutSend() allows another try, the packet goes out again and the address
                // stays in sent. Otherwise the address is done.
                if (now - addressScan.getPacketSent() >= timeoutMillis
                        && !(addressScan.timeoutSend() && send(addressScan))) {
                    sent.remove(addressScan);
                    // An address with an exception was already finished by a failed send().
                    // Finishing it again would count it twice.
                    if (addressScan.getException() == null)
                        finished(addressScan);
                }
            }
        }
        // Reports how many addresses were left unfinished.
        if (stopped)
            throw new SolutionsDiscoveryException(SolutionsDiscoveryException.WAIT_FOR_COMPLETION_INTERRUPTED,
                new String[] { String.valueOf(addressScans.size() - completedCount) });
    }

    /**
     * Sends the packet of an address to its current port.
     *
     * @return false if it could not be sent, the address then being finished
     */
    private boolean send(AddressScan addressScan) {
        try {
            addressScan.sendPacket(selector);
            return true;
        } catch (SolutionsDiscoveryException ex) {
            debug(ex, 3);
            addressScan.setException(ex);
            finished(addressScan);
            return false;
        }
    }

    /**
     * Counts a finished address and tells the listeners of it.
     */
    private void finished(AddressScan addressScan) {
        // An address counts as responding only when its scan is complete.
        boolean responding = addressScan.isComplete() && addressScan.isResponding();
        completedCount++;
        if (responding)
            respondingCount++;
        // Without listeners, no result node is built.
        if (listeners.isEmpty())
            return;
        AddressScanEvent event;
        try {
            // One event goes to every listener in turn, so each later listener sees a cancel made
            // by an earlier one.
            event = new AddressScanEvent(addressScan, addressScan.addResultNode(null));
        } catch (IOException ex) {
            listenerFailures.add(ex);
            return;
        }
        for (Map.Entry<AddressScanListener, Boolean> entry : listeners.entrySet()) {
            // Skips listeners that asked not to hear of addresses that did not respond.
            if (!responding && !entry.getValue().booleanValue())
                continue;
            try {
                entry.getKey().addressScanComplete(event);
            } catch (Exception ex) {
                debug(ex, 2);
                listenerFailures.add(ex);
            }
            // Listeners after the cancelling one are not told of this address.
            if (event.isCancelled()) {
                debug("Scan cancelled after " + addressScan.getInetAddress().getHostAddress(), 3);
                cancelled = true;
                break;
            }
        }
    }

    /**
     * Sets the addresses from the captured result and tells the listeners of them in the order
     * that they responded.
     */
    private void replay(String request) throws SolutionsDiscoveryException, IOException {
        String response;
        try {
            // A failure captured with the test case comes back as TestCaseRequestFailureException
            // and is thrown again as a discovery error.
            response = testCasePlayer.responseTo(testCasePrefix, request);
        } catch (TestCaseRequestFailureException ex) {
            throw SolutionsDiscoveryException.recreateTestCaseFailure(ex);
        }
        ObjectTreeNode resultNode;
        try {
            resultNode = new ObjectTreeXMLAdapter(false).fromXML(response);
        } catch (Exception ex) {
            throw new IOException("Replay from " + testCasePrefix + " failed: " + ex, ex);
        }
        List<AddressScan> completed = new ArrayList<AddressScan>();
        for (Iterator<ObjectTreeNode> iter = resultNode.getChildren(); iter.hasNext(); ) {
            ObjectTreeNode addressNode = iter.next();
            // Addresses that were not complete in the capture stay unfinished and are not
            // reported.
            if (!"true".equals(addressNode.getMetadata("complete")))
                continue;
            AddressScan addressScan = addressScans.get(
                address(addressNode.getMetadata(AddressScan.IP_ADDRESS), SolutionsDiscoveryException.INVALID_IP_ADDRESS));
            // Captured addresses that are not in this scan are skipped.
            if (addressScan != null) {
                addressScan.setResultNode(addressNode);
                completed.add(addressScan);
            }
        }
        Collections.sort(completed, new AddressScan.ResponseSequenceComparator());
        for (AddressScan addressScan : completed) {
            if (stopped || cancelled)
                break;
            finished(addressScan);
        }
    }

    /**
     * @return an <code>addresses</code> element with the state of each address, in address order
     */
    public ObjectTreeNode getResultNode() throws IOException {
        ObjectTreeNode resultNode = new ObjectTreeNode(ADDRESSES);
        for (AddressScan addressScan : addressScans.values())
            addressScan.addResultNode(resultNode);
        return resultNode;
    }

    /**
     * Closes the selector and the channels of packets still out.
     */
    public synchronized void close() throws IOException {
        if (selector == null)
            return;
        // The channels are closed first, because closing a selector only deregisters its channels.
        for (SelectionKey key : selector.keys())
            key.channel().close();
        selector.close();
        selector = null;
    }

    /**
     * @return percentage of the addresses finished
     */
    public int progress() {
        int total = addressScans.size();
        // Rounds down, so 2 of 3 addresses gives 66. With no addresses the result is 0.
        return total == 0 ? 0 : completedCount * 100 / total;
    }

    public String getStatus() {
        return "Scanned " + completedCount + " of " + addressScans.size() + " addresses, "
            + respondingCount + " responding";
    }

    /**
     * Ends the scan; <code>scan()</code> then throws.
     */
    public synchronized void stop() {
        stopped = true;
        // wakeup() ends a select() that is already blocking, or makes the next select() return at
        // once.
        if (selector != null)
            selector.wakeup();
    }
}
