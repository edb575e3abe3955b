// Stand-in for the app's web service at http://www.service.example/web/services/, which can't be
// had here. It answers the app's requests from the plain files of a data folder (accounts.txt,
// profiles.txt, version.txt; see stubs/service). The app reaches it through its HTTP proxy
// setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Every account it hands out is a trial whose expiry date lies 30 days in the past: the trial
// has always ended, whatever the files say.
// Run: java -cp target/classes servicestub.WebService stubs/service 8088
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WebService {

	static final String BASE = "http://www.service.example/web/services/";
	static final long TRIAL_ENDED_AGO = 30L * 24 * 60 * 60 * 1000;

	private final File data;
	private HttpServer server;
	/** What api_send_meetcards.php received, by account id. */
	public final Map<String, List<String>> sentCards = new HashMap<>();

	public WebService(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		new WebService(new File(args[0])).start(Integer.parseInt(args[1]));
		System.out.println("web service stand-in listening on port " + args[1]);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> body = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String answer;
		switch (name) {
		case "api_check_pass.php":
			answer = checkPassword(body.get("login"), body.get("password"));
			break;
		case "api_resources_id.php":
			answer = resources(query.get("id"));
			break;
		case "profile.php":
			answer = profile(query.get("id"));
			break;
		case "api_check_update.php":
			answer = checkUpdate(body.get("version"));
			break;
		case "api_send_meetcards.php":
			answer = sendMeetCards(body);
			break;
		default:
			answer = null;
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String checkPassword(String login, String password) throws IOException {
		for (String[] account : rows("accounts.txt", " ")) {
			if (account[0].equals(login) && account[1].equals(password)) {
				return account[2];
			}
		}
		return "false";
	}

	private String resources(String id) throws IOException {
		for (String[] account : rows("accounts.txt", " ")) {
			if (account[2].equals(id)) {
				String[] keys = account[4].split(",");
				StringBuilder xml = new StringBuilder("<resources><nickname>").append(escape(account[3]))
						.append("</nickname><account id=\"").append(id).append("\" type=\"trial\" expirydate=\"")
						.append(System.currentTimeMillis() - TRIAL_ENDED_AGO)
						.append("\"/><serverdate>0</serverdate><profiles count=\"").append(keys.length).append("\">");
				for (int i = 0; i < keys.length; i++) {
					xml.append("<arg index=\"").append(i + 1).append("\" file=\"").append(BASE)
							.append("profile.php?id=").append(keys[i]).append("\"/>");
				}
				return xml.append("</profiles></resources>").toString();
			}
		}
		return null;
	}

	private String profile(String key) throws IOException {
		for (String[] p : rows("profiles.txt", "\t")) {
			if (p[0].equals(key)) {
				return "<profile><name>" + escape(p[1]) + "</name><type>" + escape(p[2]) + "</type><user>" + escape(p[3])
						+ "</user><search>" + escape(p[4]) + "</search><card>" + escape(p[5])
						+ "</card><allowIncomingCard state=\"" + p[6] + "\"/></profile>";
			}
		}
		return null;
	}

	private String checkUpdate(String version) throws IOException {
		String[] current = rows("version.txt", " ").get(0);
		return current[0].equals(version) ? "OK" : current[1];
	}

	/** id, then ':'-separated lists of the same length: card ids, dates and own profile codes. */
	private synchronized String sendMeetCards(Map<String, String> body) {
		String id = body.get("id");
		String cards = body.get("profils");
		String dates = body.get("dates");
		if (id == null || cards == null || dates == null || body.get("mesprofils") == null
				|| cards.isEmpty() || cards.split(":").length != dates.split(":").length) {
			return "ERROR";
		}
		List<String> kept = sentCards.computeIfAbsent(id, k -> new ArrayList<>());
		String[] c = cards.split(":"), d = dates.split(":");
		for (int i = 0; i < c.length; i++) {
			kept.add(c[i] + "@" + d[i]);
		}
		System.out.println("cards of " + id + ": " + kept);
		return "OK";
	}

	private List<String[]> rows(String file, String separator) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split(separator));
			}
		}
		return rows;
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
