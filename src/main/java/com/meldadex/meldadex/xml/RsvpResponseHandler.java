/*
 * Parses an RSVP reply with SAX and hands each rsvp record to the application for storing.
 * startElement clears the text buffer and, on each rsvp element, starts a fresh set of values,
 * while characters fills the buffer. endElement copies the known child fields into the current set
 * and, when rsvp closes, passes that set to addToRsvpTable.
 */
package com.meldadex.meldadex.xml;

import android.content.ContentValues;
import android.content.Context;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.SystemUtils;

import java.text.ParseException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Takes the RSVP response from the server and adds each rsvp to the RSVP table
 *
 */

public class RsvpResponseHandler implements ContentHandler {

	/**
	 * Values for the rsvp being read. It is null until the first rsvp element starts, so field
	 * elements are expected inside an rsvp.
	 */
	private ContentValues values;
	private Context mContext;
	/**
	 * Cleared at each element start and appended in pieces, since one text node may arrive over
	 * several characters calls.
	 */
	private StringBuffer dataBuffer;
	private MeldaDexApplication app;

	public RsvpResponseHandler(Context ctx) {
		mContext = ctx;
		dataBuffer = new StringBuffer();
		// The application context must be a MeldaDexApplication, or construction fails with
		// ClassCastException.
		app = (MeldaDexApplication) ctx.getApplicationContext();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		dataBuffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The id fields are stored as raw strings, with no number parsing here.
		if (localName.equals("rsvp-id")) {
			values.put("rsvp-id", dataBuffer.toString());
		} else if (localName.equals("event-id")) {
			values.put("event-id", dataBuffer.toString());
		} else if (localName.equals("user-id")) {
			values.put("user-id", dataBuffer.toString());
		} else if (localName.equals("created")) {
			try {
				// A value the server date format can't parse aborts the parse with a generic
				// SAXException; rsvps closed before it have already gone to addToRsvpTable.
				values.put("created", SystemUtils.decodeServerDate(dataBuffer.toString()));
			} catch (ParseException e) {
				throw new SAXException("An error has occurred. Please try again.");
			}
		} else if (localName.equals("deleted")) {
			try {
				values.put("deleted", SystemUtils.decodeServerDate(dataBuffer.toString()));
			} catch (ParseException e) {
				throw new SAXException("An error has occurred. Please try again.");
			}
		} else if (localName.equals("rsvp")) {
			// startElement makes a new set for the next rsvp, so the handler never changes this
			// one again after passing it on.
			app.addToRsvpTable(values);
		}
	}
	

	@Override
	public void endDocument() throws SAXException {	
		// nothing to do
	}
	
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		// nothing to do
	}
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// nothing to do
	}
	
	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		// nothing to do
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {
		// nothing to do
	}
	
	@Override
	public void skippedEntity(String name) throws SAXException {
		// nothing to do
	}
	
	@Override
	public void startDocument() throws SAXException {
		// nothing to do
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		dataBuffer.setLength(0);
		// A fresh set per rsvp stops fields of one record leaking into the next, so a field
		// missing from a record is absent rather than carried over.
		if(localName.equals("rsvp")) {
			values = new ContentValues();
		}
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// nothing to do
	}

}
