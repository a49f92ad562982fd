package com.lanlaria.net.snmpv3;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.net.snmpv3.mib.Mib;
import com.lanlaria.net.snmpv3.mib.Oid;
import com.lanlaria.solution.common.DebugFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.AuthenticationProtocol;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP session with the agent of a resource (its TARGET and port, 161 if none), over snmp4j:
 * GET, walk (GETBULK of MAX_REPETITIONS values a request, GETNEXT for V1) and SET. The resource
 * parameters: SNMP_VERSION (V1, V2C or V3; V2C if none), CommunityRO (and CommunityRW for SET, if
 * given), for V3 USERNAME with AUTH_PROTOCOL (MD5 or SHA; none or NONE for no authentication) and
 * AUTH_PASSWORD, MAX_REPETITIONS (10 if none), and MIB_PATH with MIB_CLASS_LOADER for the MIBs
 * that names resolve in. The response timeout (milliseconds, 5000 if none) and retries are the
 * resource's.
 */
public class Snmp {

    private static final int DEFAULT_PORT = 161;
    private static final int DEFAULT_MAX_REPETITIONS = 10;
    private static final long DEFAULT_TIMEOUT = 5000;

    private final Resource resource;
    private final Debug db;
    private final Mib mib;
    private final int version;
    private final UdpAddress address;
    private org.snmp4j.Snmp session;

    /**
     * Loads the resource's MIBs (once per MIB_PATH) and opens a UDP session for the agent.
     *
     * @throws SnmpSafeException if a setting can't be used or the session can't be opened
     */
    public Snmp(Resource resource, int debugLevel) throws SnmpSafeException {
        this.resource = resource;
        this.db = getDebug(Snmp.class, debugLevel);

        // Trimmed and upper-cased, so " v3" is accepted as V3.
        String versionName = stringParameter("SNMP_VERSION", "V2C").toUpperCase();
        if ("V1".equals(versionName)) {
            version = SnmpConstants.version1;
        } else if ("V2C".equals(versionName)) {
            version = SnmpConstants.version2c;
        } else if ("V3".equals(versionName)) {
            version = SnmpConstants.version3;
        } else {
            throw new SnmpSafeException(SnmpSafeException.BAD_VALUE, "Invalid SNMP_VERSION \"" + versionName + "\" - use V1, V2C or V3");
        }

        // A MIB_CLASS_LOADER that is not a ClassLoader is ignored, and modules are then read only
        // from files.
        Object classLoader = parameter("MIB_CLASS_LOADER");
        mib = Mib.getMib((String) parameter("MIB_PATH"), classLoader instanceof ClassLoader ? (ClassLoader) classLoader : null);

        try {
            int port = resource.getServerPort() > 0 ? resource.getServerPort() : DEFAULT_PORT;
            // Resolves the host name now; an UnknownHostException is an IOException and is
            // reported as REQUEST_FAILED.
            address = new UdpAddress(InetAddress.getByName(resource.getResourceName()), port);
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            // MPv3 needs the USM with the configured user, so it is only added for V3.
            if (version == SnmpConstants.version3) {
                dispatcher.addMessageProcessingModel(new MPv3(createUsm()));
            }
            DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
            session = new org.snmp4j.Snmp(dispatcher, transport);
            // The transport must listen before the first send, or responses are never received.
            transport.listen();
        } catch (IOException ex) {
            throw new SnmpSafeException(SnmpSafeException.REQUEST_FAILED, "SNMP session for " + resource.getResourceName() + " could not be opened: " + ex, ex);
        }
        db.out("SNMP " + versionName + " session for " + address + " opened", 4);
    }

