/*
 * Reacts to Wi-Fi supplicant connection changes. On connect it shows a toast, waits two seconds
 * and, if the current SSID matches the configured name, calls WifiConnector.connect with the
 * stored credentials. On disconnect it only shows a toast.
 */
package org.tortetec.commons.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

import org.tortetec.commons.StringUtils;

/**
 * Performs necessary actions when Wifi connection state changes
 * 
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

	Context context;
	WifiConnector connector;
	WifiCredentials credentials;
	String wifiName;

	public WifiBroadcastReceiver(Context context, WifiConnector connector,
			WifiCredentials credentials, String wifiName) {
		this.context = context;
		this.connector = connector;
		this.credentials = credentials;
		this.wifiName = wifiName;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Other actions are ignored, and a missing connected extra defaults to false, which counts
		// as a lost connection.
		if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

			boolean connected = intent.getBooleanExtra(
					WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			if (connected) {
				Toast.makeText(context, "Wifi connected", Toast.LENGTH_SHORT)
						.show();
				// waits for the SSID without blocking the main thread
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// The Handler belongs to the thread that ran onReceive, so the check and
						// connect run there after the delay.
						if (isCurrentWifiNameCorrect(wifiName)) {
							connector.connect(credentials);
						}
					}
				}, 2000);
			} else {
				Toast.makeText(context, "Wifi connection was lost",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public boolean isCurrentWifiNameCorrect(String desiredNetwork) {
		// A null or empty name never matches, so the connector is not started.
		if (StringUtils.isEmpty(desiredNetwork)) {
			return false;
		}

		WifiManager mainWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// For the name Home, a reported SSID of "HOME" in quotes matches, because case is ignored.
		WifiInfo currentWifi = mainWifi.getConnectionInfo();
		// the SSID is reported wrapped in double quotes
		if (currentWifi != null
				&& currentWifi.getSSID() != null
				&& ("\"" + desiredNetwork + "\"")
						.equalsIgnoreCase(currentWifi.getSSID())) {
			return true;
		}
		return false;

	}

}
