/*
 * STAND-IN for Messenger's web service (sign-in and the inbox), which can't be had here. Serves on
 * this machine's loopback: GET / a sign-in form, POST /signin sets a session cookie, and GET
 * /inbox/ (with that cookie) the account's thread list from the user's JSON file
 * {account, rows:[{thread,title,time,encrypted,status}], recentUnread}. The app reaches it through
 * the setting -Dcomjoiner.messenger=http://127.0.0.1:PORT/.
 * Run: java stubs/messenger/MessengerServer.java PORT inbox.json
 */
package messenger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class MessengerServer {
	final HttpServer server; final Path inbox; final String session = UUID.randomUUID().toString();

	public MessengerServer(int port, Path inbox) throws IOException {
		this.inbox = inbox;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
	public String cookie() { return "session=" + session; }
	public void stop() { server.stop(0); }

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), cookie = x.getRequestHeaders().getFirst("Cookie");
		if (path.equals("/signin") && x.getRequestMethod().equals("POST")) {
			x.getResponseHeaders().add("Set-Cookie", cookie() + "; Path=/");
			x.getResponseHeaders().add("Location", "/");
			x.sendResponseHeaders(303, -1);
		} else if (path.equals("/inbox/")) {
			if (cookie == null || !cookie.contains(cookie())) { x.sendResponseHeaders(401, -1); return; }
			send(x, "application/json", Files.readAllBytes(inbox));
		} else if (path.equals("/")) {
			boolean in = cookie != null && cookie.contains(cookie());
			send(x, "text/html", (in ? "<p>Přihlášeno. Vyber vlákno nebo celý účet.</p>" : "<form method=post action=/signin><input name=user><input type=password name=pass><button>Přihlásit</button></form>").getBytes(StandardCharsets.UTF_8));
		} else x.sendResponseHeaders(404, -1);
		x.close();
	}
	static void send(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new MessengerServer(Integer.parseInt(args[0]), Path.of(args[1])).base());
	}
}
