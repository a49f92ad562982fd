package com.lanlaria.solution.common.safe;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.common.util.Base64Coder;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Queues SAFE requests for the host through its database. sendRequest builds the SAFE XML of a
 * call from the FUNCTION elements of the body and the call options, and writes it under a new call
 * id to the host's call table (or its batch table); getRequestXml reads a call's request back.
 */
public class SafeSubmitter {

    /**
     * encode-base-64 values: "none" sends PARAM texts as given, "params" base64-encodes each PARAM
     * text (its bytes in the request's encoding), as SAFE XML carries parameter data.
     */
    public static final String NONE = "none";
    public static final String PARAMS = "params";
    public static final Collection<String> VALID_ENCODE_BASE_64_VALUES =
        Collections.unmodifiableList(Arrays.asList(new String[] { NONE, PARAMS }));

    /**
     * Priority names, highest first; their numbers are 1 (highest) to 9 (lowest).
     */
    private static final String[] PRIORITY_NAMES = { "highest", "high", "normal", "low", "lowest" };

    /**
     * Both tables draw ids from this one sequence, so a call id is never in both tables, and
     * getRequestXml can look in either.
     */
    private static final String NEXT_CALL_ID = "SELECT axiom.s_safe_calls_id.NEXTVAL FROM dual";
    /**
     * The column order fixes the parameter indexes 1 to 8 that sendRequest sets.
     */
    private static final String INSERT_COLUMNS =
        " (call_id, call_name, sync_async, call_timeout_millis, retries, priority, request_timeout_millis, request_xml)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_CALL = "INSERT INTO axiom.safe_calls" + INSERT_COLUMNS;
    private static final String INSERT_BATCH_CALL = "INSERT INTO axiom.safe_batch_calls" + INSERT_COLUMNS;
    private static final String SELECT_CALL = "SELECT request_xml FROM axiom.safe_calls WHERE call_id = ?";
    private static final String SELECT_BATCH_CALL = "SELECT request_xml FROM axiom.safe_batch_calls WHERE call_id = ?";

    private Connection connection;
    private Debug db;
    private TestCaseGenerator testCaseGenerator;
    private String testCasePrefix;

    public SafeSubmitter(Connection connection, Debug parentDebug) {
        this.connection = connection;
        this.db = DebugFactory.getDebug(parentDebug, getClass());
    }

    /**
     * Saves the request XML of the next sendRequest as prefix-request.txt.
     */
    public void setTestCaseGenerator(TestCaseGenerator testCaseGenerator, String prefix) {
        // The generator stays set, so every later sendRequest saves its request under the same
        // name.
        this.testCaseGenerator = testCaseGenerator;
        this.testCasePrefix = prefix;
    }

    /**
     * Queues a call for the host and returns its new call id. Nothing is committed here: the
     * connection's owner commits.
     *
     * @param useBatchTable         write to the batch table rather than the call table
     * @param callName              the call name; null names it "call" and the padded call id
     * @param syncAsync             "sync", "async" or null (the host's default)
     * @param callTimeoutMillis     the call's TIMEOUT
     * @param retries               the call's RETRIES
     * @param priority              highest, high, normal, low, lowest or a number; null is normal
     * @param body                  the FUNCTION elements of the call
     * @param requestTimeoutMillis  how long the request may wait in the queue (0 = no limit)
     * @param encodeBase64          one of VALID_ENCODE_BASE_64_VALUES, in any case (checked by the caller)
     * @param encoding              the encoding of the text that "params" encodes
     */
    public int sendRequest(boolean useBatchTable, String callName, String syncAsync, long callTimeoutMillis,
                           int retries, String priority, NodeList body, long requestTimeoutMillis,
                           String encodeBase64, String encoding) throws Exception {
        String callType = null;
        if (syncAsync != null && syncAsync.trim().length() > 0) {
            callType = syncAsync.trim().toUpperCase();
            if (!CallUtils.SYNC.equals(callType) && !CallUtils.ASYNC.equals(callType))
                throw new IllegalArgumentException("sync-async \"" + syncAsync + "\" not valid.  Valid values: sync, async");
        }
        // The call type and priority are checked before a call id is drawn, so a bad value uses up
        // no sequence number.
        int priorityNumber = priorityNumber(priority);

        int callId = nextCallId();
        if (callName == null || callName.trim().length() == 0)
            callName = "call" + pad(callId, 5);
        String requestXml = requestXml(callName, callType, callTimeoutMillis, retries, priorityNumber, body,
                                       PARAMS.equalsIgnoreCase(encodeBase64), encoding);
        // The request is saved before the insert, so it is kept even when the insert fails.
        if (testCaseGenerator != null)
            testCaseGenerator.save(testCasePrefix + "-request.txt", requestXml);
        db.out("Queueing call " + callId + (useBatchTable ? " in the batch table" : "") + ":\n" + requestXml, 5);

        PreparedStatement ps = connection.prepareStatement(useBatchTable ? INSERT_BATCH_CALL : INSERT_CALL);
        try {
            ps.setInt(1, callId);
            ps.setString(2, callName);
            ps.setString(3, callType);
            ps.setLong(4, callTimeoutMillis);
            ps.setInt(5, retries);
            ps.setInt(6, priorityNumber);
            ps.setLong(7, requestTimeoutMillis);
            ps.setString(8, requestXml);
            // Nothing is committed here. The row becomes visible to the host once the connection's
            // owner commits.
            ps.executeUpdate();
        } finally {
            close(ps);
        }
        return callId;
    }

