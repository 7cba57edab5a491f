package com.meldadex.meldadex.xml;

import android.content.Context;

import com.meldadex.meldadex.xml.ConstantXmlTags.PhoneNumberVerificationXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's answer to a verification code:
 * <response><result>true</result><errors></errors></response>. Tags are matched by qName, since
 * the request's parser is not namespace aware.
 */
public class PhoneNumberVerificationCodeResponseHandler extends DefaultHandler {

	private Context mContext;
	private StringBuffer dataBuffer = new StringBuffer();
	private String result = "";
	private String errors = "";

	public PhoneNumberVerificationCodeResponseHandler(Context context) {
		mContext = context;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		dataBuffer.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		dataBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals(PhoneNumberVerificationXmlTags.RESULT)) {
			result = dataBuffer.toString().trim();
		} else if (qName.equals(PhoneNumberVerificationXmlTags.ERRORS)) {
			errors = dataBuffer.toString().trim();
		}
	}

	/**
	 * True when the server accepted the code and reported no errors.
	 */
	public boolean getSuccess() {
		return result.equalsIgnoreCase("true") && errors.length() == 0;
	}

	public String getResult() {
		return result;
	}
}