    private USM createUsm() throws SnmpSafeException {
        String user = stringParameter("USERNAME", "");
        if (user.length() == 0) {
            throw new SnmpSafeException(SnmpSafeException.BAD_VALUE, "SNMP V3 needs the USERNAME resource parameter");
        }
        // Stays null for no authentication; an empty AUTH_PROTOCOL counts as NONE.
        AuthenticationProtocol authProtocol = null;
        String protocolName = stringParameter("AUTH_PROTOCOL", "NONE").toUpperCase();
        if ("MD5".equals(protocolName)) {
            authProtocol = new AuthMD5();
        } else if ("SHA".equals(protocolName)) {
            authProtocol = new AuthSHA();
        } else if (!"NONE".equals(protocolName) && protocolName.length() > 0) {
            throw new SnmpSafeException(SnmpSafeException.BAD_VALUE, "Invalid AUTH_PROTOCOL \"" + protocolName + "\" - use MD5, SHA or NONE");
        }
        OctetString password = null;
        if (authProtocol != null) {
            // snmp4j no longer registers MD5 and SHA by default
            SecurityProtocols.getInstance().addAuthenticationProtocol(authProtocol);
            // The password is only set with an authentication protocol; no privacy protocol is
            // ever set, so the highest level is AUTH_NOPRIV.
            password = new OctetString(stringParameter("AUTH_PASSWORD", ""));
        }
        USM usm = new USM(SecurityProtocols.getInstance(),
                new OctetString(MPv3.createLocalEngineID(new OctetString(Long.toHexString(System.nanoTime())))), 0);
        usm.addUser(new UsmUser(new OctetString(user), authProtocol == null ? null : authProtocol.getID(), password, null, null));
        return usm;
    }

    public static Debug getDebug(Class<?> c, int debugLevel) {
        return DebugFactory.getDebug(null, c, debugLevel);
    }

    public Resource getResource() {
        return resource;
    }

    public Mib getMib() {
        return mib;
    }

    /**
     * Reads one value with GET.
     *
     * @param oid the OID by number, or as name.instance, e.g. "sysName.0"
     */
    public SnmpVariable getVariable(String oid) throws SnmpSafeException {
        PDU request = createPdu(PDU.GET);
        request.add(new VariableBinding(new OID(mib.getOid(oid).getNumber())));
        // With V1 a missing object comes back as a noSuchName error status and fails in checked as
        // REQUEST_FAILED. With V2C and V3 it comes back as an exception value, which the next
        // check reports as NO_SUCH_OBJECT.
        VariableBinding binding = checked(send(request, "get of " + oid, false), "get of " + oid).get(0);
        if (binding.getVariable().isException()) {
            throw new SnmpSafeException(SnmpSafeException.NO_SUCH_OBJECT, "SNMP get of " + oid + " from " + address + ": " + binding.getVariable());
        }
        db.out("get " + binding, 5);
        return new SnmpVariable(binding, mib);
    }

    /**
     * Reads every value under an OID, in order: GETBULK requests of MAX_REPETITIONS values (read
     * from the resource on each walk), or GETNEXT requests for V1.
     */
    public List<SnmpVariable> walk(String oid) throws SnmpSafeException {
        OID root = new OID(mib.getOid(oid).getNumber());
        // Read on every walk, so a changed MAX_REPETITIONS applies without a new session.
        int maxRepetitions = intParameter("MAX_REPETITIONS", DEFAULT_MAX_REPETITIONS);
        List<SnmpVariable> result = new ArrayList<SnmpVariable>();
        OID next = root;
        for (;;) {
            PDU request = createPdu(version == SnmpConstants.version1 ? PDU.GETNEXT : PDU.GETBULK);
            if (request.getType() == PDU.GETBULK) {
                // Zero or a negative value falls back to 10.
                request.setMaxRepetitions(maxRepetitions > 0 ? maxRepetitions : DEFAULT_MAX_REPETITIONS);
            }
            request.add(new VariableBinding(next));
            PDU response = send(request, "walk of " + oid, false);
            // A V1 agent answers a GETNEXT past its last object with noSuchName, so this ends the
            // walk instead of failing.
            if (version == SnmpConstants.version1 && response.getErrorStatus() == PDU.noSuchName) {
                break; // V1 agents answer a GETNEXT past their last object so
            }
            checked(response, "walk of " + oid);
            // An empty response ends the walk.
            boolean more = response.size() > 0;
            for (int i = 0; more && i < response.size(); i++) {
                VariableBinding binding = response.get(i);
                // The walk stops at the first binding that is an exception value (such as
                // endOfMibView), is the root itself, lies outside the root's subtree, or does not
                // increase past the previous OID. The last case keeps an agent that repeats OIDs
                // from looping forever. The bindings after it in the same response are dropped.
                if (binding.getVariable().isException() || binding.getOid().size() <= root.size()
                        || !binding.getOid().startsWith(root) || binding.getOid().compareTo(next) <= 0) {
                    more = false;
                } else {
                    result.add(new SnmpVariable(binding, mib));
                    // The next request starts after the last value kept. For example, walking
                    // 1.3.6.1.2.1.2.2.1.2 with three interfaces keeps .1, .2 and .3 and stops at
                    // 1.3.6.1.2.1.2.2.1.3.1.
                    next = binding.getOid();
                }
            }
            if (!more) {
                break;
            }
        }
        db.out("walk of " + oid + ": " + result.size() + " values", 4);
        return result;
    }

