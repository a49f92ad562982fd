package com.lanlaria.net.snmpv3;

import com.lanlaria.net.snmpv3.mib.Mib;
import com.lanlaria.net.snmpv3.mib.Oid;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One value read from an agent: its OID, its type (the BER tag: INTEGER 2, STRING 4, NULL 5, OID 6,
 * IPADDRESS 64, COUNTER 65, GAUGE 66, TIMETICKS 67, OPAQUE 68, COUNTER64 70) and its data, with
 * the enumeration name that the MIB gives an INTEGER value.
 */
public class SnmpVariable {

    private final String oid;
    private final Variable variable;
    private final Mib mib;

    SnmpVariable(VariableBinding binding, Mib mib) {
        // Kept as dotted numbers; getAsName resolves this text back through the MIB.
        this.oid = binding.getOid().toDottedString();
        this.variable = binding.getVariable();
        this.mib = mib;
    }

    public String getOID() {
        return oid;
    }

    public int getType() {
        // The BER tag, matching the type numbers used by Snmp.set.
        return variable.getSyntax();
    }

    /**
     * @return the value as text: octets one to one as characters, numbers in decimal, OIDs and
     *  IP addresses dotted
     */
    public String getAsString() {
        if (variable instanceof OctetString) {
            // ISO-8859-1 maps each byte to one character, so binary octets survive the round trip,
            // just as set encodes them.
            return new String(((OctetString) variable).getValue(), StandardCharsets.ISO_8859_1);
        } else if (variable instanceof AssignableFromLong) {
            return String.valueOf(variable.toLong());
        } else if (variable instanceof OID) {
            return ((OID) variable).toDottedString();
        } else if (variable instanceof Null) {
            return "";
        }
        return variable.toString();
    }

    /**
     * @return the name of an INTEGER value of an enumeration, else {@link #getAsString()}
     */
    public String getAsName() {
        if (variable instanceof Integer32 && mib != null) {
            try {
                // An instance OID has no type of its own; the search walks up to the first
                // ancestor that has a type and stops there, with or without an enumeration.
                for (Oid object = mib.getOid(oid); object != null; object = object.getParent()) {
                    if (object.hasSnmpType()) {
                        if (object.hasNamedValues()) {
                            return object.getValueName(variable.toInt());
                        }
                        break;
                    }
                }
            } catch (SnmpSafeException ex) {
                // a numeric OID always resolves
            }
        }
        return getAsString();
    }

    /**
     * @return the value as Integer (INTEGER), Long (counters, gauges, time ticks), String (octets,
     *  OIDs, IP addresses), or null (NULL)
     */
    public Object getData() {
        // Checked before AssignableFromLong so that an INTEGER is returned as an Integer.
        if (variable instanceof Integer32) {
            return Integer.valueOf(variable.toInt());
        } else if (variable instanceof AssignableFromLong) {
            return Long.valueOf(variable.toLong());
        } else if (variable instanceof Null) {
            return null;
        }
        return getAsString();
    }

    public String toString() {
        return oid + " = " + getAsString();
    }
}
