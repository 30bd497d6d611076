/*
 * Stand-in for the two HTTP servers that LoginTask talks to: the school-code centre
 * (GET /get-school-url-by-code) and the schools' sites (GET /m/stu/pre-login, /m/stu/login, /m/stu/main).
 * Its schools, accounts and version info come from school.properties beside this file.
 * LoginTask reaches it unchanged when the JVM's http.proxyHost/http.proxyPort point at it:
 * requests then carry their absolute URI, whose host names the school.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SchoolServer {
	private final Properties data;
	private final int pushPort;
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** session id -> { school domain, student code, login ticket } */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

	public SchoolServer(Properties data, int pushPort) throws IOException {
		this.data = data;
		this.pushPort = pushPort;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = parseQuery(uri.getRawQuery());
		String host = uri.getAuthority();
		String sessionId = sessionId(exchange.getRequestHeaders().getFirst("Cookie"));
		String[] session = sessionId == null ? null : sessions.get(sessionId);
		String body;
		switch (uri.getPath()) {
		case "/get-school-url-by-code":
			body = data.getProperty("school." + query.get("schoolCode"), "");
			break;
		case "/m/stu/pre-login":
			String ticket = randomHex(16);
			sessionId = randomHex(16);
			sessions.put(sessionId, new String[] { host, query.get("stuCode"), ticket });
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
			body = "loginTicket=" + ticket
					+ "|android.trainstu.lastversion=" + data.getProperty("android.trainstu.lastversion")
					+ "|android.trainstu.forceupdate=" + data.getProperty("android.trainstu.forceupdate")
					+ "|android.trainstu.updateurl=" + data.getProperty("android.trainstu.updateurl");
			break;
		case "/m/stu/login":
			body = login(session, query.get("psw"));
			break;
		case "/m/stu/main":
			body = "<html><body>" + (session == null ? "未登录" : "欢迎 " + session[1]) + "</body></html>";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String login(String[] session, String psw) {
		if (session == null || session[2] == null)
			return "loginResult=3|desc=登录票据无效，请重新登录";
		String ticket = session[2];
		session[2] = null;
		String account = data.getProperty("account." + session[0] + "." + session[1]);
		if (account == null)
			return "loginResult=1|desc=账号不存在";
		String[] passwordAndUuid = account.split(",");
		if (!md5Hex(md5Hex(md5Hex(passwordAndUuid[0]) + ticket)).equals(psw))
			return "loginResult=2|desc=密码错误";
		return "loginResult=0|desc=登录成功|puship=127.0.0.1|pushport=" + pushPort
				+ "|uuid=" + passwordAndUuid[1];
	}

	private static String sessionId(String cookieHeader) {
		if (cookieHeader == null)
			return null;
		for (String cookie : cookieHeader.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals("JSESSIONID"))
				return pair[1];
		}
		return null;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String field : rawQuery.split("&")) {
				String[] pair = field.split("=", 2);
				query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
