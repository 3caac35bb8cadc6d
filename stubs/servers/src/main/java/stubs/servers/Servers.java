package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in servers for the outside services the program calls, on one local HTTP port:
 * <ul>
 * <li>the sign-in service of the Renga authentication provider: POST <code>/account/wsapi/auth/v1</code>
 * with <code>&lt;request&gt;&lt;username/&gt;&lt;password/&gt;&lt;/request&gt;</code> answers a fresh token
 * for an account given with <code>--accounts</code>, else an error;</li>
 * <li>an update site: GET of any other path serves that file from <code>--files</code> with an ETag made
 * from its content (404 when absent).</li>
 * </ul>
 * 
 * <pre>java -jar servers-stub.jar [--port 8765] [--accounts user:password ...] [--files DIR]</pre>
 */
public class Servers {

	static final String SIGN_IN_PATH = "/account/wsapi/auth/v1";

	private final Map<String, String> accounts = new HashMap<String, String>();
	private Path files = Paths.get(".");

	public static void main(String[] args) throws IOException {
		Servers servers = new Servers();
		int port = 8765;
		String option = null;
		for (String arg : args) {
			if (arg.startsWith("--")) {
				option = arg;
			} else if ("--port".equals(option)) {
				port = Integer.parseInt(arg);
			} else if ("--accounts".equals(option)) {
				servers.accounts.put(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1));
			} else if ("--files".equals(option)) {
				servers.files = Paths.get(arg);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", servers::handle);
		server.start();
		System.out.println("Stand-in servers on http://localhost:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (SIGN_IN_PATH.equals(exchange.getRequestURI().getPath())) {
				signIn(exchange);
			} else {
				serveFile(exchange);
			}
		} catch (Exception e) {
			send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void signIn(HttpExchange exchange) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
		String username = request.getElementsByTagName("username").item(0).getTextContent().trim();
		String password = request.getElementsByTagName("password").item(0).getTextContent().trim();
		String body;
		if (password.equals(accounts.get(username))) {
			body = "<response><authtoken>" + UUID.randomUUID() + "</authtoken></response>";
		} else {
			body = "<response><error><msg>Invalid username or password</msg></error></response>";
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange exchange) throws Exception {
		Path file = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(files.normalize()) || !Files.isRegularFile(file)) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] content = Files.readAllBytes(file);
		String eTag = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content), 0, 16);
		exchange.getResponseHeaders().set("ETag", "\"" + eTag + "\"");
		String type = Files.probeContentType(file);
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		send(exchange, 200, content);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