    /**
     * The request XML of a call, from the call table or else the batch table.
     */
    public String getRequestXml(int callId) throws SQLException {
        // A row that exists but has a null request_xml counts as not found, and the batch table is
        // tried next.
        String requestXml = selectRequestXml(SELECT_CALL, callId);
        if (requestXml == null)
            requestXml = selectRequestXml(SELECT_BATCH_CALL, callId);
        if (requestXml == null)
            throw new SQLException("No SAFE request found for call id " + callId);
        return requestXml;
    }

    /**
     * Holds nothing open: the statements are closed as they are used and the connection belongs
     * to the caller.
     */
    public void close() {
    }

    private String selectRequestXml(String sql, int callId) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        ResultSet rs = null;
        try {
            ps.setInt(1, callId);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            close(rs);
            close(ps);
        }
    }

    private int nextCallId() throws SQLException {
        PreparedStatement ps = connection.prepareStatement(NEXT_CALL_ID);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            // The sequence query yields exactly one row.
            rs.next();
            return rs.getInt(1);
        } finally {
            close(rs);
            close(ps);
        }
    }

    private static int priorityNumber(String priority) {
        if (priority == null || priority.trim().length() == 0)
            return 5;
        for (int i = 0; i < PRIORITY_NAMES.length; i++) {
            if (PRIORITY_NAMES[i].equalsIgnoreCase(priority.trim()))
                return 1 + 2 * i;
        }
        try {
            // Any other integer text is used as given, so the even numbers 2, 4, 6 and 8 can only
            // be given this way.
            return Integer.parseInt(priority.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("priority \"" + priority + "\" not valid.  Valid values: "
                                               + Arrays.asList(PRIORITY_NAMES) + " or a number");
        }
    }

    /**
     * The call in SAFE XML, laid out as CallUtils.toXML(Call) writes it, with the body's nodes
     * inside CALL.
     */
    private String requestXml(String callName, String callType, long callTimeoutMillis, int retries, int priority,
                              NodeList body, boolean encodeParams, String encoding) throws Exception {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + CallUtils.SAFE + ">\n");
        // Only the call name is escaped. The other values are numbers, or a call type already
        // checked against SYNC and ASYNC.
        buf.append("\t<" + CallUtils.CALL + " " + CallUtils.NAME + "=\"").append(XmlUtils.encode(callName)).append("\">\n");
        // The call type is written as an empty element with the type as its name.
        if (callType != null)
            buf.append("\t\t<").append(callType).append("/>\n");
        buf.append("\t\t<" + CallUtils.TIMEOUT + " " + CallUtils.VALUE + "=\"").append(callTimeoutMillis).append("\"/>\n");
        buf.append("\t\t<" + CallUtils.RETRIES + " " + CallUtils.VALUE + "=\"").append(retries).append("\"/>\n");
        buf.append("\t\t<" + CallUtils.PRIORITY + " " + CallUtils.VALUE + "=\"").append(priority).append("\"/>\n");

        // One document and one serializer serve every body node of this request.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Transformer serializer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration, each serialized node can be placed inside CALL.
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (int i = 0; body != null && i < body.getLength(); i++) {
            Node node = body.item(i);
            // Whitespace-only text between the FUNCTION elements is dropped. Every other node,
            // comments included, is copied.
            if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0)
                continue;
            // A copy, since the body may be the input document's own nodes.
            Node copy = doc.importNode(node, true);
            // Encoding works on the copy, so the caller's body keeps its original text.
            if (encodeParams)
                encodeParams(copy, encoding);
            StringWriter writer = new StringWriter();
            serializer.transform(new DOMSource(copy), new StreamResult(writer));
            buf.append("\t\t").append(writer.toString()).append('\n');
        }
        buf.append("\t</" + CallUtils.CALL + ">\n");
        buf.append("</" + CallUtils.SAFE + ">\n");
        return buf.toString();
    }

    private static void encodeParams(Node node, String encoding) throws IOException {
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return;
        // A PARAM is not searched further. Its whole text content, including the text of any child
        // elements, becomes one base64 text, and the children are replaced by it.
        if (CallUtils.PARAM.equals(node.getNodeName())) {
            Element param = (Element) node;
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException.
            param.setTextContent(Base64Coder.encode(param.getTextContent().getBytes(encoding)));
            return;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            encodeParams(children.item(i), encoding);
    }

    private static String pad(int number, int length) {
        String text = String.valueOf(number);
        while (text.length() < length)
            text = "0" + text;
        return text;
    }

    /**
     * A failure to close is logged rather than thrown, so it never hides the exception thrown by
     * the try block.
     */
    private static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
    }
}
