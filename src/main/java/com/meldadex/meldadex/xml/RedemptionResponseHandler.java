/*
 * Parses a redemption response with SAX, filling a Redemption object field by field and caching it
 * in the application's shared instance when its root element closes. Each start tag clears the
 * text buffer. Each end tag copies the buffered text into the matching field through an exact,
 * case-sensitive switch on the local name. Unknown tags fall through the switch and are ignored.
 */
package com.meldadex.meldadex.xml;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.models.Redemption;
import com.meldadex.meldadex.xml.ConstantXmlTags.RedemptionXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class RedemptionResponseHandler implements ContentHandler {

    private StringBuffer dataBuffer;
    /**
     * Created when a Redemption start tag is seen, so child elements must appear inside one.
     */
    private Redemption redemption;
    
    public RedemptionResponseHandler() {
        dataBuffer = new StringBuffer();    
    }

    @Override
    public void setDocumentLocator(Locator locator) { }

    @Override
    public void startDocument() throws SAXException { }

    @Override
    public void endDocument() throws SAXException { }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException { }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException { }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        dataBuffer.setLength(0);
        
        // A new object per root element, so a document with several redemptions caches each one
        // under its own event id.
        if (localName.equals(RedemptionXmlTags.KEY_ROOT_TAG_REDEMPTION)) {
            redemption = new Redemption();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        switch(localName) {
        case RedemptionXmlTags.KEY_ROOT_TAG_REDEMPTION:
            // Keyed by the string form of the event id, so event-id must have been read before the
            // root closes.
            MeldaDexApplication.sharedInstance.cacheRedemption(redemption.getEventId().toString(), redemption);
            break;
        case RedemptionXmlTags.EVENT_ID:
            // Parsed to an int; non-numeric or empty text throws NumberFormatException, which is
            // not a SAXException and propagates out of the parse.
            redemption.eventId = Integer.parseInt(dataBuffer.toString());
            break;
        case RedemptionXmlTags.DATE_DESCRIPTOR:
            redemption.dateDescription = dataBuffer.toString();
            break;
        case RedemptionXmlTags.EVENT_NAME:
            redemption.eventName = dataBuffer.toString();
            break;
        case RedemptionXmlTags.OFFER:
            redemption.offer = dataBuffer.toString();
            break;
        case RedemptionXmlTags.NUM_GUESTS:
            // The guest count is kept as text, unlike eventId.
            redemption.pluses = dataBuffer.toString();
            break;
        case RedemptionXmlTags.DESCRIPTION:
            redemption.description = dataBuffer.toString();
            break;
        case RedemptionXmlTags.REGION:
            redemption.region = dataBuffer.toString();
            break;
        case RedemptionXmlTags.ADDRESS:
            redemption.address = dataBuffer.toString();
            break;
        case RedemptionXmlTags.NAME:
            redemption.name = dataBuffer.toString();
            break;
        case RedemptionXmlTags.GENERAL_TEXT_1:
            redemption.generalText1 = dataBuffer.toString();
            break;
        case RedemptionXmlTags.GENERAL_TEXT_2:
            redemption.generalText2 = dataBuffer.toString();
            break;
        case RedemptionXmlTags.IMAGE_URL:
            redemption.imageURL = dataBuffer.toString();
            break;
        case RedemptionXmlTags.USER_NAME:
            redemption.userName = dataBuffer.toString();
            break;
        case RedemptionXmlTags.VENUE_NAME:
            redemption.venueName = dataBuffer.toString();
            break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Appends because the parser may split one element's text across several calls.
        dataBuffer.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { }

    @Override
    public void processingInstruction(String target, String data) throws SAXException { }

    @Override
    public void skippedEntity(String name) throws SAXException { }

}
