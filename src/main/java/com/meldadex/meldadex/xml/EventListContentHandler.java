/*
 * Parses an event list feed with SAX and turns each event element into a ContentValues row handed
 * to a CustomDownloadListener. One shared buffer collects element text and is cleared whenever any
 * element starts, so at each end tag it holds the text of the innermost element just closed.
 * endElement maps known tag names to column keys, decodes the date and records image URLs with the
 * application. On the closing event tag it passes the finished row on. All other callbacks are
 * empty.
 */
package com.meldadex.meldadex.xml;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.adapters.CustomDownloadListener;
import com.meldadex.meldadex.xml.ConstantXmlTags.EventXmlTags;

import java.text.ParseException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class EventListContentHandler implements ContentHandler {

    private StringBuffer dataBuffer;
    private Context mContext;
    private MeldaDexApplication app;
    
    /**
     * The row being filled. It is null until the first event starts and is replaced with a new
     * object at each event, so the listener can keep the one it was given.
     */
    private ContentValues values;
    private ContentResolver contentResolver;
    private CustomDownloadListener eventDownloadListener;

    public EventListContentHandler(Context context, CustomDownloadListener eventDownloadListener) {
        mContext = context;
        dataBuffer = new StringBuffer();
        contentResolver = mContext.getContentResolver();
        this.eventDownloadListener = eventDownloadListener;
        // The cast requires the application context to be a MeldaDexApplication; it is used to
        // register event image URLs.
        app = (MeldaDexApplication) mContext.getApplicationContext();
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
        // Clearing at every start tag drops any parent text that comes before a child, which does
        // no harm because only leaf elements are stored.
        dataBuffer.setLength(0);
        // Field elements must appear inside an event, since the row they fill is only created
        // here.
        if (localName.equals(EventXmlTags.EVENT)) {
            values = new ContentValues();
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {        
        // Every value is stored as a String, even numeric ones such as eventId and latitude, and
        // empty elements store an empty string. Matching uses the local name alone, so any nested
        // element named name, for example, writes to the title column.
        if (localName.equals(EventXmlTags.EVENT_ID)) {
            values.put("eventId", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.VENUE_ID)) {
            values.put("venueId", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.LOCATION_ID)) {
            values.put("locationId", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.LATITUDE)) {
            values.put("latitude", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.LONGITUDE)) {
            values.put("longitude", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.NAME)) {
            values.put("title", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.DESCRIPTION)) {
            values.put("description", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.OFFER)) {
            values.put("OFFER", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.ADDRESS)) {
            values.put("address", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.DATE)) {
            try {
                // decodeServerDate converts the server's date text; a ParseException is rethrown
                // as SAXException, which stops the whole parse instead of skipping the event.
                values.put("date", SystemUtils.decodeServerDate(dataBuffer.toString()));
            } catch (ParseException e) {
                throw new SAXException("An error has accoured. Please try again.");
            }
        } else if (localName.equals(EventXmlTags.DETAILS_URL)) {
            values.put("details", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.IMAGE_URL)) {
            values.put("imageUrl", dataBuffer.toString());
            // Reads eventId back as an integer, so the stored string 42 becomes 42. This relies on
            // event-id coming before image-url within the same event; otherwise getAsInteger
            // returns null.
            app.addImageUrl(values.getAsInteger("eventId"), dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.FLYER_URL)) {
            values.put("flyerUrl", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.RSVP)) {
          values.put("rsvpType", dataBuffer.toString());  
        } else if (localName.equals(EventXmlTags.MAX_GUESTS)) {
            values.put("max_guests", dataBuffer.toString());
        }else if (localName.equals(EventXmlTags.FRIENDS_GOING)) {
            values.put("friends_going", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.EL_IMAGE_URL)) {
            values.put("elimageUrl", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.DOOR_POLICY)) {
            values.put("doorPolicyText", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.RSVPS_TOTAL)) {
            values.put("rsvpsCount", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.MAX_RSVP)) {
            values.put("maxRsvp", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.TRUE_RSVP_COUNT)) {
            values.put("trueRsvpCount", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.POP_UP_MESSAGE)) {
            values.put("pop_up_message", dataBuffer.toString());
        } else if (localName.equals(EventXmlTags.EVENT)) {
            // The listener is called once per event, synchronously within the parse.
            eventDownloadListener.contentDownloaded(values);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so they are appended rather than
        // assigned.
        dataBuffer.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { }

    @Override
    public void processingInstruction(String target, String data) throws SAXException { }

    @Override
    public void skippedEntity(String name) throws SAXException { }

}
