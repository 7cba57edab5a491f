/*
 * Robolectric tests for the screens reached from registration options, settings and about, the
 * help list, and notifications built from received texts. Texts are delivered by building raw SMS
 * PDUs and calling SMSReceiver directly with an SMS_RECEIVED intent, the way the platform delivers
 * them. The notifications screen lists only texts from one sender, with split texts joined, and
 * empties its table once it stops.
 */
package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldadex.meldadex.activity.AboutUsFragmentActivity;
import com.meldadex.meldadex.activity.HelpFragmentActivity;
import com.meldadex.meldadex.activity.LoginActivity;
import com.meldadex.meldadex.activity.NotificationsActivity;
import com.meldadex.meldadex.activity.RegistrationFragmentActivity;
import com.meldadex.meldadex.activity.RegistrationOptionActivity;
import com.meldadex.meldadex.activity.SettingsFragmentActivity;
import com.meldadex.meldadex.activity.WebPageActivity;
import com.meldadex.meldadex.broadcast.SMSReceiver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Registration options, about and terms, help, notifications from texts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Clicks the view and returns the class name of the activity started next.
	 */
	private static String tapTo(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return TestSupport.nextActivity(activity);
	}

	@Test
	public void registrationOptionsOpenRegisterAndSignIn() {
		Activity options = Robolectric.buildActivity(RegistrationOptionActivity.class).setup().get();
		// The same options screen is used for both taps, so each button's target is checked on one
		// instance.
		assertEquals(RegistrationFragmentActivity.class.getName(), tapTo(options, R.id.register_button));
		assertEquals(LoginActivity.class.getName(), tapTo(options, R.id.sign_in_button));
	}

	@Test
	public void aboutFromSettingsAndRegisterOpensTheTerms() {
		Activity settings = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
		assertEquals(AboutUsFragmentActivity.class.getName(), tapTo(settings, R.id.about_gln));
		Activity register = Robolectric.buildActivity(RegistrationFragmentActivity.class).setup().get();
		assertEquals(AboutUsFragmentActivity.class.getName(), tapTo(register, R.id.read_terms_button));

		Activity about = Robolectric.buildActivity(AboutUsFragmentActivity.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().contains("3.39"));
		about.findViewById(R.id.terms_button).performClick();
		// The terms button's intent is used to build the web page screen, which must load the
		// terms URL into its web view.
		Intent terms = TestSupport.nextIntent(about);
		WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, terms).setup().get();
		assertEquals(MeldaDexPreferences.URL_TERMS_AND_CONDITIONS,
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void helpShowsFourSectionsWithImagesAndContactUsMails() {
		Activity help = Robolectric.buildActivity(HelpFragmentActivity.class).setup().get();
		ListView list = help.findViewById(android.R.id.list);
		// Eight items alternate heading and image; for i = 4 the heading starts with "3. ", and
		// each image bitmap is 240 pixels wide.
		assertEquals(8, list.getAdapter().getCount());
		for (int i = 0; i < 8; i += 2) {
			TextView section = (TextView) list.getAdapter().getView(i, null, list);
			assertTrue(section.getText().toString().startsWith((i / 2 + 1) + ". "));
			ImageView image = (ImageView) list.getAdapter().getView(i + 1, null, list);
			assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		}
		// Contact us sends an ACTION_SENDTO intent with a mailto URI.
		TestSupport.clickAction(help, "Contact us");
		Intent mail = TestSupport.nextIntent(help);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}

	/** A GSM SMS-DELIVER PDU from this number, its text in UCS-2 after the user-data header, if any. */
	private static byte[] pdu(String from, byte[] header, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The leading '+' is dropped; its meaning is carried by the number type byte instead.
		String digits = from.substring(1);
		pdu.write(0x00); // no SMSC
		pdu.write(header.length > 0 ? 0x44 : 0x04); // SMS-DELIVER, with a user-data header
		// The address length counts digits, not bytes.
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		// Digits are packed two to a byte with the first digit in the low half; an odd count, such
		// as the 11 digits of the test numbers, ends with 0xF in the high half, giving 6 bytes.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 }); // time stamp
		// UTF-16BE gives the two-byte big-endian form UCS-2 uses for these characters, so "Doors
		// open at 9" is 30 bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the user-data length counts bytes, the header included, and it is written as a
		// single byte.
		pdu.write(header.length + body.length);
		pdu.writeBytes(header);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	/** One broadcast holding the text's parts; more than one part are joined by a concatenation header. */
	private void text(String from, String... parts) {
		// Each part becomes its own PDU; a single part gets no header, and a split text's header
		// ends with the part count and the part's number, counted from 1.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			byte[] header = parts.length == 1 ? new byte[0]
					: new byte[] { 0x05, 0x00, 0x03, 0x2A, (byte) parts.length, (byte) (i + 1) };
			pdus[i] = pdu(from, header, parts[i]);
		}
		new SMSReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp"));
	}

	@Test
	public void textsFromTheSenderAreListedThenClearedWhenTheScreenStops() {
		// The second text comes from another number and must not be listed; the third arrives in
		// two parts.
		text("+15555550100", "Doors open at 9");
		text("+15555550199", "Not from the venue");
		text("+15555550100", "Guest list closes at 11, ", "bring photo ID");
		ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class).setup();
		ListView list = controller.get().getListView();
		// Two rows: the single text and the joined two-part text, each ending in a newline.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Doors open at 9\n", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("Guest list closes at 11, bring photo ID\n",
				((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		// Stopping the screen deletes the stored notifications, so the table is empty afterwards.
		controller.pause().stop();
		Uri notifications = Uri.withAppendedPath(MeldaDexPreferences.CONTENT_URI, "notification");
		try (Cursor cursor = app.getContentResolver().query(notifications, null, null, null, null)) {
			assertEquals(0, cursor.getCount());
		}
	}
}
