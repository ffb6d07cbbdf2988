// Stand-in for the online text-to-speech service that the native GetSound calls: a loopback HTTP server that speaks the text with espeak-ng and returns the WAV audio.
package speech;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpeechService {
	private final HttpServer server;

	private SpeechService(HttpServer server) {
		this.server = server;
	}

	/** Starts the service on 127.0.0.1 at the given port (0 picks a free one). */
	public static SpeechService start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tts", SpeechService::speak);
		server.start();
		return new SpeechService(server);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tts";
	}

	public void stop() {
		server.stop(0);
	}

	/** GET /tts?tl=<language>&q=<text>: 200 with audio/wav, 400 without text, 500 when espeak-ng fails. */
	private static void speak(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String text = query.getOrDefault("q", ""), lang = query.getOrDefault("tl", "en");
		byte[] wav = new byte[0];
		int status = 400;
		if (!text.isEmpty()) {
			try {
				Process p = new ProcessBuilder("espeak-ng", "-v", lang, "--stdout", text).redirectError(ProcessBuilder.Redirect.DISCARD).start();
				wav = p.getInputStream().readAllBytes();
				status = p.waitFor() == 0 && wav.length > 0 ? 200 : 500;
			} catch (IOException | InterruptedException e) {
				status = 500;
			}
		}
		if (status == 200)
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(status, status == 200 ? wav.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (status == 200)
				out.write(wav);
		}
	}

	public static void main(String[] args) throws IOException {
		SpeechService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println(service.url());
	}
}
