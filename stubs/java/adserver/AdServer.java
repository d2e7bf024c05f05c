/*
 * Stand-in for the ad server (ad-server.example), which is not here and is not rebuilt: a small HTTP server
 * on 127.0.0.1 at a free port. It answers /serve with a small HTML ad page naming the product and device
 * type it was asked for, holding a market: and an external: link, refuses (400) a request without product
 * or secret key, and keeps the query it received. The code's host reaches it through the JDK's proxy
 * settings: http.proxyHost=127.0.0.1, http.proxyPort=port().
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdServer
{
	private final HttpServer mServer;
	private volatile Map<String, String> mLastQuery;

	public AdServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/serve", this::serve);
		mServer.start();
	}

	public int port()
	{
		return mServer.getAddress().getPort();
	}

	/** The parameters of the last /serve request, decoded. */
	public Map<String, String> lastQuery()
	{
		return mLastQuery;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for(String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(pair.substring(0, Math.max(eq, 0)), StandardCharsets.UTF_8),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		mLastQuery = query;
		String product = query.getOrDefault("product", "");
		int status = product.isEmpty() || query.getOrDefault("secretKey", "").isEmpty() ? 400 : 200;
		String page = status != 200 ? "unknown product" : "<html><body><h1>" + product + " for your "
			+ query.get("devicetype") + "</h1><a href=\"market://details?id=com.selmebex.dwarftower\">Get it</a>"
			+ " <a href=\"external://ad-server.example/about\">About</a> <a href=\"null:close\">Close</a></body></html>";
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
