package com.lanlaria.solution.common.testing.asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanlaria.solution.common.xml.XmlParseException;

import org.junit.Test;

/**
 * The check behind ViewXMLTree's "Validate Upload XML".
 */
public class UploadValidatorTest {

    @Test
    public void validUploadPassesAndTheFirstProblemIsReported() throws Exception {
        // A valid upload returns without throwing.
        new UploadValidator().validateUpload("<upload><device><object><class>Router</class><name>r1</name></object></device></upload>");
        try {
            // The stray element after <device> is refused, and the exception carries its node so
            // the caller can point at it.
            new UploadValidator().validateUpload("<upload><device><object><class>Router</class><name>r1</name></object></device><bogus/></upload>");
            fail();
        } catch (XmlParseException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Unrecognized child node"));
            assertEquals("bogus", ex.getNode().getElementName());
        }
    }
}
