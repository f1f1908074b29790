/*
 * Creates a new Apache DefaultHttpClient on each call and sets its connect and socket-read
 * timeouts on that client's own parameters, so no settings or connections are shared between
 * calls.
 */
package trak.spotem.location.utils;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the DefaultHttpClient that API uses for every call. Each call gets a new client with the
 * default parameters plus the connect and read timeouts below.
 */
public class HttpClientFactory {
	/**
	 * Milliseconds to wait for the connection to the host.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Milliseconds to wait for data once connected (socket read timeout).
	 */
	private static final int SOCKET_TIMEOUT = 60000;

	/**
	 * The context is not used; API passes null.
	 */
	public static DefaultHttpClient getClient(Context context) {
		// A new client brings its own connection manager, so connections are never pooled across
		// calls.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// A timeout ends the request with ConnectTimeoutException or SocketTimeoutException,
		// which API reports as "HostTimeout".
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		// The socket timeout limits each wait for incoming data, not the total time of a response.
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return client;
	}
}
