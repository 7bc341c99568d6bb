// Stand-in for the outside hosts the app calls, which are not reachable here:
// www.debug-reports.example (error reports), app-server.example and graph.facebook.com
// (Facebook token and photo upload, https), www.vendor.example (other apps list and icons)
// and www.feedback-server.example (feedback form, https). It listens on 127.0.0.1 ports 80 and 443
// in the test JVM; jdk.net.hosts.file points those names at 127.0.0.1, and the key store
// named by javax.net.ssl.trustStore holds its certificate.
package ar.com.syvalix.zoomcamerapro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Hosts {

	// What the hosts received, in order of arrival
	public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

	public static class Upload {
		public byte[] source;
		public String message;
	}

	// Apps the vendor host lists: icon file, package, English name, Spanish name, price ("0" is free), icon colour
	static final String[][] apps = {
		{"notes.png", "com.example.samplenotes", "Sample Notes", "Notas de ejemplo", "0", "3366CC"},
		{"clock.png", "com.example.sampleclock", "Sample Clock", "Reloj de ejemplo", "1.99", "CC6633"},
		{"level.png", "com.example.samplelevel", "Sample Level", "Nivel de ejemplo", "0", "339966"},
	};

	// Facebook states the app server issued: "" until signed in, then the access token
	static final Map<String, String> states = new ConcurrentHashMap<String, String>();

	static boolean started;

	public static synchronized void start() throws Exception {
		if(started) return;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/debug.php", Hosts::report);
		http.createContext("/apps_api/apps.txt", Hosts::appsList);
		http.createContext("/apps_api/imagenes/", Hosts::icon);
		http.start();

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/zoomcamera/facebook.php", Hosts::appServer);
		https.createContext("/me/photos", Hosts::photos);
		https.createContext("/apps_api/dislike_email.php", Hosts::dislike);
		https.start();
		started = true;
	}

	// The Facebook sign-in the app opens in a browser: the user accepts, and the state in the URL is authorized
	public static void signIn(String loginUrl) {
		String state = query(URI.create(loginUrl).getRawQuery(), StandardCharsets.UTF_8).get("state");
		if(state != null && states.containsKey(state)) states.put(state, UUID.randomUUID().toString().replace("-", ""));
	}

	static void report(HttpExchange ex) throws IOException {
		reports.add(query(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
		send(ex, 200, "text/plain", new byte[0]);
	}

	// first_request=1 answers a new state; state=... answers its token once signed in, else ERROR
	static void appServer(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String answer = "ERROR";
		if(q.containsKey("first_request")) {
			answer = UUID.randomUUID().toString().replace("-", "");
			states.put(answer, "");
		}
		else if(q.get("state") != null) {
			String token = states.get(q.get("state"));
			if(token != null && !token.equals("")) answer = token;
		}
		send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	// Multipart upload with the parts "source" (the JPEG) and "message" (the caption)
	static void photos(HttpExchange ex) throws IOException {
		// Only a token in the query counts. Graph also takes access_token as a form field or a
		// Bearer Authorization header, and here those get the 400.
		String token = query(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8).get("access_token");
		if(token == null || token.equals("") || !states.containsValue(token)) {
			// Graph's error for a bad token also carries a type and code (OAuthException, 190),
			// while this one has the message only.
			send(ex, 400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
		Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(), boundary);
		Upload upload = new Upload();
		upload.source = parts.get("source");
		if(parts.get("message") != null) upload.message = new String(parts.get("message"), StandardCharsets.UTF_8);
		uploads.add(upload);
		// The id is the count of uploads so far (1 for the first), not a Graph object id.
		send(ex, 200, "application/json", ("{\"id\":\"" + uploads.size() + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	// One line per app: icon|package|English name|Spanish name|price; a last line that lacks fields is passed over by the app
	static void appsList(HttpExchange ex) throws IOException {
		StringBuilder list = new StringBuilder();
		for(String[] app : apps) {
			if(list.length() > 0) list.append("\n");
			list.append(String.join("|", Arrays.copyOf(app, 5)));
		}
		list.append("\nnew.png|com.example.samplenew|Sample New");
		send(ex, 200, "text/plain; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void icon(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/apps_api/imagenes/".length());
		for(String[] app : apps) {
			if(app[0].equals(name)) {
				int size = 72;
				BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				int colour = 0xFF000000 | Integer.parseInt(app[5], 16);
				for(int y = 0; y < size; y++) {
					for(int x = 0; x < size; x++) {
						boolean inner = x >= size / 4 && x < size * 3 / 4 && y >= size / 4 && y < size * 3 / 4;
						image.setRGB(x, y, inner ? 0xFFFFFFFF : colour);
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				send(ex, 200, "image/png", png.toByteArray());
				return;
			}
		}
		send(ex, 404, "text/plain", new byte[0]);
	}

	// Form fields email, game (the app name) and message
	static void dislike(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).split(";")[0].trim() : "ISO-8859-1";
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		feedback.add(query(body, Charset.forName(charset)));
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> query(String raw, Charset charset) {
		Map<String, String> values = new HashMap<String, String>();
		if(raw == null) return values;
		for(String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if(eq < 0) values.put(URLDecoder.decode(pair, charset), "");
			else values.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return values;
	}

	// Parts by their form field name; each part is headers, a blank line, then its bytes up to CRLF--boundary
	static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		while(start >= 0) {
			int headersStart = start + delimiter.length;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int end = indexOf(body, delimiter, headersStart);
			if(headersEnd < 0 || end < 0) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			int nameAt = headers.indexOf("name=\"");
			if(nameAt >= 0) {
				String field = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				parts.put(field, Arrays.copyOfRange(body, headersEnd + 4, end));
			}
			start = end + 2;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		for(int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while(j < pattern.length && data[i + j] == pattern[j]) j++;
			if(j == pattern.length) return i;
		}
		return -1;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
