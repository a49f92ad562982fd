package com.lanlaria.net.snmpv3.mib;

import java.util.Arrays;
import java.util.List;

import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiVariable;

/**
 * An object identifier and what the MIB says of it: the name of its last arc, whether it is a table
 * row (a SEQUENCE) with INDEX columns, and the SNMP type and named values of an OBJECT-TYPE.
 * Types are the BER tags: INTEGER 2, STRING 4, OID 6, IPADDRESS 64, COUNTER 65, GAUGE 66,
 * TIMETICKS 67, OPAQUE 68, COUNTER64 70, UNSIGNED32 71.
 */
public class Oid {

    /**
     * The OID this object describes; each step below reads it, never changes it.
     */
    private final Mib mib;
    private final int[] arcs;
    private final SmiOidValue value;

    Oid(Mib mib, int[] arcs) {
        this.mib = mib;
        this.arcs = arcs;
        // Looked up once. Every use below tests it with instanceof, so null or any other kind of
        // value answers as no row, no type and no named values.
        this.value = mib.findValue(arcs);
    }

    /**
     * The last arc of an OID: its number and, where the MIB defines one, its name.
     */
    public static class Element {

        private final String name;
        private final int number;

        Element(String name, int number) {
            this.name = name;
            this.number = number;
        }

        public boolean hasName() {
            return name != null;
        }

        public String getName() {
            return name;
        }

        public int getNumber() {
            return number;
        }
    }

    public int getLength() {
        return arcs.length;
    }

    /**
     * @return the OID one arc shorter, or null for an OID of one arc
     */
    public Oid getParent() {
        // A copy, so parent and child never share one array.
        return arcs.length <= 1 ? null : new Oid(mib, Arrays.copyOf(arcs, arcs.length - 1));
    }

    /**
     * @return the dotted numbers, e.g. "1.3.6.1.2.1.2.2.1.7.5"
     */
    public String getNumber() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < arcs.length; i++) {
            if (i > 0) {
                buf.append('.');
            }
            // Arcs are kept as int. The mask prints them unsigned, so an arc stored as -1 prints
            // as 4294967295.
            buf.append(arcs[i] & 0xffffffffL);
        }
        return buf.toString();
    }

    public Element getLastElement() {
        // Needs at least one arc. An empty array throws ArrayIndexOutOfBoundsException.
        return new Element(mib.findName(arcs), arcs[arcs.length - 1]);
    }

    /**
     * @return the names of the arcs, numbers where there is none, e.g. "iso.org.dod.internet"
     */
    public String getFullPath() {
        StringBuilder buf = new StringBuilder();
        // Walks from the last arc back to the first, inserting at the front. Each step builds a
        // new Oid, with its own MIB lookup.
        for (Oid oid = this; oid != null; oid = oid.getParent()) {
            Element element = oid.getLastElement();
            buf.insert(0, element.hasName() ? element.getName() : String.valueOf(element.getNumber()));
            // Only the first arc goes without a leading dot. With no name for arc 3, "1.3.6" gives
            // "iso.3.dod".
            if (oid.getLength() > 1) {
                buf.insert(0, '.');
            }
        }
        return buf.toString();
    }

    /**
     * @return true for a table row (an entry whose syntax is a SEQUENCE)
     */
    public boolean isSequence() {
        return value instanceof SmiRow;
    }

    /**
     * @return the names of the INDEX columns of a table row, else null
     */
    public String[] getIndexNames() {
        if (!(value instanceof SmiRow)) {
            return null;
        }
        SmiRow row = (SmiRow) value;
        // An AUGMENTS row has no INDEX of its own; it shares the indexes of the row it augments.
        if (row.getAugments() != null) {
            row = row.getAugments();
        }
        List<SmiIndex> indexes = row.getIndexes();
        String[] names = new String[indexes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = indexes.get(i).getColumn().getId();
        }
        return names;
    }

    public boolean hasSnmpType() {
        return getSnmpType() >= 0;
    }

    /**
     * @return the BER tag of the object's syntax, or -1 if this is no scalar or column
     */
    public int getSnmpType() {
        // Only an OBJECT-TYPE variable has a primitive type; anything else gives -1.
        SmiPrimitiveType type = value instanceof SmiVariable ? ((SmiVariable) value).getPrimitiveType() : null;
        if (type == null) {
            return -1;
        }
        switch (type) {
            // On the wire an enumeration is an INTEGER and BITS an OCTET STRING.
            case ENUM:
            case INTEGER:
            case INTEGER_32:
                return 2;
            case OCTET_STRING:
            case BITS:
                return 4;
            case OBJECT_IDENTIFIER:
                return 6;
            case IP_ADDRESS:
                return 64;
            case COUNTER_32:
                return 65;
            case GAUGE_32:
                return 66;
            case TIME_TICKS:
                return 67;
            case OPAQUE:
                return 68;
            case COUNTER_64:
                return 70;
            case UNSIGNED_32:
                return 71;
            default:
                return -1;
        }
    }

    /**
     * @return true if the object's syntax names its values (an INTEGER enumeration or BITS)
     */
    public boolean hasNamedValues() {
        return namedValues() != null;
    }

    /**
     * @return the name of an enumeration value, or of a bit of BITS; the number if it has none
     */
    public String getValueName(int number) {
        List<SmiNamedNumber> named = namedValues();
        if (named != null) {
            for (SmiNamedNumber namedNumber : named) {
                // Compares as int; the first value with that number wins.
                if (namedNumber.getValue().intValue() == number) {
                    return namedNumber.getId();
                }
            }
        }
        return String.valueOf(number);
    }

    /**
     * @return the number of a named value, or null if the object has no value of that name
     */
    public Integer getValueNumber(String name) {
        List<SmiNamedNumber> named = namedValues();
        if (named != null) {
            for (SmiNamedNumber namedNumber : named) {
                // Exact, case-sensitive match on the name.
                if (namedNumber.getId().equals(name)) {
                    return Integer.valueOf(namedNumber.getValue().intValue());
                }
            }
        }
        return null;
    }

    private List<SmiNamedNumber> namedValues() {
        if (!(value instanceof SmiVariable)) {
            return null;
        }
        SmiVariable variable = (SmiVariable) value;
        // The enumeration comes first; BITS names are used only when there is none.
        List<SmiNamedNumber> named = variable.getEnumValues();
        if (named == null) {
            named = variable.getBitFields();
        }
        // An empty list counts as none, so hasNamedValues is false for it.
        return named == null || named.isEmpty() ? null : named;
    }

    public String toString() {
        return getNumber();
    }
}
