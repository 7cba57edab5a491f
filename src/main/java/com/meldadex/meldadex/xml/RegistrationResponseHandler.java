/*
 * Parses a registration reply with SAX and writes the user's fields into the app's shared
 * preferences. startDocument opens one editor, startElement clears the text buffer, characters
 * fills it, and endElement stores the buffered text under a key chosen by the element's local
 * name. Nothing is saved until the user element closes and commit runs, so a reply without a user
 * element writes nothing.
 */
package com.meldadex.meldadex.xml;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;

import java.text.ParseException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Handle the registration XML sent back by the server.
 * The user values are stored in the shared preferences and committed when the user element ends.
 */
public class RegistrationResponseHandler implements ContentHandler {

	/**
	 * Created in startDocument and shared by every endElement call; it is null before then, so the
	 * document must start before any element ends.
	 */
	private SharedPreferences.Editor editor;
	private Context mContext;
	/**
	 * Text of the element being read. It is cleared at each element start and appended in pieces,
	 * because SAX may split one text node across several characters calls.
	 */
	private StringBuffer dataBuffer;
	
	public RegistrationResponseHandler(Context ctx) {
		mContext = ctx;
		dataBuffer = new StringBuffer();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		dataBuffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("first-name")) {
			editor.putString("first-name", dataBuffer.toString());
		} else if (localName.equals("last-name")) {
			editor.putString("last-name", dataBuffer.toString());
		} else if (localName.equals("email")) {
			editor.putString("email", dataBuffer.toString());
		} else if (localName.equals("dob")) {
			try {
				// A date the server format can't parse ends the parse with a generic SAXException,
				// so no later value is stored and the editor is never committed.
				editor.putLong("dob", SystemUtils.decodeServerDate(dataBuffer.toString()));
			} catch (ParseException e) {
				throw new SAXException("An error has occured. Please try again.");
			}
		} else if (localName.equalsIgnoreCase("autologon-enabled")) {
			editor.putBoolean("autologon-enabled", dataBuffer.toString().equalsIgnoreCase("1"));
		} else if (localName.equalsIgnoreCase("email-ok")) {
			editor.putBoolean("email-ok", dataBuffer.toString().equalsIgnoreCase("1"));
		} else if (localName.equalsIgnoreCase("sms-ok")) {
			editor.putBoolean("sms-ok", dataBuffer.toString().equalsIgnoreCase("1"));
		} else if (localName.equalsIgnoreCase("registration-completed")) {
			editor.putBoolean("registration-completed", dataBuffer.toString().equalsIgnoreCase("1"));
		} else if (localName.equals("location-id")) {
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
			// exception is not turned into a SAXException.
			editor.putInt("location-id", Integer.parseInt(dataBuffer.toString()));
		} else if (localName.equals("gender")) {
			editor.putInt("gender", Integer.parseInt(dataBuffer.toString()));
		} else if (localName.equals("fb-access-token")) {
			editor.putString("fb-access-token", dataBuffer.toString());
		} else if (localName.equals("fb-expiration")) {
			editor.putString("fb-expiration", dataBuffer.toString());
		} else if (localName.equals("phone-number")) {
			editor.putString("phone-number", dataBuffer.toString());
		} else if (localName.equalsIgnoreCase("phone-number-validated")) {
			editor.putBoolean("phone-number-validated", dataBuffer.toString().equalsIgnoreCase("1"));
		} else if (localName.equals("session-token")) {
			editor.putString("session-token", dataBuffer.toString());
		} else if (localName.equals("user")) {
			editor.commit();
		} else if (dataBuffer.length() > 0) {
			editor.putString(localName, dataBuffer.toString());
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
		editor = MeldaDexPreferences.getSharedPreferences(mContext).edit();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		dataBuffer.setLength(0);
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// nothing to do
	}

}
