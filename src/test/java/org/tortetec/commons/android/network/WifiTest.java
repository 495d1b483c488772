/*
 * Drives WifiConnector and WifiBroadcastReceiver under Robolectric, with a shadowed
 * ConnectivityManager whose active network and routing the test controls. A single listener, added
 * before each test, records the connector's callbacks in order. Tests then poll the main looper
 * until three callbacks have arrived or time runs out. Connection tests vary whether Wifi is up,
 * while receiver tests fake supplicant broadcasts with a chosen SSID and check the toasts and
 * callbacks.
 */
package org.tortetec.commons.android.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTest.ShadowRouting.class)
public class WifiTest {

	/** The device's routing: grants a route only to an address on this machine. */
	@Implements(ConnectivityManager.class)
	public static class ShadowRouting extends ShadowConnectivityManager {
		@Implementation
		protected boolean requestRouteToHost(int networkType, int hostAddress) throws SocketException {
			// intToInetAddress reads the int lowest byte first, the same layout that
			// AddressUtils.ipToInt produces.
			return NetworkInterface.getByInetAddress(NetworkUtils.intToInetAddress(hostAddress)) != null;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * The connector shares the application's ConnectivityManager, so setWifiUp changes what it
	 * sees.
	 */
	private final WifiConnector connector = new WifiConnector(connectivity);
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void listen() {
		connector.addListener(new WifiConnector.ConnectionListener() {
			public void onPreConnect() {
				heard.add("pre");
			}

			public void onConnect() {
				heard.add("connect");
			}

			public void onPostConnect(boolean result) {
				heard.add("post " + result);
			}
		});
	}

	private void setWifiUp(boolean up) {
		// Null active network info means Wifi is down; a connected TYPE_WIFI info means it is up.
		shadowOf(connectivity).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	/** @return the milliseconds until the listeners hear onPostConnect */
	private long awaitPostConnect() throws InterruptedException {
		long start = System.currentTimeMillis();
		// Three entries mean onPostConnect has arrived; the 15 second cap keeps a hung connector
		// from blocking the test forever.
		while (heard.size() < 3 && System.currentTimeMillis() - start < 15000) {
			Thread.sleep(20);
			// Idling the main looper delivers callbacks posted to the main thread, which would
			// otherwise not run.
			shadowOf(getMainLooper()).idle();
		}
		return System.currentTimeMillis() - start;
	}

	@Test
	public void connectsOnceWifiRoutesToGoogle() throws Exception {
		setWifiUp(true);
		connector.connect(new WifiCredentials());
		assertTrue(connector.isWorking());
		awaitPostConnect();
		// Listeners hear connect before pre, and post only once the background work has ended.
		assertEquals(Arrays.asList("connect", "pre", "post true"), heard);
		assertFalse(connector.isWorking());
		assertTrue(connector.isConnectionSuccessful());
	}

	@Test
	public void failsAfterTenChecksOrWhenStopped() throws Exception {
		setWifiUp(false);
		connector.connect(new WifiCredentials());
		// The lower bound shows that the connector keeps checking for a while with Wifi down
		// rather than failing at once.
		assertTrue(awaitPostConnect() >= 9000);
		assertEquals(Arrays.asList("connect", "pre", "post false"), heard);
		// Clearing heard lets the second run's callbacks be checked on their own.
		heard.clear();
		connector.connect(new WifiCredentials());
		connector.stopWork();
		// stopWork cuts the checks short, yet post false is still reported.
		assertTrue(awaitPostConnect() < 2000);
		assertEquals(Arrays.asList("connect", "pre", "post false"), heard);
		assertFalse(connector.isConnectionSuccessful());
	}

	private WifiBroadcastReceiver register(String wifiName) {
		WifiBroadcastReceiver receiver = new WifiBroadcastReceiver(context, connector,
				new WifiCredentials(), wifiName);
		// The receiver hears only supplicant connection changes.
		context.registerReceiver(receiver,
				new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
		return receiver;
	}

	/** @return the milliseconds that it took */
	private long broadcast(String ssid, boolean connected) {
		long start = System.currentTimeMillis();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// The receiver reads the SSID from the shadow WifiManager's connection info, so it is set
		// before the broadcast.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, connected));
		// Idling two seconds of looper time runs the broadcast and anything the receiver schedules
		// within it; the returned wall time stays far shorter.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		return System.currentTimeMillis() - start;
	}

	@Test
	public void receiverConnectsOnNamedWifi() {
		register("PORTAL");
		// The configured PORTAL matches the SSID Portal, so the comparison ignores case; under a
		// second of real time means the receiver does not block.
		assertTrue(broadcast("Portal", true) < 1000);
		assertEquals("Wifi connected", ShadowToast.getTextOfLatestToast());
		// onPostConnect has not arrived within the idled looper time.
		assertEquals(Arrays.asList("connect", "pre"), heard);
		broadcast("Portal", false);
		assertEquals("Wifi connection was lost", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiverIgnoresOtherOrEmptyWifiName() {
		register("Portal");
		// An empty configured name matches no SSID here, not even an empty one.
		assertFalse(register("").isCurrentWifiNameCorrect(""));
		broadcast("Guest", true);
		// A name mismatch starts no connection, so no callback is heard.
		assertTrue(heard.isEmpty());
	}
}