    /**
     * Sets a value, with the type that the MIB gives the object (INTEGER for a number, STRING for
     * text where the MIB has none).
     *
     * @return the value that the agent returns
     */
    public Object set(String oid, Object value) throws SnmpSafeException {
        return set(oid, value, -1);
    }

    /**
     * Sets a value of a type given by its BER tag (see {@link SnmpVariable}; -1 for the type in
     * the MIB). An INTEGER may be given by its enumeration name.
     *
     * @return the value that the agent returns
     */
    public Object set(String oid, Object value, int type) throws SnmpSafeException {
        Oid object = mib.getOid(oid);
        Oid typed = object;
        // An instance such as ifAdminStatus.5 has no type itself, so the nearest ancestor that has
        // one gives the type and the enumeration.
        while (typed != null && !typed.hasSnmpType()) {
            typed = typed.getParent();
        }
        if (type < 0) {
            // Without a type in the MIB, a Number is sent as INTEGER (2) and anything else as
            // STRING (4).
            type = typed != null ? typed.getSnmpType() : (value instanceof Number ? 2 : 4);
        }
        PDU request = createPdu(PDU.SET);
        request.add(new VariableBinding(new OID(object.getNumber()), toVariable(oid, value, type, typed)));
        VariableBinding binding = checked(send(request, "set of " + oid, true), "set of " + oid).get(0);
        db.out("set " + binding, 5);
        return new SnmpVariable(binding, mib).getData();
    }

    private Variable toVariable(String oid, Object value, int type, Oid typed) throws SnmpSafeException {
        // Numbers, OIDs and addresses are parsed from the trimmed text, while STRING keeps the
        // value untrimmed; a null value becomes "".
        String text = value == null ? "" : value.toString().trim();
        try {
            switch (type) {
                case 2:
                    if (value instanceof Number) {
                        // intValue() keeps only the low 32 bits of a larger number.
                        return new Integer32(((Number) value).intValue());
                    }
                    // An enumeration name, such as "down", is looked up in the MIB before the text
                    // is parsed as a number.
                    Integer named = typed == null ? null : typed.getValueNumber(text);
                    return new Integer32(named != null ? named.intValue() : Integer.parseInt(text));
                case 4:
                    // ISO-8859-1 maps each character to one byte; characters above 255 are
                    // replaced with '?'.
                    return new OctetString((value == null ? "" : value.toString()).getBytes(StandardCharsets.ISO_8859_1));
                case 5:
                    return new Null();
                case 6:
                    // The value may itself be an OID name such as "sysUpTime", which is resolved
                    // through the MIB.
                    return new OID(mib.getOid(text).getNumber());
                case 64:
                    return new IpAddress(text);
                case 65:
                    return new Counter32(Long.parseLong(text));
                case 66:
                    return new Gauge32(Long.parseLong(text));
                case 67:
                    return new TimeTicks(Long.parseLong(text));
                case 68:
                    return new Opaque(text.getBytes(StandardCharsets.ISO_8859_1));
                case 70:
                    return new Counter64(Long.parseLong(text));
                case 71:
                    return new UnsignedInteger32(Long.parseLong(text));
                default:
                    throw new SnmpSafeException(SnmpSafeException.BAD_VALUE, "SNMP type " + type + " not supported for set of " + oid);
            }
        } catch (IllegalArgumentException ex) {
            throw new SnmpSafeException(SnmpSafeException.BAD_VALUE, "Invalid value \"" + value + "\" of type " + type + " for set of " + oid, ex);
        }
    }

    public void close() throws SnmpSafeException {
        if (session != null) {
            try {
                session.close();
            } catch (IOException ex) {
                throw new SnmpSafeException(SnmpSafeException.REQUEST_FAILED, "SNMP session for " + address + " not closed: " + ex, ex);
            } finally {
                // Cleared even when close fails, so later requests get IllegalStateException
                // rather than using the old session.
                session = null;
            }
        }
    }

    private PDU createPdu(int type) {
        // V3 messages need a ScopedPDU.
        PDU pdu = version == SnmpConstants.version3 ? new ScopedPDU() : new PDU();
        pdu.setType(type);
        return pdu;
    }

