package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the three servers the app talks to, none of which can be had here:
 * http://stories.example/upload.php (keeps an uploaded story package and answers with its
 * address), http://downloads.example/stories/NAME (serves what was uploaded as NAME, 404 for
 * anything else) and https://www.googleapis.com/urlshortener/v1/url (gives each long address its
 * own short one). stubs/hosts points the three names at 127.0.0.1 (-Djdk.net.hosts.file);
 * stubs/standin.p12 holds the certificate served for www.googleapis.com, which the tests' JVM
 * trusts (-Djavax.net.ssl.trustStore). Plain http listens on port 80, https on 443.
 *
 * The tests start it as a process of its own, so that its TLS runs on a plain JDK:
 * java -cp target/test-classes stubserver.StoryServer stubs/standin.p12 standin
 * It prints "ready" once both ports listen, and stops when its standard input closes.
 */
public class StoryServer
{
	private final Map<String, byte[]> packages = new HashMap<String, byte[]>();
	private final Map<String, String> shortened = new HashMap<String, String>();
	public static void main(String[] args) throws Exception
	{
		StoryServer server = new StoryServer();
		String keystore = args[0];
		String password = args[1];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/upload.php", server::upload);
		http.createContext("/stories/", server::download);
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore))
		{
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/urlshortener/v1/url", server::shorten);
		https.start();
		System.out.println("ready");
		while (System.in.read() != -1)
		{
		}
		System.exit(0);
	}

	/** Takes the multipart field CYPFile and answers with the address it can be downloaded from. */
	private synchronized void upload(HttpExchange exchange) throws IOException
	{
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Matcher part = Pattern.compile("name=\"CYPFile\"; filename=\"([^\"]+)\"").matcher(body);
		if (!boundary.find() || !part.find())
		{
			answer(exchange, 400, "no CYPFile");
			return;
		}
		int start = body.indexOf("\r\n\r\n", part.end()) + 4;
		int end = body.indexOf("\r\n--" + boundary.group(1), start);
		packages.put(part.group(1), body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
		answer(exchange, 200, "http://downloads.example/stories/" + part.group(1));
	}

	private synchronized void download(HttpExchange exchange) throws IOException
	{
		byte[] data = packages.get(exchange.getRequestURI().getPath().substring("/stories/".length()));
		if (data == null)
		{
			answer(exchange, 404, "not found");
			return;
		}
		answer(exchange, 200, data);
	}

	/** Reads {"longUrl": "..."} and answers with JSON whose "id" is the short address. */
	private synchronized void shorten(HttpExchange exchange) throws IOException
	{
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher longUrl = Pattern.compile("\"longUrl\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
		if (!longUrl.find())
		{
			answer(exchange, 400, "{\"error\": \"no longUrl\"}");
			return;
		}
		String id = shortened.get(longUrl.group(1));
		if (id == null)
		{
			id = "http://short.example/" + Integer.toString(shortened.size() + 1, 36);
			shortened.put(longUrl.group(1), id);
		}
		answer(exchange, 200, "{\n \"kind\": \"urlshortener#url\",\n \"id\": \"" + id + "\",\n \"longUrl\": \"" + longUrl.group(1) + "\"\n}\n");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException
	{
		answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] data) throws IOException
	{
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}
}
