package com.lanlaria.net.snmpv3;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The device of the SNMP tests: an snmp4j agent on 127.0.0.1 with the system group and an
 * interfaces table (ifIndex 1 and 5) of the tests' RFC1213-MIB. Communities "public" (read) and
 * "private" (write); V3 user {@link #USER} with SHA authentication.
 */
public class TestAgent extends BaseAgent {

    public static final String USER = "tester";
    public static final String PASSWORD = "tester-password";
    public static final String SYS_DESCR = "Test agent";

    private final int port;
    private DefaultMOTable<DefaultMOMutableRow2PC, MOColumn, DefaultMOMutableTableModel<DefaultMOMutableRow2PC>> ifTable;

    public TestAgent(File dir) throws IOException {
        // The boot-counter and config files go into the test's own temporary folder. The local
        // engine ID is built from "agent".
        super(new File(dir, "agent.bc"), new File(dir, "agent.cfg"),
                new CommandProcessor(new OctetString(MPv3.createLocalEngineID(new OctetString("agent")))));
        // Binding port 0 picks a free loopback port. The socket is closed at once so the agent's
        // UDP transport can bind that port.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // SYS_DESCR is set before init(); the V3 test reads it back as sysDescr.0.
        setSysDescr(new OctetString(SYS_DESCR));
        init();
        // Requests here carry the empty context name, which the server must know.
        getServer().addContext(new OctetString());
        finishInit();
        // run() starts listening, so the agent serves requests once the constructor returns.
        run();
    }

    public int getPort() {
        return port;
    }

    /**
     * A resource for this agent, with the MIBs of the tests' class path folder mibs/.
     */
    public Resource resource(String version) {
        Resource resource = new Resource("127.0.0.1", port);
        resource.setName("AGENT");
        resource.setResponseTimeOut(2000);
        resource.addParameter(new Parameter("SNMP_VERSION", "java.lang.String", version));
        // These communities match addViews: "public" maps to group readers, "private" to writers.
        resource.addParameter(new Parameter("CommunityRO", "java.lang.String", "public"));
        resource.addParameter(new Parameter("CommunityRW", "java.lang.String", "private"));
        // Semicolon-separated MIB files, loaded through the test class loader from the test class
        // path.
        resource.addParameter(new Parameter("MIB_PATH", "java.lang.String", "mibs/RFC1155-SMI.mib;mibs/RFC1213-MIB.my"));
        resource.addParameter(new Parameter("MIB_CLASS_LOADER", ClassLoader.class.getName(), TestAgent.class.getClassLoader()));
        return resource;
    }

    protected void initTransportMappings() throws IOException {
        transportMappings = new TransportMapping<?>[] {
            new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port))
        };
    }

    protected void registerManagedObjects() {
        // Sub-ids 1, 2, 6, 7 and 10 are ifIndex, ifDescr, ifPhysAddress, ifAdminStatus and
        // ifInOctets. Only column 7 is writable, which is what the set tests need.
        MOColumn<?>[] columns = {
            new MOColumn<Integer32>(1, SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY),
            new MOColumn<OctetString>(2, SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY),
            new MOColumn<OctetString>(6, SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY),
            new MOMutableColumn<Integer32>(7, SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE),
            new MOColumn<Counter32>(10, SMIConstants.SYNTAX_COUNTER32, MOAccessImpl.ACCESS_READ_ONLY)
        };
        // The rows sit under ifEntry with one integer index, so "...2.2.1.7.5" is ifAdminStatus of
        // interface 5. Two rows of five columns give the ten values of an ifTable walk.
        ifTable = new DefaultMOTable<DefaultMOMutableRow2PC, MOColumn, DefaultMOMutableTableModel<DefaultMOMutableRow2PC>>(
                new OID("1.3.6.1.2.1.2.2.1"),
                new MOTableIndex(new MOTableSubIndex[] { new MOTableSubIndex(SMIConstants.SYNTAX_INTEGER) }),
                columns, new DefaultMOMutableTableModel<DefaultMOMutableRow2PC>());
        // Indexes 1 and 5 leave a gap that the walk must step over.
        addInterface(1, "eth0", new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, 0x01}, 1200);
        addInterface(5, "eth5", new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, 0x05}, 5500);
        try {
            server.register(ifTable, null);
        } catch (Exception ex) {
            // A failed registration aborts the agent's construction.
            throw new IllegalStateException(ex);
        }
    }

    private void addInterface(int index, String name, byte[] mac, long inOctets) {
        // The values follow the column order. Admin status starts at 1, which the tests read as
        // "up".
        ifTable.getModel().addRow(new DefaultMOMutableRow2PC(new OID(new int[] {index}), new Variable[] {
            new Integer32(index), new OctetString(name), new OctetString(mac), new Integer32(1), new Counter32(inOctets)
        }));
    }

    protected void unregisterManagedObjects() {
        server.unregister(ifTable, null);
    }

    protected void addUsmUser(USM usm) {
        // SHA is registered before the user that refers to AuthSHA.ID. The null privacy settings
        // make V3 authenticate without encryption.
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
        usm.addUser(new OctetString(USER), usm.getLocalEngineID(),
                new UsmUser(new OctetString(USER), AuthSHA.ID, new OctetString(PASSWORD), null, null));
    }

    protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
    }

    protected void addViews(VacmMIB vacm) {
        OctetString full = new OctetString("full");
        // For v1 and v2c the security name is the community itself, matching the rows of
        // addCommunities. The V3 user joins writers.
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString("public"), new OctetString("readers"), StorageType.nonVolatile);
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString("public"), new OctetString("readers"), StorageType.nonVolatile);
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString("private"), new OctetString("writers"), StorageType.nonVolatile);
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString("private"), new OctetString("writers"), StorageType.nonVolatile);
        vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(USER), new OctetString("writers"), StorageType.nonVolatile);
        // NOAUTH_NOPRIV is the lowest level, so the authenticated V3 user matches too. Readers get
        // only the read view; writers also get the write view.
        vacm.addAccess(new OctetString("readers"), new OctetString(), SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
                MutableVACM.VACM_MATCH_EXACT, full, new OctetString(), new OctetString(), StorageType.nonVolatile);
        vacm.addAccess(new OctetString("writers"), new OctetString(), SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
                MutableVACM.VACM_MATCH_EXACT, full, full, new OctetString(), StorageType.nonVolatile);
        // The view "full" includes everything under 1.3, so both groups see the system group and
        // ifTable.
        vacm.addViewTreeFamily(full, new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
    }

    protected void addCommunities(SnmpCommunityMIB communityMIB) {
        for (String community : new String[] {"public", "private"}) {
            // Column order of snmpCommunityEntry. The security name equals the community, which
            // addViews groups.
            Variable[] row = {
                new OctetString(community),     // community
                new OctetString(community),     // security name
                getAgent().getContextEngineID(),
                new OctetString(),              // context
                new OctetString(),              // transport tag
                new Integer32(StorageType.nonVolatile),
                new Integer32(RowStatus.active)
            };
            communityMIB.getSnmpCommunityEntry().addRow(
                    communityMIB.getSnmpCommunityEntry().createRow(new OctetString(community).toSubIndex(true), row));
        }
    }
}
