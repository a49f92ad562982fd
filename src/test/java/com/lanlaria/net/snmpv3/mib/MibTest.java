package com.lanlaria.net.snmpv3.mib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanlaria.net.snmpv3.SnmpSafeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading the modules of a MIB_PATH and resolving names in them.
 */
public class MibTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void modulesFromAZipResolveNamesRowsAndEnumerations() throws Exception {
        File zip = folder.newFile("mibs.zip");
        // The entries keep the "mibs/" prefix that the class-path MIB_PATH uses.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"RFC1155-SMI.mib", "RFC1213-MIB.my"}) {
                out.putNextEntry(new ZipEntry("mibs/" + name));
                try (InputStream in = getClass().getResourceAsStream("/mibs/" + name)) {
                    in.transferTo(out);
                }
            }
        }
        // A null class loader with a zip path reads the modules from the zip file.
        Mib mib = Mib.getMib(zip.getPath(), null);

        Oid status = mib.getOid("ifAdminStatus.5");
        assertEquals("1.3.6.1.2.1.2.2.1.7.5", status.getNumber());
        // The instance element 5 has no name; only the column above it does.
        assertFalse(status.getLastElement().hasName());
        Oid column = status.getParent();
        // 2 is the INTEGER tag, and the column's enumeration maps 2 and 3 both ways.
        assertEquals(2, column.getSnmpType());
        assertEquals("down", column.getValueName(2));
        assertEquals(Integer.valueOf(3), column.getValueNumber("testing"));
        assertEquals("iso.org.dod.internet.mgmt.mib-2.interfaces.ifTable.ifEntry", column.getParent().getFullPath());
        assertTrue(column.getParent().isSequence());
        // ifEntry, the row, is the sequence; ifTable above it is not.
        assertFalse(column.getParent().getParent().isSequence());
        assertArrayEquals(new String[] {"ifIndex"}, column.getParent().getIndexNames());
        // 65 is the Counter32 tag, here of ifInOctets.
        assertEquals(65, mib.getOid(".1.3.6.1.2.1.2.2.1.10").getSnmpType());
        assertEquals("sysUpTime", mib.getOid("1.3.6.1.2.1.1.3").getLastElement().getName());
    }

    @Test
    public void unknownNamesAndMissingModules() throws Exception {
        Mib mib = Mib.getMib("mibs/RFC1155-SMI.mib;mibs/RFC1213-MIB.my", getClass().getClassLoader());
        assertEquals("1.3", mib.getOid("org").getNumber());
        try {
            mib.getOid("ifTabel");
            fail();
        } catch (SnmpSafeException ex) {
            // A misspelled name fails with UNKNOWN_OID_ROOT.
            assertEquals(SnmpSafeException.UNKNOWN_OID_ROOT, ex.getErrorCode());
        }

        // A missing module does not fail getMib; only name lookups fail.
        Mib missing = Mib.getMib("mibs/NO-SUCH-MIB.my", getClass().getClassLoader());
        try {
            missing.getOid("org");
            fail();
        } catch (SnmpSafeException ex) {
            assertEquals(SnmpSafeException.UNKNOWN_OID_ROOT, ex.getErrorCode());
        }
        // Numeric OIDs still resolve, with nine elements but no names or types.
        Oid numeric = missing.getOid("1.3.6.1.2.1.1.4.0");
        assertEquals(9, numeric.getLength());
        assertNull(numeric.getParent().getLastElement().getName());
        assertFalse(numeric.getParent().hasSnmpType());
    }
}