    private Target<UdpAddress> createTarget(boolean write) {
        Target<UdpAddress> target;
        if (version == SnmpConstants.version3) {
            UserTarget<UdpAddress> userTarget = new UserTarget<UdpAddress>();
            // The security name must match the user that createUsm added to the USM.
            userTarget.setSecurityName(new OctetString(stringParameter("USERNAME", "")));
            String protocol = stringParameter("AUTH_PROTOCOL", "NONE");
            // Derived the same way as in createUsm: NONE or an empty value means no
            // authentication.
            userTarget.setSecurityLevel("NONE".equalsIgnoreCase(protocol) || protocol.length() == 0
                    ? SecurityLevel.NOAUTH_NOPRIV : SecurityLevel.AUTH_NOPRIV);
            target = userTarget;
        } else {
            // The target is built for each request, so changed community settings apply at once;
            // CommunityRO defaults to "public" and is also used for SET when there is no
            // CommunityRW.
            String community = stringParameter("CommunityRO", "public");
            if (write) {
                community = stringParameter("CommunityRW", community);
            }
            target = new CommunityTarget<UdpAddress>(address, new OctetString(community));
        }
        // A UserTarget has no address until this point.
        target.setAddress(address);
        target.setVersion(version);
        // Zero or less means the 5000 ms default; negative retries become 0.
        target.setTimeout(resource.getResponseTimeOut() > 0 ? resource.getResponseTimeOut() : DEFAULT_TIMEOUT);
        target.setRetries(Math.max(0, resource.getNumberOfRetries()));
        return target;
    }

    /**
     * Sends a request and returns the response, whatever its error status.
     *
     * @throws SnmpSafeException on a timeout (nested "Timed out") or a transport error
     */
    private PDU send(PDU request, String what, boolean write) throws SnmpSafeException {
        if (session == null) {
            throw new IllegalStateException("SNMP session closed");
        }
        db.out("SNMP " + what + " to " + address, 5);
        ResponseEvent<UdpAddress> event;
        try {
            event = session.send(request, createTarget(write));
        } catch (IOException ex) {
            throw new SnmpSafeException(SnmpSafeException.REQUEST_FAILED, "SNMP " + what + " to " + address + " failed: " + ex, ex);
        }
        // snmp4j gives a null response on a timeout and sets an error only when the request itself
        // failed.
        if (event == null || event.getResponse() == null) {
            if (event != null && event.getError() != null) {
                throw new SnmpSafeException(SnmpSafeException.REQUEST_FAILED, "SNMP " + what + " to " + address + " failed: " + event.getError(), event.getError());
            }
            // The nested SocketTimeoutException carries the "Timed out" message that callers look
            // for.
            throw new SnmpSafeException(SnmpSafeException.TIMED_OUT, "SNMP " + what + " to " + address + " timed out", new SocketTimeoutException("Timed out"));
        }
        return event.getResponse();
    }

    /**
     * @return the response if the agent reports no error
     */
    private PDU checked(PDU response, String what) throws SnmpSafeException {
        // A V3 agent answers with a REPORT when it refuses the request's security, for example an
        // unknown user or a wrong password.
        if (response.getType() == PDU.REPORT) {
            throw new SnmpSafeException(SnmpSafeException.REQUEST_FAILED, "SNMP " + what + " to " + address + " refused: report "
                    + (response.size() > 0 ? response.get(0).toString() : ""));
        }
        if (response.getErrorStatus() == PDU.tooBig) {
            throw new SnmpSafeException(SnmpSafeException.REQUEST_FAILED, "SNMP " + what + " to " + address + " failed: tooBig",
                    new IOException("Incorrect packet: the reply is too big for one message"));
        }
        if (response.getErrorStatus() != PDU.noError) {
            throw new SnmpSafeException(SnmpSafeException.REQUEST_FAILED, "SNMP " + what + " to " + address + " failed: "
                    + response.getErrorStatusText() + " (error index " + response.getErrorIndex() + ")");
        }
        return response;
    }

    private Object parameter(String name) {
        for (Parameter parameter : resource.getParameters()) {
            if (name.equals(parameter.getName())) {
                return parameter.getData();
            }
        }
        return null;
    }

    private String stringParameter(String name, String defaultValue) {
        Object value = parameter(name);
        return value == null ? defaultValue : value.toString().trim();
    }

    private int intParameter(String name, int defaultValue) {
        Object value = parameter(name);
        if (value instanceof Number) {
            // A Number is used as is, and a fractional one is truncated.
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ex) {
            // Unparsable text falls back to the default, just like a missing parameter.
            return defaultValue;
        }
    }
}
