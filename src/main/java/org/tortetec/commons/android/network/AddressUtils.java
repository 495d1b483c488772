/*
 * Converts a dotted IPv4 string into an int by walking the parts from last to first, so the first
 * octet lands in the lowest byte.
 */
package org.tortetec.commons.android.network;

/**
 * Helpers for network addresses
 * 
 */
public class AddressUtils {

	/**
	 * Packs a dotted IPv4 address into an int, lowest byte first, as
	 * ConnectivityManager.requestRouteToHost(int, int) reads it: 1.2.3.4 is
	 * 0x04030201.
	 */
	public static int ipToInt(String address) {
		String[] parts = address.split("\\.");
		int result = 0;
		for (int i = parts.length - 1; i >= 0; i--) {
			result = (result << 8) | Integer.parseInt(parts[i]);
		}
		return result;
	}
}
