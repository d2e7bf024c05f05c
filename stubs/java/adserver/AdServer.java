/*
 * Stand-in for the ad server (ad-server.example), which is not here and is not rebuilt: a small HTTPS server
 * on 127.0.0.1, with a certificate for ad-server.example that keytool makes for each server. It answers /serve
 * with a small HTML ad page naming the product and device type it was asked for, holding a market: and an
 * external: link, refuses (400) a request without product or secret key, and keeps the query it received. The
 * code's host reaches it through the JDK's proxy settings, https.proxyHost=127.0.0.1 and https.proxyPort=port(),
 * where a proxy tunnels each CONNECT to this server; the client trusts it through trust().
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AdServer
{
	private static final char[] PASSWORD = "ad-server".toCharArray();

	private final SSLContext mTls;
	private final HttpsServer mServer;
	private final ServerSocket mProxy;
	private volatile Map<String, String> mLastQuery;

	public AdServer() throws Exception
	{
		File store = File.createTempFile("ad-server", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keyalg", "EC", "-alias", "ad-server",
			"-dname", "CN=ad-server.example", "-ext", "SAN=dns:ad-server.example").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		keytool.waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(store))
		{
			keys.load(in, PASSWORD);
		}
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trustManagers.init(keys);
		mTls = SSLContext.getInstance("TLS", "SunJSSE");
		mTls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(mTls));
		mServer.createContext("/serve", this::serve);
		mServer.start();
		mProxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		new Thread(this::proxy).start();
	}

	/** The port of the proxy. */
	public int port()
	{
		return mProxy.getLocalPort();
	}

	/** Sockets that trust this server's certificate, for the client's HttpsURLConnection.setDefaultSSLSocketFactory. */
	public SSLSocketFactory trust()
	{
		return mTls.getSocketFactory();
	}

	/** The parameters of the last /serve request, decoded. */
	public Map<String, String> lastQuery()
	{
		return mLastQuery;
	}

	public void stop() throws IOException
	{
		mProxy.close();
		mServer.stop(0);
	}

	private void proxy()
	{
		try
		{
			while(true)
			{
				Socket client = mProxy.accept();
				new Thread(() -> tunnel(client)).start();
			}
		} catch(IOException closed)
		{
		}
	}

	/** Skips the CONNECT request, then carries bytes both ways until the HTTPS server closes the connection. */
	private void tunnel(Socket client)
	{
		try(Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort()))
		{
			InputStream in = from.getInputStream();
			for(int c, matched = 0; matched < 4 && (c = in.read()) != -1; )
			{
				matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
			}
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> {
				try
				{
					in.transferTo(to.getOutputStream());
					to.shutdownOutput();
				} catch(IOException closed)
				{
				}
			});
			up.start();
			to.getInputStream().transferTo(from.getOutputStream());
		} catch(IOException closed)
		{
		}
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
