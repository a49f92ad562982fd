package com.lanlaria.solution.common.telnet.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.utils.Debug;

import org.junit.Test;

public class ParsersTest {

    @Test
    @SuppressWarnings("deprecation")
    public void detailsBecomeElementsNamedByTheirLabels() throws Exception {
        // Carriage returns are dropped so the expected text holds only "\n". A label with a
        // parenthesized part is named by that part, so "Uptime (up)" gives <up>. Other labels are
        // lowercased with spaces turned to dashes, and the command names the root.
        String xml = new DetailsParser((Debug) null).processResponse("show version",
                "Hardware: 1841\r\nSerial number: FTX1234\r\nUptime (up): 5 days\r\n").replace("\r", "");

        assertEquals("<show-version>\n <hardware>1841</hardware>\n <serial-number>FTX1234</serial-number>\n"
                + " <up>5 days</up>\n</show-version>", xml.trim());
    }

    @Test
    public void tableColumnsComeFromTheDashesUnderTheHeaders() throws Exception {
        // Column edges come from the dash runs, so the blank cell under Name gives an empty
        // <name>. Rows count from 0.
        String xml = new TableParser((Debug) null).processResponse("show interfaces status",
                "Port      Name     Status\n--------- -------- ----------\nGi0/1     uplink   connected\nGi0/2              notconnect\n").replace("\r", "");

        assertTrue(xml, xml.contains("<row index=\"0\">\n  <port>Gi0/1</port>\n  <name>uplink</name>\n  <status>connected</status>"));
        assertTrue(xml, xml.contains("<row index=\"1\">\n  <port>Gi0/2</port>\n  <name></name>\n  <status>notconnect</status>"));
    }

    @Test
    public void tableWithoutHeadersIsRefused() throws Exception {
        TableParser parser = new TableParser((Debug) null);
        // With no separator lines and no dashes in the input, no column headers are found.
        parser.setSeparatorLines(0);
        try {
            parser.processResponse("ports", "Gi0/1     up\n");
            fail("parsed a table without headers");
        } catch (TelnetParseException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("No column headers found for \"ports\""));
        }
    }
}
