package cc.zalroria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * The radio state of the device, used to explain a failed connection to the user.
 */
public class DeviceUtils {

	public static boolean isAirplaneModeOn(Context _context) {
		return Settings.Global.getInt(_context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean isWifiOn(Context _context) {
		WifiManager wifi = (WifiManager) _context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi != null && wifi.isWifiEnabled();
	}

	/**
	 * True when a mobile network is connected or connecting.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isMobileDataOn(Context _context) {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.isConnectedOrConnecting();
	}
}
