/*
 * Backend stand-in: the app's REST server can't be had here, so this small server takes its place
 * on this machine. It serves the endpoints that MeldaDexPreferences names, in the XML that the
 * app's request classes write and its handlers read, and keeps its state in memory: users by email
 * (passwords checked from the Basic header, or the session cookie), a verification code per phone
 * number (written to this log in place of a text message), RSVPs per user and event, device and
 * social tokens. Cities and events come from data.xml beside this file.
 *
 * Run: java -cp target/classes backend.BackendStandIn [port] [data file]
 */
package backend;

import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.models.Redemption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {

	private static final String API = "/component/gs-rest/";
	private static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern(SystemUtils.SERVER_DATE_FORMAT);
	private static final DateTimeFormatter TICKET_DATE = DateTimeFormatter.ofPattern(Redemption.DATE_DESCRIPTION_FORMAT, Locale.US);
	private static final Pattern LEAF = Pattern.compile("<([\\w-]+)(?:\\s[^>]*)?>([^<]*)</\\1>|<([\\w-]+)(?:\\s[^>]*)?/>");

	/** What the server sends back of a user, in this order. */
	private static final String[] USER_FIELDS = { "user-id", "session-token", "first-name", "last-name", "email",
			"phone-number", "phone-number-validated", "dob", "gender", "location-id", "sms-ok", "email-ok",
			"autologon-enabled", "registration-completed", "fb-access-token", "fb-expiration" };
	/** What a profile update may change. */
	private static final String[] PROFILE_FIELDS = { "first-name", "last-name", "email", "phone-number", "dob",
			"gender", "location-id", "sms-ok", "email-ok", "autologon-enabled", "registration-completed", "password" };

	private final HttpServer server;
	private final List<Map<String, String>> locations = new ArrayList<>();
	private final List<Map<String, String>> events = new ArrayList<>();
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Map<String, String>> rsvps = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> deviceTokens = new HashMap<>();
	private final Random random = new Random();
	private int nextUserId = 1000;
	private int nextRsvpId = 1;

	private BackendStandIn(int port, String dataFile) throws IOException {
		String data = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		for (String block : blocks(data, "location")) {
			locations.add(fields(block));
		}
		for (String block : blocks(data, "event")) {
			events.add(fields(block));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		log("listening on http://127.0.0.1:" + port + "/");
	}

	public static BackendStandIn start(int port, String dataFile) throws IOException {
		return new BackendStandIn(port, dataFile);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18480, args.length > 1 ? args[1] : "stubs/backend/data.xml");
	}

	// What the server holds, as a copy.

	public synchronized Map<String, String> user(String email) {
		return users.containsKey(email) ? new LinkedHashMap<>(users.get(email)) : null;
	}

	public synchronized String verificationCode(String phoneNumber) {
		return codes.get(phoneNumber);
	}

	public synchronized Map<String, String> rsvp(String userId, String eventId) {
		Map<String, String> rsvp = rsvps.get(userId + "/" + eventId);
		return rsvp == null ? null : new LinkedHashMap<>(rsvp);
	}

	public synchronized Map<String, String> deviceToken(String userId) {
		return deviceTokens.get(userId);
	}

	private static class Reply {
		final int status;
		final String xml;

		Reply(int status, String xml) {
			this.status = status;
			this.xml = xml;
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> body = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] p = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[] { "" };
		Reply reply;
		try {
			switch (p[0]) {
			case "users":
				if (p[1].equals("xml")) {
					reply = register(body);
				} else if (p[1].equals("auth")) {
					reply = login(ex);
				} else if (p[1].equals("authfacebook")) {
					reply = facebookSignIn(body);
				} else if (p[1].equals("verify-phonenumber-code")) {
					reply = verifyPhoneNumber(ex, body);
				} else {
					reply = updateUser(ex, p[1], body);
				}
				break;
			case "locations":
				reply = locations();
				break;
			case "events":
				reply = events(ex, p[2]);
				break;
			case "rsvps":
				reply = rsvp(ex, body);
				break;
			case "redemption":
				reply = redeem(ex, p[2], p[3], p[4]);
				break;
			case "device_tokens":
				reply = keepDeviceToken(p[1], p[2], p[3]);
				break;
			case "tokenupdate":
				reply = keepSocialToken(ex, body);
				break;
			default:
				reply = error(404, "No such resource");
			}
		} catch (RuntimeException e) {
			reply = error(400, "Bad request: " + e);
		}
		log(ex.getRequestMethod() + " " + path + " -> " + reply.status);
		byte[] bytes = reply.xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(reply.status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Reply register(Map<String, String> body) {
		String email = body.getOrDefault("email", "");
		if (email.isEmpty() || body.getOrDefault("password", "").isEmpty()) {
			return error(400, "Email and password are required");
		}
		if (users.containsKey(email)) {
			return error(409, "An account already exists with this email");
		}
		Map<String, String> user = new LinkedHashMap<>();
		for (String field : PROFILE_FIELDS) {
			if (body.containsKey(field)) {
				user.put(field, body.get(field));
			}
		}
		user.put("user-id", String.valueOf(nextUserId++));
		user.put("session-token", UUID.randomUUID().toString());
		user.put("phone-number-validated", "0");
		user.put("fb-access-token", body.getOrDefault("fb-access-token", ""));
		user.put("fb-expiration", body.getOrDefault("fb-expiration", ""));
		users.put(email, user);
		issueVerificationCode(user.getOrDefault("phone-number", ""));
		return new Reply(201, userXml(user));
	}

	private Reply login(HttpExchange ex) {
		Map<String, String> user = basicUser(ex);
		if (user == null) {
			return error(401, "Your email or password is incorrect");
		}
		user.put("session-token", UUID.randomUUID().toString());
		return new Reply(200, userXml(user));
	}

	/** A token that a registration or a token update carried signs its user in; any other gets no session. */
	private Reply facebookSignIn(Map<String, String> body) {
		String token = body.getOrDefault("fb-access-token", "");
		for (Map<String, String> user : users.values()) {
			if (!token.isEmpty() && token.equals(user.get("fb-access-token"))) {
				user.put("session-token", UUID.randomUUID().toString());
				return new Reply(200, userXml(user));
			}
		}
		return new Reply(200, "<user><session-token></session-token></user>");
	}

	private Reply verifyPhoneNumber(HttpExchange ex, Map<String, String> body) {
		Map<String, String> user = sessionUser(ex);
		if (user == null) {
			return error(401, "Not signed in");
		}
		String phoneNumber = body.getOrDefault("phone-number", "");
		String code = codes.get(phoneNumber);
		if (code == null || !phoneNumber.equals(user.get("phone-number"))
				|| !code.equals(body.get("verification-code"))) {
			return new Reply(200, "<response><result>false</result><errors><error>Invalid verification code</error></errors></response>");
		}
		codes.remove(phoneNumber);
		user.put("phone-number-validated", "1");
		return new Reply(200, "<response><result>true</result><errors></errors></response>");
	}

	private Reply updateUser(HttpExchange ex, String userId, Map<String, String> body) {
		Map<String, String> user = sessionUser(ex);
		if (user == null || !user.get("user-id").equals(userId)) {
			return error(401, "Not signed in");
		}
		String oldEmail = user.get("email");
		String newEmail = body.getOrDefault("email", oldEmail);
		if (!newEmail.equals(oldEmail) && users.containsKey(newEmail)) {
			return error(409, "An account already exists with this email");
		}
		String oldPhoneNumber = user.get("phone-number");
		for (String field : PROFILE_FIELDS) {
			if (body.containsKey(field)) {
				user.put(field, body.get(field));
			}
		}
		users.remove(oldEmail);
		users.put(newEmail, user);
		if (!user.get("phone-number").equals(oldPhoneNumber)) {
			user.put("phone-number-validated", "0");
			issueVerificationCode(user.get("phone-number"));
		}
		return new Reply(200, userXml(user));
	}

	private Reply locations() {
		StringBuilder xml = new StringBuilder("<locations>");
		for (Map<String, String> location : locations) {
			xml.append(element("location", location, "id", "name", "region"));
		}
		return new Reply(200, xml.append("</locations>").toString());
	}

	private Reply events(HttpExchange ex, String locationId) {
		Map<String, String> user = sessionUser(ex);
		if (user == null) {
			return error(401, "Not signed in");
		}
		StringBuilder xml = new StringBuilder("<events>");
		for (Map<String, String> event : events) {
			if (!event.get("location-id").equals(locationId)) {
				continue;
			}
			Map<String, String> values = new LinkedHashMap<>(event);
			values.put("date", eventStart(event).format(SERVER_DATE));
			String guests = String.valueOf(guestsAttending(event.get("event-id")));
			values.put("rsvps-count", guests);
			values.put("true-rsvp-count", guests);
			Map<String, String> mine = rsvps.get(user.get("user-id") + "/" + event.get("event-id"));
			values.put("rsvp", mine == null ? "0" : mine.get("guest-count"));
			xml.append(element("event", values, "event-id", "venue-id", "location-id", "latitude", "longitude",
					"name", "description", "offer", "address", "date", "rsvp", "max-rsvp", "rsvps-count",
					"true-rsvp-count", "door-policy-text"));
		}
		return new Reply(200, xml.append("</events>").toString());
	}

	/** A user's RSVP replaces the user's earlier one; the guests may not pass the event's max-rsvp (0: no limit). */
	private Reply rsvp(HttpExchange ex, Map<String, String> body) {
		Map<String, String> user = sessionUser(ex);
		if (user == null) {
			return error(401, "Not signed in");
		}
		Map<String, String> event = event(body.get("event-id"));
		if (event == null) {
			return error(404, "No such event");
		}
		int guests = Integer.parseInt(body.get("guest-count").trim());
		if (guests < 1) {
			return error(400, "At least one guest");
		}
		String key = user.get("user-id") + "/" + event.get("event-id");
		int others = guestsAttending(event.get("event-id"))
				- (rsvps.containsKey(key) ? Integer.parseInt(rsvps.get(key).get("guest-count")) : 0);
		int max = Integer.parseInt(event.get("max-rsvp"));
		if (max > 0 && others + guests > max) {
			return error(417, "The guest list is full");
		}
		Map<String, String> rsvp = new LinkedHashMap<>();
		rsvp.put("rsvp-id", String.valueOf(nextRsvpId++));
		rsvp.put("event-id", event.get("event-id"));
		rsvp.put("user-id", user.get("user-id"));
		rsvp.put("guest-count", String.valueOf(guests));
		rsvp.put("created", ZonedDateTime.now().format(SERVER_DATE));
		rsvps.put(key, rsvp);
		return new Reply(201, element("rsvp", rsvp, "rsvp-id", "event-id", "user-id", "guest-count", "created"));
	}

	/** The ticket for the user's RSVP, built from the event, the user and the RSVP; where it was redeemed is kept. */
	private Reply redeem(HttpExchange ex, String eventId, String latitude, String longitude) {
		Map<String, String> user = sessionUser(ex);
		if (user == null) {
			return error(401, "Not signed in");
		}
		Map<String, String> rsvp = rsvps.get(user.get("user-id") + "/" + eventId);
		if (rsvp == null) {
			return error(404, "No RSVP for this event");
		}
		rsvp.put("redeemed-at", latitude + "," + longitude);
		Map<String, String> event = event(eventId);
		Map<String, String> location = location(event.get("location-id"));
		Map<String, String> ticket = new LinkedHashMap<>();
		ticket.put("event-id", eventId);
		ticket.put("date-description", eventStart(event).format(TICKET_DATE));
		ticket.put("event-name", event.get("description"));
		ticket.put("offer", event.get("offer"));
		ticket.put("pluses", rsvp.get("guest-count"));
		ticket.put("description", event.get("description"));
		ticket.put("region", location.get("region"));
		ticket.put("address", event.get("address"));
		ticket.put("name", location.get("name"));
		ticket.put("user-name", user.get("first-name") + " " + user.get("last-name"));
		ticket.put("general-text-1", "RSVP " + rsvp.get("rsvp-id"));
		ticket.put("general-text-2", event.get("door-policy-text"));
		ticket.put("venue-name", event.get("name"));
		return new Reply(200, element("Redemption", ticket, ticket.keySet().toArray(new String[0])));
	}

	private Reply keepDeviceToken(String userId, String token, String type) {
		Map<String, String> deviceToken = new LinkedHashMap<>();
		deviceToken.put("user-id", userId);
		deviceToken.put("token", token);
		deviceToken.put("type", type);
		deviceTokens.put(userId, deviceToken);
		return new Reply(200, element("device-token", deviceToken, "user-id", "token", "type"));
	}

	/** Keeps a Facebook token (type 0) for the signed-in user, who can then sign in with it. */
	private Reply keepSocialToken(HttpExchange ex, Map<String, String> body) {
		Map<String, String> user = sessionUser(ex);
		if (user == null) {
			return error(401, "Not signed in");
		}
		if (!"0".equals(body.get("type"))) {
			return error(400, "Unsupported token type");
		}
		user.put("fb-access-token", body.getOrDefault("token", ""));
		user.put("fb-expiration", body.getOrDefault("expiration", ""));
		return new Reply(200, "<social-token><token>" + escape(user.get("fb-access-token")) + "</token></social-token>");
	}

	private void issueVerificationCode(String phoneNumber) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(phoneNumber, code);
		log("text message to " + phoneNumber + ": your verification code is " + code);
	}

	private int guestsAttending(String eventId) {
		int guests = 0;
		for (Map<String, String> rsvp : rsvps.values()) {
			if (rsvp.get("event-id").equals(eventId)) {
				guests += Integer.parseInt(rsvp.get("guest-count"));
			}
		}
		return guests;
	}

	private Map<String, String> event(String eventId) {
		for (Map<String, String> event : events) {
			if (event.get("event-id").equals(eventId)) {
				return event;
			}
		}
		return null;
	}

	private Map<String, String> location(String locationId) {
		for (Map<String, String> location : locations) {
			if (location.get("id").equals(locationId)) {
				return location;
			}
		}
		return null;
	}

	private static ZonedDateTime eventStart(Map<String, String> event) {
		return LocalDate.now().plusDays(Integer.parseInt(event.get("day")))
				.atTime(LocalTime.parse(event.get("time"))).atZone(ZoneId.systemDefault());
	}

	/** The user whose password the Basic header carries, or null. */
	private Map<String, String> basicUser(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		Map<String, String> user = colon < 0 ? null : users.get(credentials.substring(0, colon));
		return user != null && user.get("password").equals(credentials.substring(colon + 1)) ? user : null;
	}

	/** The user of the session cookie (glnauth), else of the Basic header, or null. */
	private Map<String, String> sessionUser(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String cookie : header.split(";")) {
				String token = cookie.trim().startsWith("glnauth=") ? cookie.trim().substring(8) : "";
				for (Map<String, String> user : users.values()) {
					if (!token.isEmpty() && token.equals(user.get("session-token"))) {
						return user;
					}
				}
			}
		}
		return basicUser(ex);
	}

	private static String userXml(Map<String, String> user) {
		List<String> present = new ArrayList<>();
		for (String field : USER_FIELDS) {
			if (user.containsKey(field)) {
				present.add(field);
			}
		}
		return element("user", user, present.toArray(new String[0]));
	}

	private static Reply error(int status, String message) {
		return new Reply(status, "<errors><error>" + escape(message) + "</error></errors>");
	}

	private static String element(String name, Map<String, String> values, String... fields) {
		StringBuilder xml = new StringBuilder("<").append(name).append(">");
		for (String field : fields) {
			xml.append("<").append(field).append(">").append(escape(values.getOrDefault(field, "")))
					.append("</").append(field).append(">");
		}
		return xml.append("</").append(name).append(">").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The leaf elements of a flat XML document, by name. */
	private static Map<String, String> fields(String xml) {
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher m = LEAF.matcher(xml);
		while (m.find()) {
			if (m.group(1) != null) {
				fields.put(m.group(1), m.group(2).trim().replace("&lt;", "<").replace("&gt;", ">")
						.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
			} else {
				fields.put(m.group(3), "");
			}
		}
		return fields;
	}

	private static List<String> blocks(String xml, String name) {
		List<String> blocks = new ArrayList<>();
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			blocks.add(m.group(1));
		}
		return blocks;
	}

	private static void log(String line) {
		System.out.println("[backend] " + line);
	}
}
