// Stand-in for Android's AndroidHttpClient (android.net.http, dropped from the platform): an
// org.apache.http HttpClient that hands every request on to httpclient's DefaultHttpClient,
// which sends the given user agent and keeps a pool of connections.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HttpClient with a user agent and sensible defaults. Parameters set on a request (e.g.
 * timeouts) override the client's. Call close() when done.
 */
public final class AndroidHttpClient implements HttpClient {
	private static final int TIMEOUT = 60 * 1000;
	private static final int MAX_PER_ROUTE = 20;
	private static final int MAX_TOTAL = 50;

	private final DefaultHttpClient delegate;

	/**
	 * A new client that sends userAgent. The connection pool allows several connections per host,
	 * so a response whose entity was never consumed does not block the next request.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);
		// a pool that is used up fails after a while instead of waiting forever
		HttpClientParams.setConnectionManagerTimeout(params, TIMEOUT);
		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", 443, new TlsSocketFactory()));
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager(schemes);
		manager.setDefaultMaxPerRoute(MAX_PER_ROUTE);
		manager.setMaxTotal(MAX_TOTAL);
		return new AndroidHttpClient(new DefaultHttpClient(manager, params));
	}

	private AndroidHttpClient(DefaultHttpClient delegate) {
		this.delegate = delegate;
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	/** Shuts the connection pool down; the client cannot be used afterwards. */
	public void close() {
		delegate.getConnectionManager().shutdown();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return delegate.execute(request, context);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		return delegate.execute(target, request);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException {
		return delegate.execute(target, request, context);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return delegate.execute(request, responseHandler);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(request, responseHandler, context);
	}

	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		return delegate.execute(target, request, responseHandler);
	}

	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return delegate.execute(target, request, responseHandler, context);
	}

	/**
	 * https sockets from the JVM's default TLS setup (HttpsURLConnection's factory, so the trust
	 * store of javax.net.ssl.trustStore), with the host name checked during the handshake.
	 * httpclient's default https scheme cannot be used: under Robolectric the platform's own
	 * org.apache.http.conn.ssl.SSLSocketFactory replaces httpclient's and lacks its interfaces.
	 */
	private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpParams params) throws IOException {
			Socket plain = sock != null ? sock : new Socket();
			if (localAddress != null)
				plain.bind(localAddress);
			plain.connect(remoteAddress, params.getIntParameter("http.connection.timeout", 0));
			plain.setSoTimeout(params.getIntParameter("http.socket.timeout", 0));
			String host = remoteAddress instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
					: remoteAddress.getHostName();
			return createLayeredSocket(plain, host, remoteAddress.getPort(), params);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException {
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
					.createSocket(socket, target, port, true);
			SSLParameters sslParams = ssl.getSSLParameters();
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			ssl.startHandshake();
			return ssl;
		}

		public boolean isSecure(Socket sock) {
			return sock instanceof SSLSocket;
		}
	}
}
