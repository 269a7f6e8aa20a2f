/*
 * Stand-in for the telephony server's XSI interface (the Xtended Services Interface, "XSI-Actions", that
 * XsiRequestManager and com.belrito.xsicore talk to), which can't be had here. A small working XSI server on
 * 127.0.0.1 over http and https (a self-signed certificate made at start) that keeps its users' data: each user
 * (password, basic or digest) has XML documents per resource path, seeded from a data file (xsiserver/data.xml).
 * GET returns a document's current state, PUT changes it, POST adds to it, DELETE removes from it; a path below a
 * document names a part of it (".../Location/<number>" an entry of its locations list, found by one of its values).
 * More than a store: versions and sign-in (tokens, logout), directory search with paging, dial and call-back
 * creating a call and its call log entries, meet-me and collaboration rooms created, voice messages marked.
 *
 * Run: java -cp target/classes -Dxsi.server.port=8080 -Dxsi.server.https.port=8443 xsiserver.XsiServer
 * Settings (system properties): xsi.server.port, xsi.server.https.port (0 = any free port),
 * xsi.server.data (the seed file; default stubs/java/xsiserver/data.xml).
 */
package xsiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Sends every request over http and https to one handler. Provider lists under
 * "/authService/providers/" are answered before any sign-in check. For other paths, the handler
 * splits the path (after "/v2.0/" where present), looks up the user it names and authenticates the
 * caller by basic or digest against the stored password, or by a bearer token the server issued
 * earlier. Holding a lock on the server, serve gives CallControl the first chance, then the fixed
 * actions, and otherwise uses find for a generic GET, PUT, POST or DELETE: find takes the nearest
 * stored document above the path and walks down by child name, plural list name or an entry's
 * value. Users, tokens, nonces and one id counter, shared with CallControl, last as long as the
 * server.
 */
public class XsiServer {

	private static final String REALM = "BroadWorks";
	private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	/** A user's data: password, how it is challenged, its documents by path below "v2.0/user/<id>/". */
	static class User {
		String id;
		String password;
		boolean digest;
		final Map<String, Element> docs = new LinkedHashMap<>();
		final List<Element> idps = new ArrayList<>();
	}

	/** What a path names: a document, a part of it, or (entry) one entry of one of its lists. */
	private static class Target {
		Element element;
		boolean entry;
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	/** Documents outside any user, by path below "v2.0/" (versions, call center profiles, ...). */
	private final Map<String, Element> system = new LinkedHashMap<>();
	private final Map<String, User> tokens = new ConcurrentHashMap<>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final AtomicInteger ids = new AtomicInteger();
	private final CallControl callControl = new CallControl(users, ids);
	private final SecureRandom random = new SecureRandom();
	private int pageSize;
	private String routingPrefix;
	private HttpServer http;
	private HttpsServer https;

	public static void main(String[] args) throws Exception {
		XsiServer server = new XsiServer(Integer.getInteger("xsi.server.port", 8080),
				Integer.getInteger("xsi.server.https.port", 8443),
				new File(System.getProperty("xsi.server.data", "stubs/java/xsiserver/data.xml")));
		System.out.println("XSI server on http://127.0.0.1:" + server.getHttpPort()
				+ (server.https == null ? "" : " and https://127.0.0.1:" + server.getHttpsPort()));
	}

	/**
	 * Starts serving at once.
	 *
	 * @param httpsPort -1 for no https
	 */
	public XsiServer(int httpPort, int httpsPort, File data) throws Exception {
		load(data);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.start();
		if (httpsPort >= 0) {
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
			https.createContext("/", this::handle);
			https.start();
		}
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https == null ? -1 : https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
	}

	private void load(File data) throws Exception {
		Element root = parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		pageSize = Integer.parseInt(root.getAttribute("pageSize"));
		routingPrefix = root.getAttribute("routingPrefix");
		for (Element child : children(root)) {
			if (child.getTagName().equals("doc")) {
				system.put(child.getAttribute("path"), copy(children(child).get(0)));
				continue;
			}
			User user = new User();
			user.id = child.getAttribute("id");
			user.password = child.getAttribute("password");
			user.digest = child.getAttribute("auth").equals("digest");
			for (Element doc : children(child)) {
				if (doc.getTagName().equals("idp")) {
					user.idps.add(doc);
				} else {
					user.docs.put(doc.getAttribute("path"), copy(children(doc).get(0)));
				}
			}
			users.put(user.id, user);
		}
	}

