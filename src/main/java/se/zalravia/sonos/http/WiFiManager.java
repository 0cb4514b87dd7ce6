package se.zalravia.sonos.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;

public final class WiFiManager {

	private static WifiLock mWiFiLock;
	private static MulticastLock mMulticastLock;

	/**
	 * @param context
	 * @return the IP-adress currently connected to Wifi
	 */
	public static String getIpAdress(final Context context) {

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// WifiInfo gives the address as an int with the first octet in the low byte, so the bytes
		// are read back reversed below.
		int ipAddress = wifiInfo.getIpAddress();

		String value = Integer.toBinaryString(ipAddress);

		// Pads to 32 bits so the fixed substrings line up; toBinaryString drops leading zeros.
		// Negative ints already have 32 digits.
		while (value.length() < 32) {
			value = "0" + value;
		}

		String byte1 = value.substring(0, 8);
		String byte2 = value.substring(8, 16);
		String byte3 = value.substring(16, 24);
		String byte4 = value.substring(24, 32);

		byte4 = String.valueOf(Integer.parseInt(byte4, 2));
		byte3 = String.valueOf(Integer.parseInt(byte3, 2));
		byte2 = String.valueOf(Integer.parseInt(byte2, 2));
		byte1 = String.valueOf(Integer.parseInt(byte1, 2));

		String actualIpAddress = byte4 + "." + byte3 + "." + byte2 + "."
				+ byte1;
		return actualIpAddress;
	}
	
	/**
	 * @param context
	 * @param tag
	 * @return a shared WifiLock that is not reference counted
	 */
	public static WifiLock getWiFiLock(Context context, String tag){
		// The first tag passed wins; later calls return the cached lock and ignore their tag.
		if(mWiFiLock != null){
			return mWiFiLock;
		}else{
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			WifiLock lock = mWifiManager.createWifiLock(
					WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
			// Not reference counted, so one release() frees the lock however many times acquire()
			// ran.
			lock.setReferenceCounted(false);
			mWiFiLock = lock;
			return mWiFiLock;
		}
	}
	
	
	/**
	 * @param context
	 * @param tag
	 * @return a shared MulticastLock that is not reference counted
	 */
	public static MulticastLock getMulticastLock(Context context, String tag){
		if(mMulticastLock != null){
			return mMulticastLock;
		}else{
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			MulticastLock lock = mWifiManager.createMulticastLock(tag);
			// Same as the Wi-Fi lock: a single release() undoes any number of acquires.
			lock.setReferenceCounted(false);
			mMulticastLock = lock;
			return mMulticastLock;
		}
	}

	/**
	 * @param context
	 * @return the SSID (name of the network) currently connected to, of, if not connected to Wifi, null
	 */
	public static String getNetworkSSID(Context context){
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// The SSID as WifiInfo reports it, which may include surrounding quotes.
		return mWifi.isConnected() ? mWifiManager.getConnectionInfo().getSSID() : null;
	}

}
