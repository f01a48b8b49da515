/*
 * STAND-IN for the update server that BetaFeed talks to, which can't be had here. Serves on this
 * machine's loopback, for any app name, from the user's release file {code, version} and APK:
 * POST api/{app}/testeri/ 201 {id, token}; POST api/{app}/odejit/ 204 with a known Bearer token;
 * GET api/{app}/android/vydani/ 200 {code, version, file, sha256}; GET balicky/{app}/android/{code}/
 * the APK. The app reaches it through the setting -Dcomjoiner.updates=http://127.0.0.1:PORT/.
 * Run: java stubs/updates/UpdateServer.java PORT release.json app.apk
 */
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
	final HttpServer server; final Path release, apk;
	final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public UpdateServer(int port, Path release, Path apk) throws IOException {
		this.release = release;
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
	public void stop() { server.stop(0); }

	/** The code and version of the release file, the text between its quotes or after its colon. */
	String field(String text, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]+)").matcher(text);
		if (!m.find()) throw new IllegalArgumentException(name);
		return m.group(1);
	}

	void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath(), post = x.getRequestMethod(), auth = x.getRequestHeaders().getFirst("Authorization");
			String text = Files.readString(release), code = field(text, "code");
			if (path.matches("/api/[^/]+/testeri/") && post.equals("POST")) {
				String id = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
				tokens.add(token);
				send(x, 201, "application/json", ("{\"id\":\"" + id + "\",\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/api/[^/]+/odejit/") && post.equals("POST")) {
				x.sendResponseHeaders(auth != null && tokens.remove(auth.replaceFirst("^Bearer ", "")) ? 204 : 401, -1);
			} else if (path.matches("/api/[^/]+/android/vydani/")) {
				String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
				send(x, 200, "application/json", ("{\"code\":" + code + ",\"version\":\"" + field(text, "version") + "\",\"file\":\"ComJoiner-" + code + ".apk\",\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/balicky/[^/]+/android/" + code + "/")) {
				send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
			} else x.sendResponseHeaders(404, -1);
		} catch (Exception e) {
			x.sendResponseHeaders(500, -1);
		}
		x.close();
	}
	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		x.getResponseBody().write(body);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2])).base());
	}
}
