/*
 * Tracks one attempt to get working Wi-Fi connectivity. connect notifies listeners, then an
 * AsyncTask polls isNetworkConnected once a second for about ten seconds and reports the outcome
 * through onPostConnect. The volatile flags working and connectionResult are shared with the
 * background loop, and stopWork ends the polling early.
 */
package org.tortetec.commons.android.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages Wifi connections. Stores state of the connection so we could perform
 * certain actions when Wifi becomes available.
 * 
 */
public class WifiConnector {

	private volatile boolean connectionResult = false;
	private ConnectivityManager connectivityManager;
	private List<ConnectionListener> listeners;
	private volatile boolean working = false;

	public WifiConnector(ConnectivityManager connectivityManager) {
		this.connectivityManager = connectivityManager;
		listeners = new ArrayList<WifiConnector.ConnectionListener>();
	}

	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public interface ConnectionListener {
		public void onPreConnect();

		public void onConnect();

		public void onPostConnect(boolean result);
	}

	public void connect(WifiCredentials credentials) {
		// Listeners get onConnect right away, then onPreConnect before the background work and
		// onPostConnect after it.
		for (ConnectionListener l : listeners) {
			l.onConnect();
		}
		// Reset first, so a result from an earlier attempt is not reported again.
		connectionResult = false;
		working = true;

		AsyncTask<Void, Void, Void> connectionTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				for (ConnectionListener l : listeners) {
					l.onPreConnect();
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					int tries = 10; // limit number of checks
					while (!isNetworkConnected() && tries-- > 0) {
						// After stopWork the wait ends with connectionResult still false, and
						// onPostExecute still reports false.
						if (!working) {
							return null;
						}
						Thread.sleep(1000);
					}

					// The loop ended because the network came up,
					// not because the limit of waiting was reached.
					if (tries >= 0) {
						// If the network is up at the first check, tries stays 10 and the result
						// is true. If all eleven checks fail, the last tries-- leaves -1 and the
						// result stays false.
						connectionResult = true;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					connectionResult = false;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				for (ConnectionListener l : listeners) {
					l.onPostConnect(connectionResult);
				}
				// Cleared only after listeners are notified, so isWorking stays true while
				// onPostConnect runs.
				working = false;
			}
		};
		connectionTask.execute((Void) null);
	}

	private boolean isNetworkConnected() {
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// Connectivity counts only if a fixed host name resolves and the manager grants a route to
		// it over the Wi-Fi network type.
		if (network != null && network.isConnectedOrConnecting()) {
			try {
				InetAddress addr = InetAddress.getByName("www.google.com");

				// checks that the host is actually reachable over wifi
				return connectivityManager.requestRouteToHost(
						ConnectivityManager.TYPE_WIFI, AddressUtils
								.ipToInt(addr.getHostAddress()));

			} catch (UnknownHostException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean isWorking() {
		return working;
	}

	public boolean isConnectionSuccessful() {
		return connectionResult;
	}

	public void stopWork() {
		working = false;
	}
}
