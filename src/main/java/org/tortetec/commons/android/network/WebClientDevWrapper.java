/*
 * Builds a DefaultHttpClient whose https scheme on port 443 uses a socket factory backed by its
 * own SSLContext. That context's trust manager runs no checks on any certificate chain.
 * getNewHttpClient creates the factory, turns off host name checks on it, and registers it. From
 * then on, every https connection the client opens goes through the two createSocket overrides of
 * TrustAllSocketFactory.
 */
package org.tortetec.commons.android.network;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes Http clients for development and captive portals, whose https servers
 * often show self-signed certificates.
 * 
 */
public class WebClientDevWrapper {

	/**
	 * @return a new {@link DefaultHttpClient} that accepts any https server
	 *         certificate and host name
	 */
	public static HttpClient getNewHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			SSLSocketFactory factory = new TrustAllSocketFactory();
			factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			client.getConnectionManager().getSchemeRegistry()
					.register(new Scheme("https", factory, 443));
		} catch (GeneralSecurityException e) {
			// Failures from the factory's constructor are rethrown unchecked, so callers of
			// getNewHttpClient need no throws clause.
			throw new IllegalStateException(e);
		}
		return client;
	}

	private static class TrustAllSocketFactory extends SSLSocketFactory {

		private final javax.net.ssl.SSLSocketFactory sockets;

		TrustAllSocketFactory() throws GeneralSecurityException {
			// The parent constructor needs a KeyStore argument, but its own sockets go unused
			// because both createSocket overrides delegate to sockets.
			super((KeyStore) null);
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext context = SSLContext.getInstance(TLS);
			// Null key managers and a null SecureRandom leave those to the provider defaults; only
			// the trust manager is replaced.
			context.init(null, new TrustManager[] { trustAll }, null);
			sockets = context.getSocketFactory();
		}

		@Override
		public Socket createSocket() throws IOException {
			return sockets.createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Wraps an existing plain socket in TLS; autoClose decides whether closing the TLS
			// socket also closes the one beneath.
			return sockets.createSocket(socket, host, port, autoClose);
		}
	}
}
