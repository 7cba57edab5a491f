package com.meldadex.meldadex.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A ticket for one event, as the server's <Redemption> describes it. Stored as JSON by
 * RedemptionDataSource.
 */
public class Redemption {
	/**
	 * The form of dateDescription, with English names, e.g. "Friday March 06, 2026".
	 */
	public static final String DATE_DESCRIPTION_FORMAT = "EEEE MMMM dd, yyyy";

	public Integer eventId;
	public String dateDescription;
	public String eventName;
	public String offer;
	public String pluses;
	public String description;
	public String region;
	public String address;
	public String name;
	public String generalText1;
	public String generalText2;
	public String imageURL;
	public String userName;
	public String venueName;

	public Integer getEventId() {
		return eventId;
	}

	public String getDateDescription() {
		return dateDescription;
	}

	public String getEventName() {
		return eventName;
	}

	public String getOffer() {
		return offer;
	}

	public String getPluses() {
		return pluses;
	}

	public String getDescription() {
		return description;
	}

	public String getRegion() {
		return region;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public String getGeneralText1() {
		return generalText1;
	}

	public String getGeneralText2() {
		return generalText2;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getUserName() {
		return userName;
	}

	public String getVenueName() {
		return venueName;
	}

	/**
	 * A ticket is valid from before its event until the end of the event's day. A date that does
	 * not parse as DATE_DESCRIPTION_FORMAT is not valid.
	 */
	public boolean isValidTicket() {
		try {
			Date eventDay = new SimpleDateFormat(DATE_DESCRIPTION_FORMAT, Locale.US).parse(dateDescription);
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			return !eventDay.before(today.getTime());
		} catch (Exception e) {
			return false;
		}
	}
}
