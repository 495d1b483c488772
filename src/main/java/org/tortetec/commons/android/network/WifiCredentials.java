package org.tortetec.commons.android.network;

/**
 * Credentials of a Wifi network, handed by {@link WifiBroadcastReceiver} to
 * {@link WifiConnector#connect(WifiCredentials)}
 * 
 */
public class WifiCredentials {
}
