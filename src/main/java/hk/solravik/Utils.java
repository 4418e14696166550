/*
 * Static helpers that read device and network state through Android system services: Wi-Fi
 * connection and SSID, the active connection type as a label, device identifiers, the public
 * downloads folder, named Build properties and a local IP address. Each method stands alone, takes
 * a Context only when it needs a system service, and keeps no state between calls.
 */
package hk.solravik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * HK Common lib (for different functions on other apps)
 *
 */
public class Utils {

	/**
	 * Returns the SSID only when isWifiConnected reports a connected Wi-Fi network. Otherwise it
	 * returns the empty string without asking the WifiManager.
	 */
	public static String getCurrentSSID(Context context) {
		String ssid = "";
		if (isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			ssid = wifiManager.getConnectionInfo().getSSID();
		}
		return ssid;
	}
	
	/**
	 * Asks ConnectivityManager for the Wi-Fi network's info. A missing manager and missing Wi-Fi
	 * info both give false rather than an error.
	 */
	public static boolean isWifiConnected( Context context ){
		 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		 if ( cm != null ){
		     NetworkInfo nii = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		     if ( nii != null ){
		         return nii.isConnected();
		     } 

		}
		 
		return false;
	}
	
	/**
	 * Maps the active network's type to a label, so a connected TYPE_MOBILE_HIPRI network gives
	 * "Mobile". A connected network whose type matches no case keeps "Unknow". No active network,
	 * or one that is not available or not connected, gives "Not Reachable".
	 */
	public static String getNetworkConnectionType(Context context) {
		
		String connType = "Unknow";
				 
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		if(activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
			switch(activeNetwork.getType()) {
			case ConnectivityManager.TYPE_BLUETOOTH:
				connType = "BlueTooth";				
				break;
			case ConnectivityManager.TYPE_WIFI:				
				connType = "WiFi";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				connType = "WiMax";
				break;
			// All five mobile variants fall through to the same label.
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				connType = "Mobile";
				break;
				
			// Ethernet is reported as WWAN.
			case ConnectivityManager.TYPE_ETHERNET:
				connType = "WWAN";				
				break;
			}
			
		} else {
			connType = "Not Reachable";
		}
		
		return connType;
	}
	
	public static String getAndroidID(Context c) {
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getIMEI(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

    public static String getWifiMAC(Context c) {
		return ((WifiManager)c.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }
	
	/**
	 * Returns the absolute path of the shared downloads folder on external storage.
	 */
	public static String getDownloadPath() {
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}
	
	/**
	 * Looks up a Build field by its exact, case-sensitive name. "MODEL" returns Build.MODEL, while
	 * "model" or null returns "unknown". SDK_INT is turned into its decimal string, and "RADIO
	 * VERSION", written with a space, calls Build.getRadioVersion().
	 */
	public static String getDeviceProperties(String properties) {
		if (properties != null)	{
			if (properties.compareTo("BOARD") == 0) return Build.BOARD;
			if (properties.compareTo("BOOTLOADER") == 0) return Build.BOOTLOADER;
			if (properties.compareTo("BRAND") == 0) return Build.BRAND;
			if (properties.compareTo("CPU_ABI") == 0) return Build.CPU_ABI;
			if (properties.compareTo("CPU_ABI2") == 0) return Build.CPU_ABI2;
			if (properties.compareTo("DEVICE") == 0) return Build.DEVICE;
			if (properties.compareTo("DISPLAY") == 0) return Build.DISPLAY;
			if (properties.compareTo("FINGERPRINT") == 0) return Build.FINGERPRINT;
			if (properties.compareTo("HARDWARE") == 0) return Build.HARDWARE;
			if (properties.compareTo("HOST") == 0) return Build.HOST;
			if (properties.compareTo("ID") == 0) return Build.ID;
			if (properties.compareTo("MANUFACTURER") == 0) return Build.MANUFACTURER;
			if (properties.compareTo("MODEL") == 0) return Build.MODEL;
			if (properties.compareTo("PRODUCT") == 0) return Build.PRODUCT;
			if (properties.compareTo("SERIAL") == 0) return Build.SERIAL;
			if (properties.compareTo("TAGS") == 0) return Build.TAGS;
			if (properties.compareTo("TYPE") == 0) return Build.TYPE;
			if (properties.compareTo("USER") == 0) return Build.USER;
			if (properties.compareTo("RADIO VERSION") == 0) return Build.getRadioVersion();
			if (properties.compareTo("CODENAME") == 0) return Build.VERSION.CODENAME;
			if (properties.compareTo("RELEASE") == 0) return Build.VERSION.RELEASE;
			if (properties.compareTo("SDK_INT") == 0) return Integer.toString(Build.VERSION.SDK_INT);
		}
		return "unknown";
	}
	
	/**
	 * Walks every interface's addresses in enumeration order and returns the first non-loopback
	 * address of the requested family. It tells IPv4 from IPv6 by the absence of a colon in the
	 * text form. No match, or any exception while enumerating, gives the empty string.
	 */
	public static String getLocalIP(final boolean useIPv4) {
		String addr = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress inetAddress : addrs) {
					if (!inetAddress.isLoopbackAddress()) {
						String sAddr = inetAddress.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// A zone suffix such as "%wlan0" is cut off before upper-casing,
								// so the returned IPv6 text holds only the address.
								int delim = sAddr.indexOf('%'); // drop ip6 zone
																// suffix
								sAddr = delim < 0 ? sAddr.toUpperCase() : sAddr
										.substring(0, delim).toUpperCase();
								return sAddr;
							}
						}

					}
				}
			}
		} catch (Exception ex) {
		}

		return addr;
	}
	
}
