package com.lanlaria.solution.common.xml;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes an upload's SAX events on to a serializer, leaving out the text between elements that is
 * only white space, so that the upload is written without layout.
 */
public class UploadTidyFilter extends XMLFilterImpl {

    private StringBuilder text = new StringBuilder();

    public UploadTidyFilter(SerializationHandler handler) {
        setContentHandler(handler);
    }

    public void characters(char[] ch, int start, int length) {
        // Text can arrive in several chunks; gathering them lets the white-space test see the
        // whole run between two tags.
        text.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Flushed before every tag, so kept text stays in its place between the elements.
        flushText();
        super.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        flushText();
        super.endElement(uri, localName, qName);
    }

    public void endDocument() throws SAXException {
        flushText();
        super.endDocument();
    }

    /**
     * Passes on the text gathered since the last element, unless it is all white space.
     */
    private void flushText() throws SAXException {
        if (text.toString().trim().length() > 0)
            super.characters(text.toString().toCharArray(), 0, text.length());
        // Cleared even when the text is dropped, so white space never joins the next run.
        text.setLength(0);
    }
}
