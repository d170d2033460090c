// Stand-in for the product's web server, as far as the tray uses it: takes
// POST .../sendTrayMessage.action, appends the trayMessage text to a file and answers
// {"success":true}, or {"success":false} when the text is missing.
// Usage: java stubs/TrayMessageServer.java PORT FILE

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class TrayMessageServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String text = null;
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && kv[0].equals("trayMessage")) {
					text = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
				}
			}
			if (!exchange.getRequestURI().getPath().endsWith("/sendTrayMessage.action")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			boolean success = "POST".equals(exchange.getRequestMethod()) && text != null;
			if (success) {
				Files.writeString(Paths.get(args[1]), text + "\n", StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			byte[] answer = ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}
}