	/** A key pair and certificate for 127.0.0.1, made by the JDK's keytool. */
	private static SSLContext selfSigned() throws Exception {
		File store = File.createTempFile("xsiserver", ".p12");
		store.delete();
		char[] pass = "xsiserver".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "xsi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "xsiserver", "-keypass", "xsiserver").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		store.delete();
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	// ---- requests

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int v2 = path.indexOf("/v2.0/");
			if (path.startsWith("/authService/providers/")) {
				providers(exchange, decode(path.substring("/authService/providers/".length())));
				return;
			}
			List<String> segments = new ArrayList<>();
			for (String segment : path.substring(v2 < 0 ? 1 : v2 + 6).split("/")) {
				segments.add(decode(segment));
			}
			User named = segments.size() > 1 && segments.get(0).equals("user") ? users.get(segments.get(1)) : null;
			User caller = authenticate(exchange, named);
			if (caller == null) {
				String digest = "Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce() + "\"";
				exchange.getResponseHeaders().add("WWW-Authenticate",
						named != null && named.digest ? digest : "Basic realm=\"" + REALM + "\"");
				exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"" + REALM + "\"");
				exchange.getResponseHeaders().add("WWW-Authenticate", "BroadWorksSSO realm=\"" + REALM + "\"");
				send(exchange, 401, null);
				return;
			}
			if (path.equals("/j_logout")) {
				send(exchange, 200, null);
				return;
			}
			if (path.equals("/authService/token")) {
				send(exchange, 200, "{\"token\":{\"bearer\":\"" + token(caller) + "\"}}");
				return;
			}
			if (v2 < 0) {
				error(exchange, 404, "no such resource " + path);
				return;
			}
			if (segments.get(0).equals("user")) {
				if (named != caller) {
					error(exchange, 403, "not allowed for " + caller.id);
					return;
				}
				segments = segments.subList(2, segments.size());
			}
			String method = exchange.getRequestMethod();
			Element request = body.isEmpty() ? null : parse(body);
			synchronized (this) {
				serve(exchange, method, named == null ? system : named.docs, named, String.join("/", segments),
						query, request);
			}
		} catch (Exception e) {
			error(exchange, 400, String.valueOf(e.getMessage()));
		}
	}

	private void serve(HttpExchange exchange, String method, Map<String, Element> docs, User user, String path,
			Map<String, String> query, Element request) throws Exception {
		String last = path.substring(path.lastIndexOf('/') + 1);
		if (user != null && callControl.serve(exchange, method, user, path, query, request)) {
			return;
		}
		if (user != null && method.equals("POST")) {
			if (path.equals("profile/loginToken")) {
				send(exchange, 200, "<LoginToken><token>" + token(user) + "</token></LoginToken>");
				return;
			}
			if (path.equals("profile/Device/Token")) {
				if (find(docs, "profile/Device/" + query.get("deviceName")) == null) {
					error(exchange, 404, "no device " + query.get("deviceName"));
					return;
				}
				send(exchange, 200, "<DeviceToken><token>" + token(user) + "</token></DeviceToken>");
				return;
			}
			if (path.equals("calls/new")) {
				dial(exchange, user, query);
				return;
			}
			if (path.equals("calls/Imrn")) {
				send(exchange, 200, "<CallSession><imrn>" + routingPrefix + String.format(Locale.ROOT, "%04d",
						ids.incrementAndGet()) + "</imrn></CallSession>");
				return;
			}
			if (path.equals("services/collaborate/room")) {
				String id = "room" + ids.incrementAndGet();
				docs.put(path + "/" + id, request);
				String host = exchange.getRequestHeaders().getFirst("Host");
				String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://";
				exchange.getResponseHeaders().add("Location", scheme + host
						+ exchange.getRequestURI().getRawPath() + "/" + id);
				send(exchange, 201, null);
				return;
			}
			if (path.startsWith("services/MeetMeConferencing/") && docs.containsKey(path)) {
				createConference(exchange, docs, path, request);
				return;
			}
		}
		if (user != null && method.equals("PUT")) {
			if (path.equals("profile/Password")) {
				if (!user.password.equals(text(request, "oldPassword"))) {
					error(exchange, 400, "wrong old password");
					return;
				}
				user.password = text(request, "newPassword");
				send(exchange, 200, null);
				return;
			}
			if (path.startsWith("VoiceMessagingMessages") && last.matches("Mark(All)?As(Un)?[Rr]ead")) {
				Target target = find(docs, path.substring(0, path.length() - last.length() - 1));
				if (target == null) {
					error(exchange, 404, "no such message");
					return;
				}
				for (Element message : target.entry ? List.of(target.element) : entries(target.element)) {
					set(message, "read", String.valueOf(!last.contains("Unread")));
				}
				send(exchange, 200, null);
				return;
			}
			if (path.equals("VoiceMessagingMessages/Refresh")) {
				send(exchange, 200, null);
				return;
			}
		}
		if (user != null && method.equals("GET") && path.equals("VoiceMessagingMessages/Summary")) {
			int unread = 0;
			List<Element> messages = entries(docs.get("VoiceMessagingMessages"));
			for (Element message : messages) {
				unread += "false".equals(text(message, "read")) ? 1 : 0;
			}
			send(exchange, 200, "<VoiceMessageSummary><summary><newMessages>" + unread + "</newMessages><oldMessages>"
					+ (messages.size() - unread) + "</oldMessages></summary></VoiceMessageSummary>");
			return;
		}
		Target target = find(docs, path);
		if (target == null) {
			error(exchange, 404, "no such resource " + path);
			return;
		}
		switch (method) {
		case "GET":
			if (path.startsWith("directories/") && !path.startsWith("directories/CallLogs")
					&& !path.startsWith("directories/EnhancedCallLogs")) {
				send(exchange, 200, xml(search(target.element, query)));
			} else {
				send(exchange, 200, xml(target.element));
			}
			return;
		case "PUT":
			if (request == null) {
				error(exchange, 400, "no document");
				return;
			}
			merge(target.element, request);
			if (path.startsWith("services/MeetMeConferencing/") && child(request, "startTime") != null) {
				// a room given a start time is active
				set(target.element, "active", "true");
			}
			send(exchange, 200, null);
			return;
		case "POST":
			if (request == null || target.entry) {
				error(exchange, 400, "nothing to add there");
				return;
			}
			List<Element> siblings = children(target.element);
			Node added = target.element.getOwnerDocument().importNode(request, true);
			// a new entry takes the name of the list's entries; an empty list's is its own name in the singular
			String list = target.element.getTagName();
			if (!siblings.isEmpty()) {
				added = added.getOwnerDocument().renameNode(added, null, siblings.get(0).getTagName());
			} else if (list.endsWith("s") && target.element != target.element.getOwnerDocument().getDocumentElement()) {
				added = added.getOwnerDocument().renameNode(added, null, list.endsWith("ies")
						? list.substring(0, list.length() - 3) + "y" : list.substring(0, list.length() - 1));
			}
			target.element.appendChild(added);
			send(exchange, 201, null);
			return;
		case "DELETE":
			boolean document = target.element == target.element.getOwnerDocument().getDocumentElement();
			if (target.entry) {
				target.element.getParentNode().removeChild(target.element);
			} else {
				// a document loses its lists' entries, a list its entries
				for (Element part : children(target.element)) {
					for (Element entry : document ? children(part) : List.of(part)) {
						entry.getParentNode().removeChild(entry);
					}
				}
			}
			send(exchange, 200, null);
			return;
		default:
			error(exchange, 405, method + " not allowed");
		}
	}

	/**
	 * Each part of the changes replaces the part of that name; a part named like the target itself (a
	 * mobile identity put to its own URL) is merged into it.
	 */
	private static void merge(Element target, Element changes) {
		for (Element part : children(changes)) {
			Element old = child(target, part.getTagName());
			if (part.getTagName().equals(target.getTagName())) {
				merge(target, part);
			} else if (old != null) {
				target.replaceChild(target.getOwnerDocument().importNode(part, true), old);
			} else {
				target.appendChild(target.getOwnerDocument().importNode(part, true));
			}
		}
	}

	/** A new call from the user to the address, with a placed entry in the call logs. */
	private void dial(HttpExchange exchange, User user, Map<String, String> query) throws Exception {
		String address = query.get("address");
		if (address == null || address.isEmpty()) {
			error(exchange, 400, "no address");
			return;
		}
		int n = ids.incrementAndGet();
		String callId = "callhalf-" + n;
		String trackingId = Integer.toHexString(random.nextInt()) + ":" + n;
		String state = "BroadWorksMobility".equals(query.get("location")) ? "Alerting" : "Active";
		String name = address;
		Element directory = user.docs.get("directories/Enterprise");
		for (Element entry : directory == null ? List.<Element>of() : entries(children(directory).get(0))) {
			if (address.equals(text(entry, "number")) || address.equals(text(entry, "extension"))) {
				name = text(entry, "firstName") + " " + text(entry, "lastName");
			}
		}
		Element calls = user.docs.get("calls");
		append(calls, "<call><callId>" + callId + "</callId><externalTrackingId>" + trackingId
				+ "</externalTrackingId></call>");
		user.docs.put("calls/" + callId, parse("<Call><callId>" + callId + "</callId><externalTrackingId>" + trackingId
				+ "</externalTrackingId><personality>Click-to-Dial</personality><state>" + state
				+ "</state><remoteParty><name>" + escape(name) + "</name><address>tel:" + escape(address) + "</address></remoteParty></Call>"));
		callControl.dialed(user, callId, address);
		String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(new Date());
		for (String logs : new String[] {"directories/CallLogs", "directories/EnhancedCallLogs"}) {
			Element placed = child(user.docs.get(logs), "placed");
			append(placed, "<callLogsEntry><phoneNumber>" + escape(address) + "</phoneNumber><name>"
					+ escape(name) + "</name><time>" + time + "</time><callLogId>" + n
					+ "</callLogId></callLogsEntry>");
		}
		send(exchange, 200, "<CallStartInfo><callId>" + callId + "</callId><externalTrackingId>" + trackingId
				+ "</externalTrackingId></CallStartInfo>");
	}

	/** A new conference on a meet-me bridge: its details at ".../<bridge>/<id>", an entry in the bridge's list. */
	private void createConference(HttpExchange exchange, Map<String, Element> docs, String path, Element request)
			throws Exception {
		String id = String.valueOf(ids.incrementAndGet());
		Element conference = copy(request);
		set(conference, "conferenceId", id);
		set(conference, "active", "true");
		docs.put(path + "/" + id, conference);
		append(docs.get(path), "<conference><conferenceId>" + id + "</conferenceId><title>"
				+ escape(text(request, "title")) + "</title></conference>");
		send(exchange, 201, xml(conference));
	}

	/** The directory's entries that match the query's criteria, one page of them, with the paging counts. */
	private Element search(Element directory, Map<String, String> query) throws Exception {
		Element result = copy(directory);
		// the entries are in the document's one list, or right in the document (Personal)
		Element list = result;
		for (Element part : children(result)) {
			if (part.getTagName().matches("startIndex|numberOfRecords|totalAvailableRecords")) {
				result.removeChild(part);
			} else if (!children(part).isEmpty() && !holdsValues(part)) {
				list = part;
			}
		}
		boolean any = "true".equals(query.get("searchCriteriaModeOr"));
		List<Element> found = new ArrayList<>();
		for (Element entry : children(list)) {
			list.removeChild(entry);
			Boolean match = null;
			for (Map.Entry<String, String> criterion : query.entrySet()) {
				String key = criterion.getKey();
				if (key.matches("start|results|sortColumn|searchCriteriaModeOr")) {
					continue;
				}
				boolean named = !text(entry, "firstName").isEmpty() || !text(entry, "lastName").isEmpty();
				if (key.matches("firstName|lastName") && !named) {
					// an entry with a name only (Personal, common) is searched by it
					key = "name";
				}
				String value = key.equals("name") && named ? text(entry, "firstName") + " " + text(entry, "lastName")
						+ "|" + text(entry, "lastName") + " " + text(entry, "firstName")
						: text(entry, key.equals("mobileNo") ? "mobile" : key);
				boolean hit = false;
				for (String one : value.split("\\|")) {
					hit |= one.toLowerCase(Locale.ROOT).matches(wildcard(criterion.getValue()));
				}
				match = match == null ? hit : (any ? match || hit : match && hit);
			}
			if (match == null || match) {
				found.add(entry);
			}
		}
		String sort = query.get("sortColumn");
		if (sort != null) {
			found.sort((a, b) -> text(a, sort).compareToIgnoreCase(text(b, sort)));
		}
		int start = Math.max(1, Integer.parseInt(query.getOrDefault("start", "1")));
		int results = Integer.parseInt(query.getOrDefault("results", String.valueOf(pageSize)));
		List<Element> page = found.subList(Math.min(start - 1, found.size()),
				Math.min(start - 1 + results, found.size()));
		for (Element entry : page) {
			list.appendChild(entry);
		}
		Node first = result.getFirstChild();
		String[][] counts = {{"startIndex", String.valueOf(start)},
				{"numberOfRecords", String.valueOf(page.size())},
				{"totalAvailableRecords", String.valueOf(found.size())}};
		for (String[] count : counts) {
			Element element = result.getOwnerDocument().createElement(count[0]);
			element.setTextContent(count[1]);
			result.insertBefore(element, first);
		}
		return result;
	}

	/** "*" in a criterion stands for any text. */
	private static String wildcard(String criterion) {
		List<String> parts = new ArrayList<>();
		for (String part : criterion.toLowerCase(Locale.ROOT).split("\\*", -1)) {
			parts.add(Pattern.quote(part));
		}
		return String.join(".*", parts);
	}

	private void providers(HttpExchange exchange, String userId) throws IOException {
		User user = users.get(userId);
		StringBuilder json = new StringBuilder("{\"providers\":[");
		for (Element idp : user == null ? List.<Element>of() : user.idps) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":\"")
					.append(idp.getAttribute("name")).append("\",\"url\":\"").append(idp.getAttribute("url"))
					.append("\"}");
		}
		send(exchange, 200, json.append("]}").toString());
	}

	// ---- authentication

	/** @param named the user that the path names, whose own scheme (basic or digest) is asked for */
	private User authenticate(HttpExchange exchange, User named) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null) {
			return null;
		}
		int space = header.indexOf(' ');
		String scheme = header.substring(0, Math.max(space, 0)).toLowerCase(Locale.ROOT);
		String value = header.substring(space + 1).trim();
		if (scheme.equals("bearer")) {
			return tokens.get(value);
		}
		if (scheme.equals("basic")) {
			String pair = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
			User user = users.get(pair.substring(0, Math.max(pair.indexOf(':'), 0)));
			boolean ok = user != null && !user.digest && pair.substring(pair.indexOf(':') + 1).equals(user.password);
			return ok && (named == null || named == user) ? user : null;
		}
		if (scheme.equals("digest")) {
			Map<String, String> params = new HashMap<>();
			Matcher matcher = AUTH_PARAM.matcher(value);
			while (matcher.find()) {
				params.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
			}
			User user = users.get(params.get("username"));
			if (user == null || !nonces.contains(params.get("nonce"))
					|| !exchange.getRequestURI().toString().equals(params.get("uri"))) {
				return null;
			}
			String ha1 = md5(user.id + ":" + REALM + ":" + user.password);
			String ha2 = md5(exchange.getRequestMethod() + ":" + params.get("uri"));
			String expected = params.containsKey("qop")
					? md5(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce")
							+ ":" + params.get("qop") + ":" + ha2)
					: md5(ha1 + ":" + params.get("nonce") + ":" + ha2);
			return expected.equals(params.get("response")) && (named == null || named == user) ? user : null;
		}
		return null;
	}

	private String nonce() {
		String nonce = Long.toHexString(random.nextLong());
		nonces.add(nonce);
		return nonce;
	}

	private String token(User user) {
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, user);
		return token;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format(Locale.ROOT, "%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- documents

	/** The document at the path, or the part of the nearest document above it that the rest of the path names. */
	private static Target find(Map<String, Element> docs, String path) {
		String base = path;
		while (!docs.containsKey(base)) {
			int slash = base.lastIndexOf('/');
			if (slash < 0) {
				return null;
			}
			base = base.substring(0, slash);
		}
		Target target = new Target();
		target.element = docs.get(base);
		for (String segment : path.substring(base.length()).split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			Element next = null;
			for (Element part : children(target.element)) {
				String name = part.getTagName().toLowerCase(Locale.ROOT);
				String wanted = segment.toLowerCase(Locale.ROOT);
				String plural = wanted.endsWith("y") ? wanted.substring(0, wanted.length() - 1) + "ies" : wanted + "s";
				if (next == null && (name.equals(wanted) || name.endsWith(plural))) {
					next = part;
				}
			}
			target.entry = next == null;
			if (next == null) {
				next = entryWithKey(target.element, segment);
				if (next == null) {
					return null;
				}
			}
			target.element = next;
		}
		return target;
	}

	/** An entry of the element's lists (or of the element itself) holding the key as one of its values. */
	private static Element entryWithKey(Element element, String key) {
		for (Element part : children(element)) {
			if (holds(part, key)) {
				return part;
			}
			for (Element entry : children(part)) {
				if (holds(entry, key)) {
					return entry;
				}
			}
		}
		return null;
	}

	private static boolean holds(Element entry, String key) {
		for (Element value : children(entry)) {
			String text = value.getTextContent();
			if (children(value).isEmpty() && (text.equals(key) || text.endsWith("/" + key))) {
				return true;
			}
		}
		return false;
	}

	/** The entries of a list: the element's children, or those of its one list child. */
	private static List<Element> entries(Element element) {
		List<Element> parts = children(element);
		if (parts.size() == 1 && !children(parts.get(0)).isEmpty() && !holdsValues(parts.get(0))) {
			return children(parts.get(0));
		}
		return parts;
	}

	private static boolean holdsValues(Element element) {
		for (Element part : children(element)) {
			if (children(part).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	static List<Element> children(Element element) {
		List<Element> list = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				list.add((Element) node);
			}
		}
		return list;
	}

	static Element child(Element element, String name) {
		for (Element part : children(element)) {
			if (part.getTagName().equals(name)) {
				return part;
			}
		}
		return null;
	}

	/** The text of the first element of that name at any depth, or "". */
	static String text(Element element, String name) {
		Node found = element.getElementsByTagName(name).item(0);
		return found == null ? "" : found.getTextContent();
	}

	private static void set(Element element, String name, String value) {
		Element part = child(element, name);
		if (part == null) {
			part = element.getOwnerDocument().createElement(name);
			element.appendChild(part);
		}
		part.setTextContent(value);
	}

	static void append(Element list, String xml) throws Exception {
		list.appendChild(list.getOwnerDocument().importNode(parse(xml), true));
	}

	static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		strip(document.getDocumentElement());
		document.getDocumentElement().removeAttribute("xmlns");
		return document.getDocumentElement();
	}

	/** Drops the white space between elements. */
	private static void strip(Element element) {
		for (Node node = element.getFirstChild(); node != null; ) {
			Node next = node.getNextSibling();
			if (node instanceof Element) {
				strip((Element) node);
			} else if (node.getNodeType() == Node.TEXT_NODE && node.getTextContent().trim().isEmpty()
					&& !children(element).isEmpty()) {
				element.removeChild(node);
			}
			node = next;
		}
	}

	private static Element copy(Element element) throws Exception {
		return parse(xml(element));
	}

	private static String xml(Element element) throws Exception {
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.transform(new DOMSource(element), new StreamResult(out));
		return out.toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String decode(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
				}
			}
		}
		return query;
	}

	// ---- answers

	static void error(HttpExchange exchange, int code, String summary) throws IOException {
		send(exchange, code, "<ErrorInfo><summary>" + escape(summary) + "</summary><summaryEnglish>"
				+ escape(summary) + "</summaryEnglish><errorCode>" + (100000 + code) + "</errorCode></ErrorInfo>");
	}

	static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null) {
			exchange.getResponseHeaders().add("Content-Type", body.startsWith("{")
					? "application/json; charset=UTF-8" : "application/xml; charset=UTF-8");
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
