package com.meldadex.meldadex;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: URL tokens, the registration id, and the date formats shown and sent.
 */
public class SystemUtils {

	/**
	 * The one datetime format the server reads and writes.
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	/**
	 * Fills {user_id} from the "user-id" preference; "-1" when none is stored.
	 */
	public static String replaceTokens(String url, Context context) {
		SharedPreferences preferences = MeldaDexPreferences.getSharedPreferences(context);
		return url.replace("{user_id}", preferences.getString("user-id", "-1"));
	}

	public static String replaceTokensForDeviceTokenUpdate(String url, String token, int type) {
		return url.replace("{token}", token).replace("{type}", String.valueOf(type));
	}

	/**
	 * Keeps the registration id with the app version it was issued for.
	 */
	public static void storeRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = MeldaDexPreferences.getSharedPreferences(context).edit();
		editor.putString(MeldaDexPreferences.PROPERTY_REG_ID, regId);
		editor.putInt(MeldaDexPreferences.PROPERTY_APP_VERSION, MeldaDexPreferences.getAppVersion(context));
		editor.commit();
	}

	public static void setFormattedDate(Calendar calendar, TextView textView) {
		textView.setText(new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(calendar.getTime()));
	}

	/**
	 * "NEW YORK city" gives "New York City".
	 */
	public static String toTitleCase(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		boolean startOfWord = true;
		for (char c : text.toCharArray()) {
			sb.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
			startOfWord = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	public static String encodeServerDate(long millis) {
		return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(new Date(millis));
	}

	public static long decodeServerDate(String text) throws ParseException {
		return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(text.trim()).getTime();
	}
}
